/*
 * Holds, in one volatile static, the playlist that PlaylistManager handed over last, loaded or
 * expanded. Any thread reading it sees the latest one.
 */
package com.syravik.exbattalionsong.exbattalion;

/**
 * Stand-in for the app's audio player, which is not part of this code: only the two hooks that
 * the playlist manager calls. It keeps the playlist it was handed last as the one to play.
 */
public class AudioService {
	private static volatile Playlist playlist;
	
	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}
	
	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
}
