package com.nordatro;

/**
 * Given the match of a track-info lookup that the player screen shows.
 */
interface MetadataCallback {
    /**
     * Receives one match, not the whole TrackMetadata list.
     */
    void onMetadataSelected(TrackDetails details);
}
