/*
 * Runs on the UI thread when a lookup found no match. It clears every info field except the
 * track's title and path, then shows the info dialog.
 */
package com.nordatro;

final class Audioplayer_1589253640_31012c023f_ApplyTrackInfo
	implements Runnable
{

	final Audioplayer_1589253640_31012c023f audioplayer;
	final AudioItem item;

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.removeLookupButton();
		audioplayer.resetLoadingLabels();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		// The label must be updated before showDialog(2), because the dialog copies it when shown.
		audioplayer.updateCurrentMetadata();
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}

	Audioplayer_1589253640_31012c023f_ApplyTrackInfo(Audioplayer_1589253640_31012c023f audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
}
