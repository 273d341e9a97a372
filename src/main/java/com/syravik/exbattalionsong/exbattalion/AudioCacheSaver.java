/*
 * Saves, from a foreground IntentService thread, the in-memory cache map registered for a file
 * name. The map comes from AudioCacheService's registry, not from the intent, so it must be
 * registered before the request is handled. Without it the result is ERROR and no file is touched.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app-private file
 * of that name, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String FILENAME = "com.syravik.exbattalionsong.exbattalion.extra.FILENAME";
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * Started with startForegroundService, a service has to call startForeground, as from
	 * Android 8. Each service gives its own id, so that none replaces another's notification.
	 */
	static void startInForeground(Service service, int id) {
		// On Android 8 and later a notification is shown only on an existing channel, so the
		// channel "audio_cache" must be created before this is called.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.build());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Id 1 here, while AudioCacheUpdater uses 2.
		startInForeground(this, 1);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(FILENAME);
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		// Starts as ERROR, so the case of no registered map needs no branch of its own.
		String result = "ERROR";
		if (cacheMap != null) {
			try {
				cacheMap.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
			.setAction("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(FILENAME, fileName)
		);
	}
}
