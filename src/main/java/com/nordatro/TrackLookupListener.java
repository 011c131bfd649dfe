/*
 * Relays a track lookup outcome to the activity: a completed lookup goes to
 * makeTrackMetadataCallback with this item, while a failure only records its message.
 */
package com.nordatro;

final class TrackLookupListener implements TrackLookup.LookupListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackLookupListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupCompleted(TrackMetadata metadata) {
        this.activity.makeTrackMetadataCallback(this.item, metadata);
    }

    @Override
    public final void onLookupFailed(String message, int code) {
        // Keep the message only for error codes -3 and -1.
        if(code == TrackLookup.ERROR_STATUS || code == TrackLookup.ERROR_UNREACHABLE) {
            // Any other failure code is dropped, leaving lookupError as it was.
            this.activity.lookupError = message;
        }
    }
}
