/*
 * Tests the audio cache service under AppHost, with a local HTTP server answering downloads with a
 * song, an HTML page or a 404. Each test either starts the service with action intents or calls
 * the bound service directly. It then runs the host until idle and checks the recorded broadcasts,
 * the files on disk and the cache maps. setUp starts the server on a free port and binds a started
 * service, so every test begins with the service running and idle.
 */
package com.syravik.exbattalionsong.exbattalion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.syravik.exbattalionsong.exbattalion.";
	/**
	 * Served for /song.mp3 and compared byte for byte with the downloaded file.
	 */
	private static final byte[] SONG = "ID3 bytes of a song".getBytes();
	
	/**
	 * Created with the test instance, before setUp runs, so the shared statics are reset and
	 * broadcasts are recorded from the start.
	 */
	private final AppHost host = new AppHost();
	private HttpServer server;
	private String song;
	private AudioCacheService service;
	
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which uri reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Only /song.mp3 gets audio bytes typed audio/mpeg. /missing.mp3 gets status 404, and
			// any other path, such as /page.mp3, gets an HTML page with status 200, which
			// httpErrorAndUnacceptableTypeGiveError expects to be refused.
			final byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		song = uri("song.mp3");
		// The service is started with START and run until idle before binding, so its startup work
		// is done when a test begins.
		service = bind(action("START"));
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
	
	private Intent action(String name) {
		// The action is built as P + "AudioCache.action." + name; for example, action("DELETE")
		// gives the DELETE action, aimed explicitly at AudioCacheService.
		return new Intent(P + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
	}
	
	private void run(Intent intent) throws InterruptedException {
		host.start(intent);
		host.runUntilIdle();
	}
	
	@SuppressWarnings("unchecked")
	private AudioCacheService bind(Intent intent) throws InterruptedException {
		AudioCacheService started = host.start(intent);
		host.runUntilIdle();
		// onBind is called directly rather than through bindService, so the returned service is
		// the instance that AppHost created.
		return ((ServiceBinder<AudioCacheService>) started.onBind(intent)).getService();
	}
	
	private Intent broadcast(String name) {
		return host.broadcast(P + "AudioCache.broadcast." + name);
	}
	
	private String downloadSong() throws InterruptedException {
		service.requestDownload(song);
		host.runUntilIdle();
		// The path is read after the download has finished, so it names the file that now holds
		// SONG.
		return service.getCachePath(song);
	}
	
	private AudioCacheMap readMap(String fileName) throws Exception {
		// A map of the default size, read straight from the private file, shows what the service
		// saved without going through the service.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		map.read(host.app, fileName);
		return map;
	}
	
	@Test
	public void startMakesTheNotificationChannel() {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
	}
	
	@Test
	public void downloadIsCachedSavedAndAutoplayed() throws Exception {
		// download.map is selected first so that the finished download is written into it, which
		// readMap checks below.
		service.selectCache("download.map", false);
		host.runUntilIdle();
		// The autoplay PendingIntent's broadcast is the first one the shadow app records, which
		// the later assertion relies on.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		run(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", song)
			.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		
		assertNotNull(broadcast("DOWNLOADING"));
		String path = broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(song));
		assertTrue(readMap("download.map").isCached(song));
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Once the download has finished, the download notification is gone.
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
		
		// A second request for the same URI is answered from the cache with the same path and
		// posts no notification.
		run(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", song));
		assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
	}
	
	@Test
	public void httpErrorAndUnacceptableTypeGiveError() throws Exception {
		// missing.mp3 fails on its 404 status and page.mp3 on its text/html type; each must leave
		// the item in ERROR and no file on disk.
		for (String name : new String[] {"missing.mp3", "page.mp3"}) {
			// Clearing broadcasts each round keeps the second name's checks from seeing the first
			// name's ERROR.
			host.broadcasts.clear();
			service.requestDownload(uri(name));
			host.runUntilIdle();
			assertNotNull(name, broadcast("ERROR"));
			assertNull(name, broadcast("DOWNLOADED"));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri(name)).status);
			assertFalse(new File(service.getCachePath(uri(name))).exists());
		}
	}
	
	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String path = downloadSong();
		run(action("DELETE").putExtra(P + "extra.FROM_URI", song));
		assertEquals(path, broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(song));
		// Deleting a URI that was never cached returns false.
		assertFalse(service.deleteCacheFile(uri("never.mp3")));
	}
	
	@Test
	public void savedMapLoadsInAFreshService() throws Exception {
		// The 42 set here is read back as the item's size after every load.
		service.setItemStatusAt("item", 42, CacheItem.Status.READY);
		run(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.map"));
		assertEquals("saved.map", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
		for (int load = 0; load < 2; load++) { // saved.map is not the current file
			// Clearing the static map entry forces LOAD_CACHE to read the file again; the second
			// round shows that a repeated load behaves the same.
			AudioCacheService.putCacheMap("saved.map", null);
			run(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.map"));
			assertEquals(42, AudioCacheService.getCacheMap("saved.map").get("item").size);
		}
		
		AudioCacheService.putCacheMap("saved.map", null);
		// Stopping through the app lets AppHost destroy the service, so the next START builds a
		// new instance, as the assertFalse below checks.
		host.app.stopService(new Intent(host.app, AudioCacheService.class));
		host.runUntilIdle();
		AudioCacheService fresh = bind(action("START"));
		assertFalse(fresh == service);
		// The fresh service has no map in memory for saved.map, so selecting it reads the file and
		// broadcasts LOADED.
		fresh.selectCache("saved.map", true);
		host.runUntilIdle();
		assertEquals("saved.map", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(42, fresh.getCacheItem("item").size);
	}
	
	@Test
	public void unreadableCacheFileGivesError() throws Exception {
		// Text that is not a map, written straight into the private file, must give ERROR and no
		// LOADED.
		Files.write(host.app.getFileStreamPath("bad.map").toPath(), "not a map".getBytes());
		service.selectCache("bad.map", false);
		host.runUntilIdle();
		assertNotNull(broadcast("ERROR"));
		assertNull(broadcast("LOADED"));
	}
	
	@Test
	public void oldCacheFileIsMergedAndDeleted() throws Exception {
		// old item is saved to old.map, then current.map becomes current and gets new item, so the
		// two maps differ before the merge.
		service.setItemStatus("old item", CacheItem.Status.READY);
		run(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "old.map"));
		service.selectCache("current.map", false);
		service.setItemStatus("new item", CacheItem.Status.READY);
		host.runUntilIdle();
		host.broadcasts.clear();
		
		// AudioCacheLoader is started directly with MERGE_AND_DELETE. old.map's items must join
		// the current map alongside its own, old.map must be deleted, and the notfound flag for
		// old.map must be stored in the service's preferences.
		run(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(P + "extra.FILENAME", "old.map").putExtra(P + "extra.MERGE_AND_DELETE", true));
		assertEquals("old.map", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.hasItem("old item"));
		assertTrue(service.hasItem("new item"));
		assertFalse(host.app.getFileStreamPath("old.map").exists());
		assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
			.getBoolean("notfound_old.map", false));
	}
	
	@Test
	public void downloadForAFormerCacheFileIsWrittenIntoIt() throws Exception {
		service.selectCache("former.map", false);
		host.runUntilIdle();
		// The switch to later.map comes before the download finishes, so the finished item must go
		// to former.map, the map that was current at the request, and not to later.map.
		service.requestDownload(song);
		service.selectCache("later.map", false);
		host.runUntilIdle();
		assertEquals(song, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertTrue(readMap("former.map").isCached(song));
		assertFalse(service.hasItem(song));
	}
	
	@Test
	public void boundClientSetsItemsAndStatusChangesAreBroadcast() throws Exception {
		// These setters work through the bound service; the status change is broadcast with the
		// item key in extra.FILE and the status name in extra.STATUS.
		service.setItemStatus("item", CacheItem.Status.QUEUED);
		service.setItemSize("item", 7);
		service.setItemPinned("item", true);
		host.runUntilIdle();
		Intent change = broadcast("STATUS_CHANGE");
		assertEquals("item", change.getStringExtra(P + "extra.FILE"));
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		assertTrue(service.hasItem("item"));
		assertTrue(service.isCached("item"));
		assertEquals(7, service.getCacheItem("item").size);
		assertFalse(service.hasItem("other"));
	}
	
	@Test
	public void leastRecentlyUsedItemIsDroppedWithItsFile() throws Exception {
		String path = downloadSong();
		// Adding as many new items as the default size gives one entry more than the map holds.
		// The song, used least recently, is dropped, its file is deleted and a DELETED broadcast
		// carries its path, while item 0 stays.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			service.setItemStatus("item " + i, CacheItem.Status.READY);
		}
		host.runUntilIdle();
		assertEquals(path, broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasItem(song));
		assertTrue(service.hasItem("item 0"));
	}
}
