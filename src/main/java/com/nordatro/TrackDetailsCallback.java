/*
 * Fills the activity's track-info fields from a chosen metadata result plus the item's own title
 * and URL, then swaps dialog 3 for dialog 2.
 */
package com.nordatro;

final class TrackDetailsCallback implements MetadataCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackDetailsCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataSelected(TrackDetails details) {
        this.activity.removeDialog(3);
        this.activity.removeLookupButton();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings
        // rather than null.
        if(details == null) {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        else {
            this.activity.infoArtist = details.artist;
            this.activity.infoAlbum = details.album;
            this.activity.infoGenre = details.genre;
        }

        // The comment is cleared in both branches, because details supply only artist, album and
        // genre.
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.updateCurrentMetadata();
        this.activity.trackInfoShown = true;
        this.activity.resetLoadingLabels();
        this.activity.showDialog(2);
    }
}
