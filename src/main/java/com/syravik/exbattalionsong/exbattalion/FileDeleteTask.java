/*
 * Runs file deletions on an AsyncTask background thread and reports one combined result on the
 * main thread.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback gets true when every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= rather than && so that every path is still tried after a failure. A path that
			// does not exist counts as a failure, and no paths at all gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}
	
	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteFinished(deleted);
	}
}
