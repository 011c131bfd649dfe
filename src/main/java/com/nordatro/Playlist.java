/*
 * Holds a playlist's id, name, a set of string attributes and its tracks, and moves it between
 * memory and a JSON file in the app's private files folder. PlaylistLoader.load reads the file
 * into a string, and createPlaylist then parses that string into a new Playlist, so load must come
 * first. Save writes the playlist given to the constructor back out with the same keys, so the
 * file can be loaded again. PlaylistExpander, itself a Playlist, fills its tracks from parallel
 * arrays, and toPlaylist copies it into a plain Playlist. Both helpers keep a state that another
 * thread can set to cancelled.
 */
package com.nordatro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, tracks, and the attributes that are carried through expansion and
 * kept in the saved file.
 */
public class Playlist {

	public final String id;
	public String name;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	public String urlPrefix;
	public String audioFileExtension;
	public String movieUrlPrefix;
	public String movieFileExtension;
	public String folder;
	public String typeDescription;
	public String defaultUrl;
	public String titleDescriptionSeparator;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Copies every attribute except id, name and tracks, which the constructor and the caller
	 * handle. A new attribute field has to be added here, in createPlaylist and in save, or it is
	 * lost on expansion or in the file.
	 */
	private void copyAttributes(Playlist from) {
		description = from.description;
		imageUrl = from.imageUrl;
		author = from.author;
		category = from.category;
		urlPrefix = from.urlPrefix;
		audioFileExtension = from.audioFileExtension;
		movieUrlPrefix = from.movieUrlPrefix;
		movieFileExtension = from.movieFileExtension;
		folder = from.folder;
		typeDescription = from.typeDescription;
		defaultUrl = from.defaultUrl;
		titleDescriptionSeparator = from.titleDescriptionSeparator;
	}

	/**
	 * Loads a playlist file from the app's files folder, or saves one there. The state field may
	 * be set to CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistLoader {

		public enum PlaylistFileState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a CANCELLED written by another thread is seen by the read loop in load
		 * without locking.
		 */
		public volatile PlaylistFileState state = PlaylistFileState.IDLE;

		/**
		 * Modification time of the loaded file.
		 */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Text from the last load, possibly partial after a cancel. createPlaylist parses this.
		 */
		private String content;

		/**
		 * Leaves playlist null. Such a loader can load and build a playlist, but save reads
		 * playlist.tracks and so needs the other constructor.
		 */
		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == PlaylistFileState.LOADING;
		}

		public boolean isSaving() {
			return state == PlaylistFileState.SAVING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		/**
		 * Reads the file; an absent file throws FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			File file = context.getFileStreamPath(filename);
			// Set before the file is opened, so isLoading is already true while the stream opens
			// and reads.
			state = PlaylistFileState.LOADING;
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				int count;
				// Cancellation is checked before each read, so it takes effect after the current
				// chunk. For a 10000-char file the reads return 4096, 4096, 1808, then -1, which
				// ends the loop.
				while (!isCancelled() && (count = reader.read(buffer)) > 0) {
					text.append(buffer, 0, count);
				}
			} catch (IOException e) {
				// An absent file also lands here, as FileNotFoundException is an IOException, so
				// the state is FAILED before the rethrow.
				state = PlaylistFileState.FAILED;
				throw e;
			}
			timestamp = file.lastModified();
			content = text.toString();
			// Only LOADING becomes LOADED. A CANCELLED set during the read is kept, even though
			// timestamp and content were still stored.
			if (state == PlaylistFileState.LOADING) {
				state = PlaylistFileState.LOADED;
			}
		}

		/**
		 * Builds the playlist from the loaded file; content that is not a playlist is an
		 * IOException.
		 */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				JSONObject json = new JSONObject(content);
				// The id is required: a missing one makes getString throw, and that surfaces as
				// IOException. Every other attribute falls back to null when absent.
				Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
				result.description = json.optString("description", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.author = json.optString("author", null);
				result.category = json.optString("category", null);
				result.urlPrefix = json.optString("urlPrefix", null);
				result.audioFileExtension = json.optString("audioFileExtension", null);
				result.movieUrlPrefix = json.optString("movieUrlPrefix", null);
				result.movieFileExtension = json.optString("movieFileExtension", null);
				result.folder = json.optString("folder", null);
				result.typeDescription = json.optString("typeDescription", null);
				result.defaultUrl = json.optString("defaultUrl", null);
				result.titleDescriptionSeparator = json.optString("titleDescriptionSeparator", null);
				// The tracks array is required and each entry must be an object. Track fields that
				// are absent stay null.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = track.optString("title", null);
					item.description = track.optString("description", null);
					item.path = track.optString("path", null);
					item.url = track.optString("url", null);
					item.type = track.optString("type", null);
					result.tracks.add(item);
				}
				return result;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor as JSON.
		 */
		public void save(Context context, String filename) throws IOException {
			// Errors while building the JSON or writing the stream both set FAILED. A
			// JSONException is wrapped as IOException, so callers handle a single exception type.
			state = PlaylistFileState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					// JSONObject.put with a null value removes the key, so null fields are left
					// out of the file and come back as null through optString in createPlaylist.
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("path", item.path).put("url", item.url).put("type", item.type));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
						.put("author", playlist.author).put("category", playlist.category)
						.put("urlPrefix", playlist.urlPrefix).put("audioFileExtension", playlist.audioFileExtension)
						.put("movieUrlPrefix", playlist.movieUrlPrefix).put("movieFileExtension", playlist.movieFileExtension)
						.put("folder", playlist.folder).put("typeDescription", playlist.typeDescription)
						.put("defaultUrl", playlist.defaultUrl).put("titleDescriptionSeparator", playlist.titleDescriptionSeparator)
						.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			}
			// As in load, only SAVING advances, so a state another thread set during the write is
			// not overwritten.
			if (state == PlaylistFileState.SAVING) {
				state = PlaylistFileState.SAVED;
			}
		}
	}

	/**
	 * Builds the tracks of a playlist from parallel arrays; cancel stops it from another thread.
	 */
	public static class PlaylistExpander extends Playlist {

		private enum ExpanderState {
			STARTED, EXPANDING, EXPANDED, CANCELLED
		}

		/**
		 * Read and written only inside synchronized methods, so a cancel from another thread and
		 * the transitions in expand cannot interleave.
		 */
		private ExpanderState state = ExpanderState.STARTED;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		public synchronized boolean isStarted() {
			return state == ExpanderState.STARTED;
		}

		public synchronized boolean isExpanding() {
			return state == ExpanderState.EXPANDING;
		}

		public synchronized boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/**
		 * Compare-and-set under the lock: the state moves only from the expected value. A cancel
		 * therefore is never replaced by EXPANDING or EXPANDED.
		 */
		private synchronized void advance(ExpanderState from, ExpanderState to) {
			if (state == from) {
				state = to;
			}
		}

		/**
		 * Adds one track per file, with the title, description and track type at the same index;
		 * a file with "://" is the track's URL, any other its path.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a fresh expander moves to EXPANDING. On a second call the state is already
			// EXPANDED or CANCELLED, the loop condition fails at once, and no tracks are added.
			advance(ExpanderState.STARTED, ExpanderState.EXPANDING);
			for (int i = 0; i < files.length && isExpanding(); i++) {
				AudioItem item = new AudioItem();
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = trackTypes[i];
				if (files[i].contains("://")) {
					item.url = files[i];
				} else {
					item.path = files[i];
				}
				tracks.add(item);
			}
			advance(ExpanderState.EXPANDING, ExpanderState.EXPANDED);
			return this;
		}

		public Playlist toPlaylist() {
			// The returned playlist has its own track list, but the AudioItem objects in it are
			// the same ones this expander holds.
			Playlist playlist = new Playlist(id, name);
			playlist.copyAttributes(this);
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
