package com.nordatro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the track-info service over HTTP for the tracks with a title, on the calling thread. The
 * service answers GET serviceUrl?title=... with one line a match: title, artist, album, genre and
 * year, separated by tabs.
 */
final class TrackLookup {

    /**
     * Exactly one of these is called per lookup, on the caller's thread.
     */
    interface LookupListener {
        void onLookupCompleted(TrackMetadata metadata);

        void onLookupFailed(String message, int code);
    }

    /** The service cannot be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The service answered with an error status. */
    static final int ERROR_STATUS = -3;

    private final String serviceUrl;

    TrackLookup(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Answers the listener; returns false when the lookup failed.
     */
    boolean lookup(String title, LookupListener listener) {
        TrackMetadata metadata = new TrackMetadata();
        try {
            // URLEncoder turns "Queen & Co" into "Queen+%26+Co".
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    serviceUrl + "?title=" + URLEncoder.encode(title, "UTF-8")).openConnection();
            // This call connects. An unreachable service throws IOException and is reported as
            // ERROR_UNREACHABLE.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                listener.onLookupFailed("HTTP " + code + " " + connection.getResponseMessage(), ERROR_STATUS);
                return false;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Limit -1 keeps trailing empty fields, so "t\ta\tb\tg\t" still gives five.
                    String[] fields = line.split("\t", -1);
                    // Shorter lines are skipped. fields[0], the title, is not kept.
                    if (fields.length >= 5) {
                        TrackDetails details = new TrackDetails();
                        details.artist = fields[1];
                        details.album = fields[2];
                        details.genre = fields[3];
                        details.year = fields[4];
                        metadata.matches.add(details);
                    }
                }
            }
        } catch (IOException e) {
            listener.onLookupFailed(e.toString(), ERROR_UNREACHABLE);
            return false;
        }
        // An answer with no matching lines still counts as success, with an empty list.
        listener.onLookupCompleted(metadata);
        return true;
    }
}
