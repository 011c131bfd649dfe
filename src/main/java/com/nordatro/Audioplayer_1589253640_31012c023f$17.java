package com.nordatro;

final class Audioplayer_1589253640_31012c023f$17 implements MetadataCallback
{

	final Audioplayer_1589253640_31012c023f this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadataSelected(TrackDetails trackdetails)
	{
		// Dialog 3 is closed before dialog 2 is shown with the gathered details.
		this$0.removeDialog(3);
		this$0.removeLookupButton();
		this$0.infoTitle = val$item.title;
		if (trackdetails != null)
		{
			this$0.infoArtist = trackdetails.artist;
			this$0.infoAlbum = trackdetails.album;
			this$0.infoYear = trackdetails.year;
		} else
		{
			// Empty strings rather than null, so the info dialog always has text to show when
			// details are missing.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		this$0.updateCurrentMetadata();
		this$0.trackInfoReady = true;
		this$0.resetLoadingLabels();
		this$0.showDialog(2);
	}

	Audioplayer_1589253640_31012c023f$17(Audioplayer_1589253640_31012c023f audioplayer_1589253640_31012c023f, AudioItem audioitem)
	{
		this$0 = audioplayer_1589253640_31012c023f;
		val$item = audioitem;
	}
}
