/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the player as the Context.
 */
package com.nordatro;

import android.widget.Toast;

    final class Audioplayer_1589251356_1a840d9579_UnableToGetTrackInfo implements
    Runnable {
        final Audioplayer_1589251356_1a840d9579 audioplayer;
        
    	Audioplayer_1589251356_1a840d9579_UnableToGetTrackInfo(Audioplayer_1589251356_1a840d9579 audioplayer) {
    		this.audioplayer = audioplayer;
    	}
    	
		@Override
		public void run() {
        	audioplayer.removeDialog(3);
    		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
