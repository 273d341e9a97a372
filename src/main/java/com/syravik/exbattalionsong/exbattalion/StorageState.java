/*
 * Reports whether external storage is mounted for reading and writing.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.os.Environment;

final class StorageState {
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
