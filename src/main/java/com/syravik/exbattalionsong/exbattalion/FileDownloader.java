/*
 * Serves download requests one at a time on the IntentService thread and reports each stage by
 * local broadcast. The body is written to the partial path and renamed to TO_PATH only after the
 * whole stream is written, so this code never leaves a half file at TO_PATH. Any failure deletes
 * the partial file. Every broadcast repeats FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so
 * receivers can match it to a request and a cache map.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, through the partial path
 * of AudioCacheMap. Broadcasts DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED with all the
 * request's extras, or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.syravik.exbattalionsong.exbattalion.extra.";
	private static final String BROADCAST = "com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.";
	
	private LocalBroadcastManager broadcaster;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Every broadcast carries the three request extras, and callers add the ones for their stage.
	 */
	private Intent broadcast(String action, Intent request) {
		return new Intent()
			.setAction(BROADCAST + action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
			.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
			.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
	}
	
	@Override
	protected void onHandleIntent(Intent request) {
		final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		// Built by the same rule that AudioCacheMap uses, so the cache and this service agree on
		// where partial bytes stand.
		final File partial = new File(AudioCacheMap.toPartialPath(toPath));
		broadcaster.sendBroadcast(broadcast("DOWNLOADING", request));
		HttpURLConnection connection = null;
		try {
			// A malformed FROM_URI throws MalformedURLException, an IOException, so it also ends
			// in the ERROR broadcast.
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			// Only codes of 400 and above are rejected here.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// getContentLength gives -1 when the server sends no length, and receivers then get
			// TOTAL_BYTES -1.
			final long totalBytes = connection.getContentLength();
			long bytes = 0;
			// The result is ignored. If the directory cannot be made, opening the stream below
			// throws, and that is caught as an IOException.
			partial.getParentFile().mkdirs();
			// try-with-resources closes both streams before the rename, so every byte is in the
			// partial file first.
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// One PROGRESS broadcast per read of up to 16384 bytes, so a 1048576-byte body
					// sends at least 64.
					broadcaster.sendBroadcast(broadcast("PROGRESS", request)
						.putExtra(EXTRA + "PROGRESS_BYTES", bytes)
						.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
				}
			}
			final File target = new File(toPath);
			// renameTo returns false instead of throwing, so the failure becomes an IOException to
			// reach the cleanup below.
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to move " + partial + " to " + target);
			}
			// putExtras adds every extra of the request, including any the caller set, on top of
			// the three repeated ones.
			broadcaster.sendBroadcast(broadcast("DOWNLOADED", request).putExtras(request));
		} catch (IOException e) {
			// Runs for every failure, the rename included. If there is no partial file, delete
			// just returns false.
			partial.delete();
			broadcaster.sendBroadcast(broadcast("ERROR", request)
				.putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			// The connection is released on success and on failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
