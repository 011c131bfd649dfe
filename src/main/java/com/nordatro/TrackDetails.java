package com.nordatro;

/**
 * One match of a track-info lookup.
 */
final class TrackDetails {
    /**
     * Columns from the service, kept as text; any of them may be empty.
     */
    String artist;
    String album;
    String genre;
    String year;
}
