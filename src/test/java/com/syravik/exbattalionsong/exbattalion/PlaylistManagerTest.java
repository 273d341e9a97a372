/*
 * Drives PlaylistManager through AppHost by starting it with save, load, expand and cancel
 * intents, and reads the status extras of the local broadcasts it sends. The current playlist is
 * static state: save sets it before saving and clears it afterwards. broadcast runs the host until
 * idle before looking, so every lookup sees the work of the intents started before it.
 */
package com.syravik.exbattalionsong.exbattalion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final Class<PlaylistManager> MANAGER =
		PlaylistManager.class;
	
	private final AppHost host = new AppHost();
	
	private Intent broadcast(String action) throws InterruptedException {
		host.runUntilIdle();
		return host.broadcast(action);
	}
	
	private String status(String action) throws InterruptedException {
		return broadcast(action).getStringExtra(PlaylistManager.STATUS);
	}
	
	private Intent action(String action, String fileName) {
		// Intents are aimed at PlaylistManager by class and carry the file name in the FILENAME
		// extra; a null name is passed through as null.
		return new Intent(action, null, host.app, MANAGER)
			.putExtra(PlaylistManager.FILENAME, fileName);
	}
	
	private void save(String id, String fileName) throws InterruptedException {
		// The playlist set here is what gets saved; clearing it afterwards means a later load is
		// the only way it can come back.
		PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander(id, "Title").build());
		host.start(action(PlaylistManager.ACTION_SAVE, fileName));
		host.runUntilIdle();
		PlaylistManager.setCurrentPlaylist(null);
	}
	
	@Test
	public void savedPlaylistLoads() throws Exception {
		save("saved", "saved.json");
		assertEquals("saved.json", broadcast(PlaylistManager.BROADCAST_SAVED)
			.getStringExtra(PlaylistManager.FILENAME));
		host.start(PlaylistManager.createLoadIntent(host.app, "saved.json"));
		assertEquals("saved", broadcast(PlaylistManager.BROADCAST_LOADED)
			.getStringExtra(PlaylistManager.PLAYLIST_ID));
		assertEquals("saved", PlaylistManager.getCurrentPlaylist().id);
		// Loading also hands the same Playlist object to AudioService.
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
	}
	
	@Test
	public void saveWithoutFileNameIsAnError() throws Exception {
		// With a null FILENAME, the save must end in BROADCAST_ERROR with status ERROR_SAVING.
		save("unsaved", null);
		assertEquals("ERROR_SAVING", status(PlaylistManager.BROADCAST_ERROR));
	}
	
	@Test
	public void staleMissingAndForeignFilesAreNotLoaded() throws Exception {
		save("old", "old.json");
		// The sleep makes the saved file older than EXTRA_MAX_AGE of 1, so the load is refused as
		// STALE.
		Thread.sleep(20);
		host.start(action(PlaylistManager.ACTION_LOAD, "old.json")
			.putExtra(PlaylistManager.EXTRA_MAX_AGE, 1L));
		assertEquals("STALE", status(PlaylistManager.BROADCAST_NOT_LOADED));
		
		// Clearing before each case keeps status from finding the previous case's NOT_LOADED
		// broadcast.
		host.broadcasts.clear();
		host.start(action(PlaylistManager.ACTION_LOAD, "missing.json"));
		assertEquals("NOT_FOUND", status(PlaylistManager.BROADCAST_NOT_LOADED));
		
		host.broadcasts.clear();
		// A JSON array is not a saved playlist, so this load ends in ERROR_LOADING and leaves
		// neither a loading status nor a current playlist.
		Files.write(host.app.getFileStreamPath("foreign.json").toPath(), "[]".getBytes());
		host.start(action(PlaylistManager.ACTION_LOAD, "foreign.json"));
		assertEquals("ERROR_LOADING", status(PlaylistManager.BROADCAST_NOT_LOADED));
		assertFalse(PlaylistManager.isLoading(host.app));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}
	
	@Test
	public void expandedPlaylistIsSavedWithTheShippedTracks() throws Exception {
		PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander("source", "Title").build());
		// The four resource arrays give the shipped tracks. With SAVE_AFTER_EXPANDING, EXPANDED
		// must come before SAVED, and the expanded playlist with 2 tracks reaches AudioService.
		host.start(action(PlaylistManager.ACTION_EXPAND, "expanded.json")
			.putExtra(PlaylistManager.FILES_RES_ID, R.array.playlist_track_files)
			.putExtra(PlaylistManager.TITLES_RES_ID, R.array.playlist_track_titles)
			.putExtra(PlaylistManager.DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
			.putExtra(PlaylistManager.TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(PlaylistManager.SAVE_AFTER_EXPANDING, true));
		host.runUntilIdle();
		assertEquals(PlaylistManager.BROADCAST_EXPANDED, host.broadcasts.get(0).getAction());
		assertEquals(PlaylistManager.BROADCAST_SAVED, host.broadcasts.get(1).getAction());
		assertEquals(2, AudioService.getPlaylist().tracks.size());
		
		// The playlist is cleared and read back from expanded.json, so the source id and the
		// tracks must have been written to the file.
		PlaylistManager.setCurrentPlaylist(null);
		host.start(PlaylistManager.createLoadIntent(host.app, "expanded.json"));
		host.runUntilIdle();
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("source", loaded.id);
		assertEquals(2, loaded.tracks.size());
		assertEquals("track_2.mp3", loaded.tracks.get(1).file);
	}
	
	@Test
	public void cancelStopsTheLoadItMeets() throws Exception {
		save("cancelled", "cancelled.json");
		// CANCEL is started before the load; the load that follows stops with CANCELLED_LOADING
		// and leaves no current playlist.
		host.start(new Intent(PlaylistManager.ACTION_CANCEL, null, host.app, MANAGER));
		host.start(PlaylistManager.createLoadIntent(host.app, "cancelled.json"));
		assertEquals("CANCELLED_LOADING", status(PlaylistManager.BROADCAST_ERROR));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}
	
	@Test
	public void queriesReadTheStoredStatus() throws Exception {
		// A load of a missing file first leaves the stored status as not loading.
		host.start(action(PlaylistManager.ACTION_LOAD, "none.json"));
		host.runUntilIdle();
		assertFalse(PlaylistManager.isLoading(host.app));
		// Each row holds a stored STATUS followed by the expected isLoading, isExpanding and
		// isSaving: EXPANDING counts as all three, and SAVING counts only as saving.
		String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"SAVING", "false", "false", "true"}};
		for (String[] expected : cases) {
			// The status is written straight into the preferences file that the queries read, and
			// commit stores it before they run.
			host.app.getSharedPreferences(AppHost.PACKAGE + ".Audioplayer_1599965483_90c4592782.PlaylistManager",
					Context.MODE_PRIVATE).edit().putString("STATUS", expected[0]).commit();
			assertEquals(Boolean.parseBoolean(expected[1]), PlaylistManager.isLoading(host.app));
			assertEquals(Boolean.parseBoolean(expected[2]), PlaylistManager.isExpanding(host.app));
			assertEquals(Boolean.parseBoolean(expected[3]), PlaylistManager.isSaving(host.app));
		}
	}
}
