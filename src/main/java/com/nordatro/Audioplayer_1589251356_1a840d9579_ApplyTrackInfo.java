/*
 * Runnable that applies an item's own title and description as the selected metadata, clears
 * artist, album, genre and link to empty strings, marks the metadata changed, and swaps dialog 3
 * for dialog 2; the loading labels are reset before the fields are written.
 */
package com.nordatro;

    final class Audioplayer_1589251356_1a840d9579_ApplyTrackInfo implements Runnable {
        final Audioplayer_1589251356_1a840d9579 audioplayer;
		final AudioItem item;
        
    	Audioplayer_1589251356_1a840d9579_ApplyTrackInfo(
    	        Audioplayer_1589251356_1a840d9579 audioplayer,
    	        AudioItem item) {
    		this.audioplayer = audioplayer;
    		this.item = item;
    	}
    	
		@Override
		public void run() {
        	audioplayer.removeDialog(3);
        	audioplayer.removeLookupButton();
        	audioplayer.resetLoadingLabels();

    		audioplayer.selectedTitle = item.title;
    		audioplayer.selectedArtist = "";
    		audioplayer.selectedAlbum = "";
    		audioplayer.selectedGenre = "";
    		audioplayer.selectedLink = "";
    		audioplayer.selectedDescription = item.description;
    		audioplayer.updateCurrentMetadata();
    		audioplayer.metadataChanged = true;
    		audioplayer.showDialog(2);
    	}
    }
