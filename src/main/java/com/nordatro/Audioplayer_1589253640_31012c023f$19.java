package com.nordatro;

import android.widget.Toast;

final class Audioplayer_1589253640_31012c023f$19
	implements Runnable
{

	final Audioplayer_1589253640_31012c023f this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1589253640_31012c023f$19(Audioplayer_1589253640_31012c023f audioplayer_1589253640_31012c023f)
	{
		this$0 = audioplayer_1589253640_31012c023f;
	}
}
