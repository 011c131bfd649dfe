/*
 * Runs on the UI thread with the first match. It copies that match's artist, album and year into
 * the screen's info fields, then shows the info dialog.
 */
package com.nordatro;

final class Audioplayer_1589253640_31012c023f_MetadataCallback implements MetadataCallback
{

	final Audioplayer_1589253640_31012c023f audioplayer;
	final AudioItem item;

	@Override
	public final void onMetadataSelected(TrackDetails trackDetails)
	{
		audioplayer.removeDialog(3);
		audioplayer.removeLookupButton();
		audioplayer.infoTitle = item.title;
		// A null match blanks those three fields. The comment is always blanked, and the path
		// always comes from the track.
		if (trackDetails != null)
		{
			audioplayer.infoArtist = trackDetails.artist;
			audioplayer.infoAlbum = trackDetails.album;
			audioplayer.infoYear = trackDetails.year;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		audioplayer.updateCurrentMetadata();
		audioplayer.trackInfoReady = true;
		audioplayer.resetLoadingLabels();
		audioplayer.showDialog(2);
	}

	Audioplayer_1589253640_31012c023f_MetadataCallback(Audioplayer_1589253640_31012c023f audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
}
