/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be got.
 */
package com.nordatro;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoFailureTask(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
