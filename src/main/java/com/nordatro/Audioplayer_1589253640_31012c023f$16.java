package com.nordatro;

final class Audioplayer_1589253640_31012c023f$16 implements TrackLookup.LookupListener
{

	final Audioplayer_1589253640_31012c023f this$0;
	final AudioItem val$item;

	@Override
	public final void onLookupCompleted(TrackMetadata trackmetadata)
	{
		// Forwards the metadata for the item captured when this listener was created, not the
		// currently playing one.
		this$0.makeTrackMetadataCallback(val$item, trackmetadata);
	}

	@Override
	public final void onLookupFailed(String s, int i)
	{
		// Only failure codes -3 and -1 keep their message; other failures are dropped silently.
		if (i == -3 || i == -1)
		{
			this$0.lookupMessage = s;
		}
	}

	Audioplayer_1589253640_31012c023f$16(Audioplayer_1589253640_31012c023f audioplayer_1589253640_31012c023f, AudioItem audioitem)
	{
		this$0 = audioplayer_1589253640_31012c023f;
		val$item = audioitem;
	}
}
