/*
 * Reads a whole app-private file into a string and writes a string over one, both as UTF-8. read
 * copies the stream in 8 KB chunks until the end of the stream. write opens the file in private
 * mode without appending, so any earlier contents are replaced.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the app-private files (getFileStreamPath) that cache maps and playlists are
 * kept in, as UTF-8 text.
 */
final class PrivateFiles {
	/**
	 * Throws FileNotFoundException when there is no file of that name.
	 */
	static String read(Context context, String fileName) throws IOException {
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// Decoding only after every byte is collected keeps a multi-byte character intact even
			// when it is split across two chunks.
			return bytes.toString("UTF-8");
		}
	}
	
	static void write(Context context, String fileName, String text) throws IOException {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
