package com.nordatro;

/**
 * Keeps the playlist the playlist managers handed over last, for the player screen.
 */
final class AudioService {

	/**
	 * Volatile so the UI thread sees a playlist set from another thread.
	 */
	private static volatile Playlist playlist;

	/**
	 * Loading and expanding both replace the playlist outright; the later call wins.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * The first track of the playlist, or null when there is none.
	 */
	static AudioItem getCurrentTrack() {
		Playlist current = playlist;
		return current == null || current.tracks.isEmpty() ? null : current.tracks.get(0);
	}
}
