/*
 * A mutable record with package-level fields: an empty path, size 0, READY and not downloaded
 * until set. AudioCacheMap guards access to it.
 */
package com.syravik.exbattalionsong.exbattalion;

/**
 * One entry of an AudioCacheMap: where the file stands, its size, its status and whether it has
 * been downloaded.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	
	String path = "";
	int size;
	Status status = Status.READY;
	boolean downloaded;
	
	public static CacheItem empty() {
		return new CacheItem();
	}
}
