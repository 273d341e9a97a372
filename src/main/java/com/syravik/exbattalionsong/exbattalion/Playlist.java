/*
 * An immutable value built either from a PlaylistFileIO after a successful load or from a
 * PlaylistExpander's gathered tracks. PlaylistFileIO maps one Playlist to one JSON object,
 * including a saved timestamp that PlaylistManager uses to judge age. Both helpers hold a volatile
 * state that another thread may set to CANCELLED, and each checks it between steps to stop early.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFileIO loads and saves one in an app-private file, and
 * PlaylistExpander builds one with more tracks.
 */
public class Playlist {
	public static class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;
		
		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}
	
	final String id;
	final String title;
	final String description;
	final String author;
	final String artwork;
	final String genre;
	final List<Track> tracks;
	
	private Playlist(String id, String title, String description, String author, String artwork,
			String genre, List<Track> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.author = author;
		this.artwork = artwork;
		this.genre = genre;
		// A read-only view over the given list, not a copy, which is why build passes a fresh
		// list.
		this.tracks = Collections.unmodifiableList(tracks);
	}
	
	/**
	 * The playlist that the loader read.
	 */
	Playlist(PlaylistFileIO loader, Context context) {
		// Reads the loader's playlist, which is set only by a successful load or by the saving
		// constructor. Before either, this throws NullPointerException.
		this(loader.playlist.id, loader.playlist.title, loader.playlist.description,
			loader.playlist.author, loader.playlist.artwork, loader.playlist.genre,
			loader.playlist.tracks);
	}
	
	public static class PlaylistFileIO {
		public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }
		
		/**
		 * Set from another thread to cancel a load.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Epoch milliseconds from the file's saved field, set only by a successful load.
		 */
		long timestampMillis;
		private Playlist playlist;
		
		public PlaylistFileIO() {
		}
		
		/**
		 * For saving: save writes this playlist.
		 */
		public PlaylistFileIO(Playlist playlist) {
			this.playlist = playlist;
		}
		
		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
		
		/**
		 * Throws FileNotFoundException when there is no such file. Content that is not a playlist
		 * ends in state FAILED.
		 */
		void load(Context context, String fileName) throws IOException {
			// Cancellation is checked before and after the file read, the slow step, so a cancel
			// during the read stops before parsing and leaves playlist unchanged.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			final String text = PrivateFiles.read(context, fileName);
			if (isCancelled()) {
				return;
			}
			try {
				final JSONObject json = new JSONObject(text);
				// tracks, id, title and saved are required, as are all four fields of each track.
				// A missing one throws JSONException and ends in FAILED. The four optional fields
				// are read with optString, which gives an empty string when the key is absent.
				final JSONArray array = json.getJSONArray("tracks");
				final List<Track> tracks = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.getString("title"),
						track.getString("description"), track.getString("type")));
				}
				playlist = new Playlist(json.getString("id"), json.getString("title"),
					json.optString("description"), json.optString("author"),
					json.optString("artwork"), json.optString("genre"), tracks);
				timestampMillis = json.getLong("saved");
				// FINISHED is set only after playlist and timestampMillis are both assigned, so a
				// reader that sees FINISHED can use them.
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				// playlist and timestampMillis keep their earlier values, so callers test for
				// FAILED before using them.
				state = LoaderState.FAILED;
			}
		}
		
		/**
		 * Writes the playlist with the time of the save.
		 */
		void save(Context context, String fileName) throws IOException {
			final JSONObject json = new JSONObject();
			try {
				final JSONArray array = new JSONArray();
				for (Track track : playlist.tracks) {
					array.put(new JSONObject()
						.put("file", track.file)
						.put("title", track.title)
						.put("description", track.description)
						.put("type", track.trackType));
				}
				// saved is the time of this write, so saving again resets the age that the
				// staleness check measures.
				json.put("saved", System.currentTimeMillis())
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("artwork", playlist.artwork)
					.put("genre", playlist.genre)
					.put("tracks", array);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			PrivateFiles.write(context, fileName, json.toString());
		}
	}
	
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }
		
		volatile ExpanderState state = ExpanderState.PENDING;
		private final String id;
		private final String title;
		String description;
		String author;
		String artwork;
		String genre;
		private final List<Track> tracks = new ArrayList<>();
		
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}
		
		/**
		 * The four arrays are of one length: a track's file, title, description and type.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Only PENDING moves to RUNNING, so a cancel that came before this call is kept.
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			// The loop stops at the first cancel it sees and keeps the tracks added so far. If
			// titles, descriptions or types is shorter than files, this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}
		
		/**
		 * Null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.FINISHED;
			// A copy of the tracks, so later addTracks calls do not change a built playlist.
			return new Playlist(id, title, description, author, artwork, genre,
				new ArrayList<>(tracks));
		}
		
		void cancel() {
			state = ExpanderState.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
