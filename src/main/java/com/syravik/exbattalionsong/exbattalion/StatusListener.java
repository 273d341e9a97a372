/*
 * Callback that receives a cache item's key and its new status.
 */
package com.syravik.exbattalionsong.exbattalion;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
