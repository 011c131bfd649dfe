/*
 * Receives lookup outcomes for this screen. A result goes to makeTrackMetadataCallback, which
 * moves the work to the UI thread; a failure only records its message.
 */
package com.nordatro;

final class Audioplayer_1589253640_31012c023f_LookupListener implements TrackLookup.LookupListener
{

	final Audioplayer_1589253640_31012c023f audioplayer;
	final AudioItem item;

	@Override
	public final void onLookupCompleted(TrackMetadata trackMetadata)
	{
		audioplayer.makeTrackMetadataCallback(item, trackMetadata);
	}

	@Override
	public final void onLookupFailed(String message, int code)
	{
		// Other failure codes are ignored, and lookupMessage keeps its earlier value.
		if (code == TrackLookup.ERROR_STATUS || code == TrackLookup.ERROR_UNREACHABLE)
		{
			audioplayer.lookupMessage = message;
		}
	}

	Audioplayer_1589253640_31012c023f_LookupListener(Audioplayer_1589253640_31012c023f audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
}
