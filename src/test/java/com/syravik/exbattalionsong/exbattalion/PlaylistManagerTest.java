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
	private static final Class<Audioplayer_1599965483_90c4592782_PlaylistManager> MANAGER =
		Audioplayer_1599965483_90c4592782_PlaylistManager.class;
	
	private final AppHost host = new AppHost();
	
	private Intent broadcast(String action) throws InterruptedException {
		host.runUntilIdle();
		return host.broadcast(action);
	}
	
	private String status(String action) throws InterruptedException {
		return broadcast(action).getStringExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.STATUS);
	}
	
	private Intent action(String action, String fileName) {
		return new Intent(action, null, host.app, MANAGER)
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.FILENAME, fileName);
	}
	
	private void save(String id, String fileName) throws InterruptedException {
		Audioplayer_1599965483_90c4592782_PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander(id, "Title").build());
		host.start(action(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_SAVE, fileName));
		host.runUntilIdle();
		Audioplayer_1599965483_90c4592782_PlaylistManager.setCurrentPlaylist(null);
	}
	
	@Test
	public void savedPlaylistLoads() throws Exception {
		save("saved", "saved.json");
		assertEquals("saved.json", broadcast(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_SAVED)
			.getStringExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.FILENAME));
		host.start(Audioplayer_1599965483_90c4592782_PlaylistManager.createLoadIntent(host.app, "saved.json"));
		assertEquals("saved", broadcast(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_LOADED)
			.getStringExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.PLAYLIST_ID));
		assertEquals("saved", Audioplayer_1599965483_90c4592782_PlaylistManager.getCurrentPlaylist().id);
		assertSame(Audioplayer_1599965483_90c4592782_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
	}
	
	@Test
	public void saveWithoutFileNameIsAnError() throws Exception {
		save("unsaved", null);
		assertEquals("ERROR_SAVING", status(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_ERROR));
	}
	
	@Test
	public void staleMissingAndForeignFilesAreNotLoaded() throws Exception {
		save("old", "old.json");
		Thread.sleep(20);
		host.start(action(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_LOAD, "old.json")
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.EXTRA_MAX_AGE, 1L));
		assertEquals("STALE", status(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_NOT_LOADED));
		
		host.broadcasts.clear();
		host.start(action(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_LOAD, "missing.json"));
		assertEquals("NOT_FOUND", status(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_NOT_LOADED));
		
		host.broadcasts.clear();
		Files.write(host.app.getFileStreamPath("foreign.json").toPath(), "[]".getBytes());
		host.start(action(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_LOAD, "foreign.json"));
		assertEquals("ERROR_LOADING", status(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_NOT_LOADED));
		assertFalse(Audioplayer_1599965483_90c4592782_PlaylistManager.isLoading(host.app));
		assertNull(Audioplayer_1599965483_90c4592782_PlaylistManager.getCurrentPlaylist());
	}
	
	@Test
	public void expandedPlaylistIsSavedWithTheShippedTracks() throws Exception {
		Audioplayer_1599965483_90c4592782_PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander("source", "Title").build());
		host.start(action(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_EXPAND, "expanded.json")
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.FILES_RES_ID, R.array.playlist_track_files)
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.TITLES_RES_ID, R.array.playlist_track_titles)
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(Audioplayer_1599965483_90c4592782_PlaylistManager.SAVE_AFTER_EXPANDING, true));
		host.runUntilIdle();
		assertEquals(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_EXPANDED, host.broadcasts.get(0).getAction());
		assertEquals(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_SAVED, host.broadcasts.get(1).getAction());
		assertEquals(2, AudioService.getPlaylist().tracks.size());
		
		Audioplayer_1599965483_90c4592782_PlaylistManager.setCurrentPlaylist(null);
		host.start(Audioplayer_1599965483_90c4592782_PlaylistManager.createLoadIntent(host.app, "expanded.json"));
		host.runUntilIdle();
		Playlist loaded = Audioplayer_1599965483_90c4592782_PlaylistManager.getCurrentPlaylist();
		assertEquals("source", loaded.id);
		assertEquals(2, loaded.tracks.size());
		assertEquals("track_2.mp3", loaded.tracks.get(1).file);
	}
	
	@Test
	public void cancelStopsTheLoadItMeets() throws Exception {
		save("cancelled", "cancelled.json");
		host.start(new Intent(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_CANCEL, null, host.app, MANAGER));
		host.start(Audioplayer_1599965483_90c4592782_PlaylistManager.createLoadIntent(host.app, "cancelled.json"));
		assertEquals("CANCELLED_LOADING", status(Audioplayer_1599965483_90c4592782_PlaylistManager.BROADCAST_ERROR));
		assertNull(Audioplayer_1599965483_90c4592782_PlaylistManager.getCurrentPlaylist());
	}
	
	@Test
	public void queriesReadTheStoredStatus() throws Exception {
		host.start(action(Audioplayer_1599965483_90c4592782_PlaylistManager.ACTION_LOAD, "none.json"));
		host.runUntilIdle();
		assertFalse(Audioplayer_1599965483_90c4592782_PlaylistManager.isLoading(host.app));
		String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"SAVING", "false", "false", "true"}};
		for (String[] expected : cases) {
			host.app.getSharedPreferences(AppHost.PACKAGE + ".Audioplayer_1599965483_90c4592782.PlaylistManager",
					Context.MODE_PRIVATE).edit().putString("STATUS", expected[0]).commit();
			assertEquals(Boolean.parseBoolean(expected[1]), Audioplayer_1599965483_90c4592782_PlaylistManager.isLoading(host.app));
			assertEquals(Boolean.parseBoolean(expected[2]), Audioplayer_1599965483_90c4592782_PlaylistManager.isExpanding(host.app));
			assertEquals(Boolean.parseBoolean(expected[3]), Audioplayer_1599965483_90c4592782_PlaylistManager.isSaving(host.app));
		}
	}
}
