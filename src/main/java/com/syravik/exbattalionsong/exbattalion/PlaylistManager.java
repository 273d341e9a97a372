/*
 * Runs load, expand and save requests one after another on the IntentService worker thread, while
 * a cancel takes effect in onStartCommand on the main thread. Each task stores its PlaylistStatus
 * in a field, which feeds the broadcasts' STATUS extra, and in shared preferences. A loaded or
 * expanded playlist becomes the static current playlist before its broadcast and is also handed to
 * AudioService. Expand and save work from that current playlist, so one must be loaded first. The
 * loader and expander fields let a cancel and onDestroy reach the running task.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading Playlists from files asynchronously,
 * notifies listeners of completion via Intent broadcasts. Allows only one
 * load or expand task to run at any given time. Preferences are used to
 * record ongoing expanding and loading tasks, so that clients can see if a
 * loading or expanding task is running at time of query without risking
 * starting a new task.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use _PREFIX, while extra keys use _EXTRA_PREFIX; the two strings
	 * differ, so a key built from the wrong one will not match.
	 */
	private static final String _PREFIX = "com.syravik.exbattalionsong.exbattalion.Audioplayer_1599965483_90c4592782.PlaylistManager.";
	private static final String _EXTRA_PREFIX = "com.syravik.exbattalionsong.exbattalion.PlaylistManager.";
	/**
	 * Preferences file whose PREFS_STATUS key holds the last status name.
	 */
	private static final String PREFS_NAME = "com.syravik.exbattalionsong.exbattalion.Audioplayer_1599965483_90c4592782.PlaylistManager";
	public static final String ACTION_LOAD = _PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = _PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = _PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = _PREFIX + "action.CANCEL";
	public static final String FILENAME = _EXTRA_PREFIX + "extra.FILENAME";
	public static final String FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus name, which receivers turn back with valueOf.
	 */
	public static final String STATUS = _EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_LOADED = _PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = _PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = _PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = _PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = _PREFIX + "broadcast.ERROR";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Read only by ACTION_EXPAND, and honoured only when FILENAME is not empty.
	 */
	public static final String SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * volatile because onDestroy on the main thread reads it while the worker thread sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance and is what getCurrentPlaylist returns to
	 * callers in the same process.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Replaced for each load and save and never cleared, so it refers to the last task even after
	 * that task ends; the checks that use it therefore test its state.
	 */
	private volatile Playlist.PlaylistFileIO loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once a cancel sets this, it stays set for the life of this instance. A new instance starts
	 * with false.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Max age 0 disables the staleness check in loadPlaylist, so the file loads however old it is;
	 * without this extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	public static String getPrefix() {
		return _PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
    /**
     * EXPANDING also counts as loading, because an expand replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A status never written reads as UNKNOWN.
		if (prefs != null
				&& prefs.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts, and the preference lets clients query the
	 * state without starting a task.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference is written, so a broadcast built after this call
		// carries the new status.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String prefsKey, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}
	
	public PlaylistManager() {
		super("PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file being written is not marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.state == Playlist.PlaylistFileIO.LoaderState.PENDING
					|| loader.state == Playlist.PlaylistFileIO.LoaderState.RUNNING)) {
			loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING lasts for the whole load and is then replaced by loadPlaylist's outcome
				// or by the cancel branch below.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// cancelled and the loader or expander state can be set from onStartCommand on
					// the main thread while this runs on the worker thread.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Only the file name goes out, because no playlist id is known when a load
						// is cancelled.
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty FILENAME skips the load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static once so the whole expand works on one playlist even if it is
				// replaced meanwhile.
				final Playlist source = loadedPlaylist;
				Playlist expanded = null;
				if (source != null) {
					// All four resource ids must be supplied: the default 0 is not a valid id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test, in which case savePlaylist reports
					// ERROR_SAVING.
					boolean saveAfterExpand =
						(!"".equals(filename)) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// A cancel that is already seen ends the expand before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Only id and title go through the constructor; the other metadata is
							// copied into fields below.
							expander =
								new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								final String[] files =
									resources.getStringArray(filesId);
								final String[] titles =
									resources.getStringArray(titlesId);
								final String[] descs =
									resources.getStringArray(descsId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesId);
								expander.description = source.description;
								expander.author = source.author;
								expander.artwork = source.artwork;
								expander.genre = source.genre;
								// Only the resource tracks are added. The source's own tracks are
								// not copied, so the result holds just the resource entries under
								// the source's id and metadata.
								expanded =
									expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks makes build return null. Testing it first reports
					// CANCELLED_EXPANDING instead of ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before listeners, and
						// broadcastPlaylistExpanded makes it the current one.
						AudioService.playlistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						if (saveAfterExpand) {
							// Saving runs after the expanded broadcast, so listeners get
							// BROADCAST_EXPANDED before BROADCAST_SAVED, and the status goes
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source.id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whichever playlist is current when the request is handled. With none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist source = loadedPlaylist;
				savePlaylist(source, filename);
				
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches the
		// running task instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileIO.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty name gives ERROR_SAVING, and no file is written.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces any load loader; onDestroy checks status SAVING so it will not
			// cancel this one.
			loader = new Playlist.PlaylistFileIO(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before BROADCAST_SAVED is sent, so a receiver that calls
					// isSaving sees false.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	/**
	 * Load the Playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		// A fresh loader for each load, published to the volatile field so a cancel from
		// onStartCommand can reach it while load runs.
		loader = new Playlist.PlaylistFileIO();
		if (loader != null) {
			try {
				// Age is measured from before the load starts, so the time spent loading does not
				// count toward it.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and returns null; onHandleIntent sees the
				// cancel and reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (loader.state != Playlist.PlaylistFileIO.LoaderState.FAILED) {
						// Example: with maxAge 86400000 and a file stamped 172800000 ms ago, the
						// age exceeds the limit, so the status is STALE and null is returned. A
						// timestamp in the future gives a negative age, which is also rejected
						// when maxAge > 0.
						long playlistAge = now - loader.timestampMillis;
						if (maxAgeMillisecs <= 0L
								|| (playlistAge >= 0L
									&& playlistAge <= maxAgeMillisecs)) {
							ret = new Playlist(loader, this);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				// FRESH is set only for a playlist that passed the checks. STALE, ERROR_LOADING
				// and a cancel all leave ret null.
				if (ret != null) {
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(ret);
				}
			} catch (FileNotFoundException fnfe) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// A null playlist sends nothing and leaves the current playlist as it was.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PlaylistManager.BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(PlaylistManager.FILENAME, filename);
			intent.putExtra(PlaylistManager.PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
        }
	}
	
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.STATUS, status.name());
		intent.putExtra(PlaylistManager.FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PlaylistManager.BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the source as the current one before listeners are
			// told.
			setCurrentPlaylist(playlist);
			intent.putExtra(PlaylistManager.PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
        }
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent(); 
		intent.setAction(PlaylistManager.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.FILENAME, filename);
		broadcaster.sendBroadcast(intent); 
	}
	
	/**
	 * The name or the id may be null, and its extra is then left out. STATUS tells receivers which
	 * task failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(); 
		intent.setAction(PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PlaylistManager.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PlaylistManager.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent); 
	}
}
