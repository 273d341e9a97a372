/*
 * Records a finished download in the cache map for a file name, on a foreground IntentService
 * thread. It prefers the map that AudioCacheService holds for that name and otherwise builds one
 * from the file, where a missing file gives an empty map. It then sets the path, the downloaded
 * flag and the status, and writes the file back. The SAVED broadcast carries the key, path and
 * autoplay extras forward so a receiver can start playback, while ERROR carries only the key.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME, a file that is no longer
 * the current one: the map held in memory, else the one in its file. Writes that file, then
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.syravik.exbattalionsong.exbattalion.extra.";
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this, 2);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		final Intent broadcast = new Intent()
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "KEY", key);
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				// A map read here is not registered with AudioCacheService, so the write below is
				// the only place the change survives.
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try {
					cacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					// a file not written yet starts empty
				}
			}
			// The path goes in before the downloaded flag, under the same lock, so a thread that
			// sees isCached true also sees the new path.
			cacheMap.setPath(key, path);
			cacheMap.setDownloaded(key, true);
			// setStatus also notifies the map's status listener, if one is set.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.write(this, fileName);
			// The cast selects the Parcelable overload of putExtra for the generic result of
			// getParcelableExtra.
			broadcast.setAction("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.SAVED")
				.putExtra(EXTRA + "PATH", path)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
			broadcast.setAction("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
