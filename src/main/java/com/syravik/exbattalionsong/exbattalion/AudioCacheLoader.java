/*
 * Loads a saved audio cache map on the worker thread of an IntentService, one request at a time.
 * It announces the outcome by local broadcast. A map is registered with AudioCacheService only
 * after the whole read succeeds, so a missing or unreadable file leaves nothing registered under
 * that name.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache map, registers it with AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed back as given.
 */
public class AudioCacheLoader extends IntentService {
	private static final String FILENAME = "com.syravik.exbattalionsong.exbattalion.extra.FILENAME";
	private static final String MERGE_AND_DELETE = "com.syravik.exbattalionsong.exbattalion.extra.MERGE_AND_DELETE";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(FILENAME);
		String result;
		try {
			// A new map for each request, with no delete listener. If the file holds more records
			// than the default size, the oldest are evicted during the read, and their downloaded
			// files are deleted without any report.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cacheMap.read(this, fileName);
			AudioCacheService.putCacheMap(fileName, cacheMap);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends in the result string, so receivers filter on the LOADED, FILE_NOT_FOUND
		// or ERROR suffix. The file name tells them which map the result is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
			.setAction("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(FILENAME, fileName)
			.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false))
		);
	}
}
