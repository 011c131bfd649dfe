/*
 * After a failed lookup, removes the progress dialog and shows a long toast; the looking-up label
 * was hidden by the task posted just before this one.
 */
package com.nordatro;

import android.widget.Toast;

final class Audioplayer_1589253640_31012c023f_UnableToGetTrackInfo
	implements Runnable
{

	final Audioplayer_1589253640_31012c023f audioplayer;

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1589253640_31012c023f_UnableToGetTrackInfo(Audioplayer_1589253640_31012c023f audioplayer)
	{
		this.audioplayer = audioplayer;
	}
}
