/*
 * A player screen that plugs its own listener, metadata callback and tasks into the lookup flow.
 * Its info dialog lists the selected metadata fields and the track description.
 */
package com.nordatro;

/**
 * Player screen variant whose track info shows the selected metadata and the track's description.
 */
public class Audioplayer_1589251356_1a840d9579 extends AudioplayerActivity {

    String lookupMessage;
    String selectedTitle;
    String selectedArtist;
    String selectedAlbum;
    String selectedGenre;
    String selectedLink;
    String selectedDescription;
    boolean metadataChanged;

    @Override
    TrackLookup.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1589251356_1a840d9579_LookupListener(this, item);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audioplayer_1589251356_1a840d9579_MetadataCallback(this, item);
    }

    @Override
    Runnable createNoResultTask(AudioItem item) {
        return new Audioplayer_1589251356_1a840d9579_ApplyTrackInfo(this, item);
    }

    @Override
    Runnable createFailureTask() {
        return new Audioplayer_1589251356_1a840d9579_UnableToGetTrackInfo(this);
    }

    /**
     * Replaces the base field list, so the info label shows these selected values in this order,
     * one a line, skipping empty ones.
     */
    @Override
    void updateCurrentMetadata() {
        showInfo(selectedTitle, selectedArtist, selectedAlbum, selectedGenre, selectedLink, selectedDescription);
    }
}
