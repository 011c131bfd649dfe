/*
 * A player screen whose lookup classes fill the base info fields plus year and path; its info
 * dialog lists them.
 */
package com.nordatro;

/**
 * Player screen variant whose track info shows year and path.
 */
public class Audioplayer_1589253640_31012c023f extends AudioplayerActivity {

    /**
     * Holds the message the lookup listener records for status and unreachable failures.
     */
    String lookupMessage;
    String infoYear;
    String infoPath;
    /**
     * Set once the info fields are filled, just before the info dialog opens.
     */
    boolean trackInfoReady;

    @Override
    TrackLookup.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1589253640_31012c023f_LookupListener(this, item);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audioplayer_1589253640_31012c023f_MetadataCallback(this, item);
    }

    @Override
    Runnable createNoResultTask(AudioItem item) {
        return new Audioplayer_1589253640_31012c023f_ApplyTrackInfo(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new Audioplayer_1589253640_31012c023f_UnableToGetTrackInfo(this);
    }

    /**
     * Year takes the place of genre, and path the place of link.
     */
    @Override
    void updateCurrentMetadata() {
        showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
