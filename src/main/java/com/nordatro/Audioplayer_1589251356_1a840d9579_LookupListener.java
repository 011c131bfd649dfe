/*
 * Lookup listener for one AudioItem: a completed lookup is passed on, with that item, to the
 * player's makeTrackMetadataCallback. On failure only two error codes leave their message in
 * lookupMessage.
 */
package com.nordatro;

    final class Audioplayer_1589251356_1a840d9579_LookupListener implements TrackLookup.LookupListener {
        final Audioplayer_1589251356_1a840d9579 audioplayer;
		final AudioItem item;
        
    	Audioplayer_1589251356_1a840d9579_LookupListener(
    	        Audioplayer_1589251356_1a840d9579 audioplayer,
    			AudioItem item) {
    		this.audioplayer = audioplayer;
    		this.item = item;
    	}
    	
	    @Override
	    public final void onLookupCompleted(TrackMetadata trackMetadata) {
	    	audioplayer.makeTrackMetadataCallback(item, trackMetadata);
	    }
	    
	    /** Keeps the message for result codes -3 and -1. */
	    @Override
	    public final void onLookupFailed(String msg, int code) {
	    	if (code == TrackLookup.ERROR_STATUS
        			|| code == TrackLookup.ERROR_UNREACHABLE) {
	    		// For any other code lookupMessage keeps its earlier value.
	    		audioplayer.lookupMessage = msg;
        	}

	    }
	}
