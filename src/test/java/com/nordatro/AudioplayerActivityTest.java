/*
 * Drives the audio player activity and its two subclasses under Robolectric through first start, a
 * track-info lookup, a lookup for an uncatalogued title and a lookup with no server, and tests
 * TrackLookup's failure codes directly. Tests that need the server start a separate
 * TrackInfoServer JVM on the port of the app's track_info_service_url, and the @After method ends
 * it. launch builds a screen, runs its started services through AppHost, taps lookup and checks
 * the progress dialog and label, and lookUp then waits for the button to go and reads dialog 2.
 * The statically held playlist is cleared before each test.
 */
package com.nordatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * The order matters to the service-down test, which takes the screen at index shown - 1 and
     * expects the shown-th toast.
     */
    private static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(AudioplayerActivity.class,
            Audioplayer_1589253640_31012c023f.class, Audioplayer_1589251356_1a840d9579.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Null unless a test called startStandIn, which lets stopStandIn skip tests that never started
     * the server.
     */
    private Process standIn;

    @Before
    public void reset() {
        AudioService.onPlaylistLoaded(null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the track-info stand-in on the port of the app's setting, as the README does. */
    private void startStandIn() throws Exception {
        // Uri.getPort gives -1 when the URL names no port, and that value is then passed to the
        // server as its port.
        String port = String.valueOf(Uri.parse(app.getString(R.string.track_info_service_url)).getPort());
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/trackinfo/TrackInfoServer.java",
                "stubs/trackinfo/catalogue.tsv", port).redirectErrorStream(true).start();
        // Blocks until the first output line, so no lookup runs before the port is open; error
        // output is merged in, and if the process ends silently readLine gives null and this line
        // throws.
        assertTrue(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().contains("listening"));
    }

    @After
    public void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            // Waiting for the process to end means its port is free before the next test starts
            // another server.
            standIn.waitFor();
        }
    }

    private AudioplayerActivity launch(Class<? extends AudioplayerActivity> screen) throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Robolectric does not run started services on its own; without this the screen would lack
        // the track that the first-start test reads from the shipped playlist.
        host.runStartedServices();
        activity.findViewById(R.id.lookup_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.looking_up_label).getVisibility());
        return activity;
    }

    /** Taps the lookup button and gives the text of dialog 2. */
    private String lookUp(Class<? extends AudioplayerActivity> screen) throws Exception {
        AudioplayerActivity activity = launch(screen);
        View button = activity.findViewById(R.id.lookup_button);
        AppHost.waitFor(() -> button.getVisibility() == View.GONE);
        assertNull("dialog 3 removed", shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartShowsTheFirstTrackOfTheShippedPlaylist() throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.runStartedServices();

        assertEquals("Northern Lights Overture", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(app.getFileStreamPath(app.getString(R.string.playlist_filename)).exists());
    }

    @Test
    public void knownTrackShowsArtistAlbumAndTheVariantsFields() throws Exception {
        startStandIn();
        assertEquals("Northern Lights Overture\nAurora Ensemble\nPolar Suites\nClassical", lookUp(AudioplayerActivity.class));
        assertEquals("Northern Lights Overture\nAurora Ensemble\nPolar Suites\n2011\nmusic/northern_lights_overture.mp3",
                lookUp(Audioplayer_1589253640_31012c023f.class));
        assertEquals("Northern Lights Overture\nAurora Ensemble\nPolar Suites\nClassical\nStrings and brass at dawn",
                lookUp(Audioplayer_1589251356_1a840d9579.class));
    }

    @Test
    public void unknownTrackShowsItsTitleOnly() throws Exception {
        startStandIn();
        AudioItem unknown = new AudioItem();
        unknown.title = "Uncatalogued Demo";
        Playlist playlist = new Playlist("demo", "Demo");
        playlist.tracks.add(unknown);
        AudioService.onPlaylistLoaded(playlist);
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            assertEquals(screen.getSimpleName(), "Uncatalogued Demo", lookUp(screen));
        }
    }

    @Test
    public void withTheServiceDownAToastSaysTheInfoIsUnavailable() throws Exception {
        // Toasts are counted over the whole test, so after the n-th launch n toasts are expected;
        // the third screen waits for 3. No server is started here, so every lookup fails.
        for (int shown = 1; shown <= SCREENS.size(); shown++) {
            AudioplayerActivity activity = launch(SCREENS.get(shown - 1));
            // A lambda may capture only an effectively final local, so the changing loop counter
            // is copied.
            final int expected = shown;
            AppHost.waitFor(() -> ShadowToast.shownToastCount() == expected);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull("dialog 3 removed", shadowOf(activity).getDialogById(3));
            assertEquals(View.GONE, activity.findViewById(R.id.looking_up_label).getVisibility());
        }
    }

    @Test
    public void lookupFailsWithMinusOneWhenUnreachableAndMinusThreeOnAnErrorStatus() throws Exception {
        TrackLookup lookup = new TrackLookup(app.getString(R.string.track_info_service_url));
        List<String> answers = new ArrayList<>();
        TrackLookup.LookupListener listener = new TrackLookup.LookupListener() {
            @Override
            public void onLookupCompleted(TrackMetadata metadata) {
                answers.add(metadata.matches.get(0).artist);
            }

            @Override
            public void onLookupFailed(String message, int code) {
                answers.add(String.valueOf(code));
            }
        };
        // With no server the call returns false and the listener records -1; after the server
        // starts, an empty title also returns false with -3, and "Harbour Rain" returns true with
        // its first match's artist.
        assertFalse(lookup.lookup("Harbour Rain", listener));
        startStandIn();
        assertFalse(lookup.lookup("", listener));
        assertTrue(lookup.lookup("Harbour Rain", listener));
        assertEquals(Arrays.asList("-1", "-3", "The Tidewater Trio"), answers);
    }
}
