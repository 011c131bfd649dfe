/*
 * Runnable that opens the info dialog for an item without looked-up metadata: title and URL come
 * from the item, and every other info field is blanked.
 */
package com.nordatro;

final class TrackRefreshTask implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackRefreshTask(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeLookupButton();
        this.activity.resetLoadingLabels();
        this.activity.infoTitle = this.item.title;
        // Blanking artist, album, genre and comment keeps values left over from an earlier track
        // from showing for this one.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.updateCurrentMetadata();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
