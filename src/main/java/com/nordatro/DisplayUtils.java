package com.nordatro;

import android.content.Context;

/**
 * Screen measures from a context's display metrics.
 */
public final class DisplayUtils {

    public static boolean hasDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics() != null;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // Read anew on every call, so it follows the current configuration.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
