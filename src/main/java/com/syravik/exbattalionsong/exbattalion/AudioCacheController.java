/*
 * Answers, for a key, whether it is cached and where its cached file lives.
 */
package com.syravik.exbattalionsong.exbattalion;

public interface AudioCacheController {
	boolean hasItem(String key);
	
	String getCachePath(String key);
}
