/*
 * Shows the title of the current playlist's first track and looks up track info on request.
 * Loading runs through local broadcasts. onStart asks for the saved playlist when none is current.
 * A not-loaded answer builds the shipped playlist and has it saved. A saved answer loads again,
 * and a loaded answer shows the title. A lookup runs on its own thread; its results reach the UI
 * thread through four factory methods, which variants override to fill their own fields, and they
 * end in the info dialog.
 */
package com.nordatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

/**
 * The player screen: shows the current track and looks up its track info. Dialog 3 is the
 * "looking up" progress dialog, dialog 2 the track-info dialog. Subclasses are variants with
 * their own lookup callbacks.
 */
public class AudioplayerActivity extends Activity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;
    String lookupError;

    private TextView titleView;
    private TextView lookingUpLabel;
    private TextView infoLabel;
    private View lookupButton;

    /**
     * Registered in onCreate and removed in onDestroy, so answers that arrive while the screen is
     * stopped still update it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                showCurrentTrack();
            } else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandShippedPlaylist();
            } else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
                loadPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = findViewById(R.id.track_title);
        lookingUpLabel = findViewById(R.id.looking_up_label);
        infoLabel = findViewById(R.id.info_label);
        lookupButton = findViewById(R.id.lookup_button);
        lookupButton.setOnClickListener(view -> lookUpTrackInfo());

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A playlist already held by AudioService is shown without loading again.
        if (AudioService.getCurrentTrack() == null) {
            loadPlaylist();
        } else {
            showCurrentTrack();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The outcome comes back as one of the broadcasts playlistReceiver handles.
     */
    private void loadPlaylist() {
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
    }

    /**
     * Makes a new current playlist of the shipped tracks, saved once expanded.
     */
    private void expandShippedPlaylist() {
        String filename = getString(R.string.playlist_filename);
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(filename, getString(R.string.app_name)));
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        // The resulting saved broadcast makes playlistReceiver load the playlist again; that load
        // ends in showing the first track.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showCurrentTrack() {
        AudioItem track = AudioService.getCurrentTrack();
        if (track != null) {
            titleView.setText(track.title);
        }
    }

    private void lookUpTrackInfo() {
        final AudioItem item = AudioService.getCurrentTrack();
        // With no current track there is nothing to look up, so no dialog opens.
        if (item == null) {
            return;
        }
        showDialog(3);
        lookingUpLabel.setVisibility(View.VISIBLE);
        // The listener and the lookup are made on the UI thread before the worker starts.
        final TrackLookup.LookupListener listener = createLookupListener(item);
        final TrackLookup trackLookup = new TrackLookup(getString(R.string.track_info_service_url));
        new Thread(() -> {
            // On a false return both tasks are posted in this order, so the looking-up label is
            // hidden before the failure task runs.
            if (!trackLookup.lookup(item.title, listener)) {
                runOnUiThread(this::resetLoadingLabels);
                runOnUiThread(createFailureTask());
            }
        }).start();
    }

    /**
     * The four factories below are where variant screens plug in their own listener, callback and
     * tasks.
     */
    TrackLookup.LookupListener createLookupListener(AudioItem item) {
        return new TrackLookupListener(this, item);
    }

    MetadataCallback createMetadataCallback(AudioItem item) {
        return new TrackDetailsCallback(this, item);
    }

    Runnable createNoResultTask(AudioItem item) {
        return new TrackRefreshTask(this, item);
    }

    Runnable createFailureTask() {
        return new TrackInfoFailureTask(this);
    }

    /**
     * Runs the no-result task when the lookup matched nothing, else hands the first match to the
     * metadata callback, on the UI thread.
     */
    void makeTrackMetadataCallback(AudioItem item, TrackMetadata metadata) {
        // Called from the lookup thread. A null result and an empty match list both count as no
        // result, and only the first match goes on to the callback.
        if (metadata == null || metadata.matches.isEmpty()) {
            runOnUiThread(createNoResultTask(item));
        } else {
            final MetadataCallback callback = createMetadataCallback(item);
            final TrackDetails details = metadata.matches.get(0);
            runOnUiThread(() -> callback.onMetadataSelected(details));
        }
    }

    /**
     * Variants override this to show their own fields; the argument order is the line order.
     */
    void updateCurrentMetadata() {
        showInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    /**
     * Shows the values that are not empty in the info label, one a line.
     */
    final void showInfo(String... values) {
        // Null and empty values are skipped, and no newline ends the text: ("A", null, "", "B")
        // gives two lines, A and B.
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        infoLabel.setText(text);
    }

    void removeLookupButton() {
        lookupButton.setVisibility(View.GONE);
    }

    void resetLoadingLabels() {
        lookingUpLabel.setVisibility(View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until that dialog is removed, so the tasks'
        // removeDialog(3) makes the next lookup build a fresh progress dialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up));
            return dialog;
        } else if (id == 2) {
            // The message starts empty and is set in onPrepareDialog.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every show, copying the info label as updateCurrentMetadata last set it;
        // callers must therefore update the label before showDialog(2).
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoLabel.getText());
        }
    }
}
