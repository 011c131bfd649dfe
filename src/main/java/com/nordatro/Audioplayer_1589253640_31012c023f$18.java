package com.nordatro;

final class Audioplayer_1589253640_31012c023f$18
	implements Runnable
{

	final Audioplayer_1589253640_31012c023f this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Same result as a details callback with no data, shown when details cannot be fetched.
		this$0.removeDialog(3);
		this$0.removeLookupButton();
		this$0.resetLoadingLabels();
		// Only title and path come from the item; all other fields are cleared.
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		this$0.updateCurrentMetadata();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	Audioplayer_1589253640_31012c023f$18(Audioplayer_1589253640_31012c023f audioplayer_1589253640_31012c023f, AudioItem audioitem)
	{
		this$0 = audioplayer_1589253640_31012c023f;
		val$item = audioitem;
	}
}
