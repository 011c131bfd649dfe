package com.nordatro;

/**
 * Player screen variant whose track info shows year and path.
 */
public class Audioplayer_1589253640_31012c023f extends AudioplayerActivity {

    String lookupMessage;
    String infoYear;
    String infoPath;
    boolean trackInfoReady;

    @Override
    TrackLookup.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1589253640_31012c023f$16(this, item);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audioplayer_1589253640_31012c023f$17(this, item);
    }

    @Override
    Runnable createNoResultTask(AudioItem item) {
        return new Audioplayer_1589253640_31012c023f$18(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new Audioplayer_1589253640_31012c023f$19(this);
    }

    @Override
    void updateCurrentMetadata() {
        showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
