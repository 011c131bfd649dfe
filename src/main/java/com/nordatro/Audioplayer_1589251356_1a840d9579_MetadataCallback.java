/*
 * Callback that writes the chosen track details into the player's selected fields, keeping the
 * item's title and description, then marks the metadata changed, resets the loading labels and
 * shows dialog 2.
 */
package com.nordatro;

    final class Audioplayer_1589251356_1a840d9579_MetadataCallback implements MetadataCallback {
        final Audioplayer_1589251356_1a840d9579 audioplayer;
		final AudioItem item;
    	
    	Audioplayer_1589251356_1a840d9579_MetadataCallback( 
    			Audioplayer_1589251356_1a840d9579 audioplayer,
				AudioItem item) {
    		this.audioplayer = audioplayer;
    		this.item = item;
    	} 
    	
    	@Override
    	public final void onMetadataSelected(TrackDetails trackDetails) {
        	audioplayer.removeDialog(3);
        	audioplayer.removeLookupButton();
        	
    		audioplayer.selectedTitle = item.title;
    		
    		// With no details, artist, album and genre become empty strings, so the fields are
    		// never null from this path.
    		if (trackDetails != null) {
    			audioplayer.selectedArtist = trackDetails.artist;
    			audioplayer.selectedAlbum = trackDetails.album;
    			audioplayer.selectedGenre = trackDetails.genre;
    		} else {
    			audioplayer.selectedArtist = "";
    			audioplayer.selectedAlbum = "";
    			audioplayer.selectedGenre = "";
    		}

    		// The link is always cleared whatever details arrive.
    		audioplayer.selectedLink = "";
    		
    		audioplayer.selectedDescription = item.description;
    		
    		audioplayer.updateCurrentMetadata();
    		audioplayer.metadataChanged = true;
    		
    		// reset the loading labels
    		audioplayer.resetLoadingLabels();
    		
    		// show changes in ui
    		audioplayer.showDialog(2);
    	}
    }
