/*
 * Keeps one active AudioCacheMap in memory, routes audio downloads to the FileDownloader service,
 * and saves or loads cache maps through the AudioCacheSaver and AudioCacheLoader services. Those
 * helper services answer with local broadcasts. Four inner receivers, registered in onCreate,
 * catch them, update item status, the pending-download set and the active-download count, and
 * re-broadcast the events to the app. Cache maps pass between services through a static map keyed
 * by file name. When the active-download count drains to zero, the service saves if anything
 * changed since the last save and leaves the foreground.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Compared by hasUnsavedChanges. lastChangeTime is stamped on every item status change and
	 * after each load. lastSaveTime is stamped only when the saver reports SAVED for the file
	 * currently being saved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs that were queued or reported as downloading. It is null rather than empty when nothing
	 * is pending, which is why isPending and every removal site check for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the file whose save is in flight. startSave refuses a second save of the same name,
	 * and the saver receiver ignores replies for any other name.
	 */
	private String currentSaveFile;
	/**
	 * Name of the active cache file. It is stamped into each download request as
	 * AUDIO_CACHE_FILENAME so the receivers can tell whether a reply belongs to the active cache.
	 */
	String currentFile = "";
	/**
	 * Name of the file whose load is in flight. loadCache skips a repeat request for it, and the
	 * loader receiver only reports CANCELLED or errors for this name.
	 */
	private String currentLoadFile;
	/**
	 * Incremented once per queued download and decremented when a pending item finishes, is
	 * cancelled or fails. It is clamped at zero, and reaching zero triggers a save and
	 * stopForeground.
	 */
	private int activeDownloads;
	/**
	 * A load waiting for a save to finish. The saver receiver runs it after any result for the
	 * current save.
	 */
	private String queuedLoad = "";
	/**
	 * Static, so it is shared by every instance of the service. It is created lazily on the first
	 * put. startSave places a map here before starting the saver with only the file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an error broadcast carrying
	 * the failing path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so deleteListener must stay declared above this
	 * line or the map would get a null listener. The status listener is not set here; onCreate
	 * attaches it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	
	//forwards item status changes as a broadcast and to the external listener
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			// Stamping the change time is what makes hasUnsavedChanges true, so the next drain of
			// downloads or an ONLY_IF_CHANGED save request writes the map.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.STATUS_CHANGE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.syravik.exbattalionsong.exbattalion.extra.STATUS", status.name())
				.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILE", key)
			);
			if (AudioCacheService.this.externalListener != null)
				AudioCacheService.this.externalListener.onStatusChanged(key, status);
		}
	};
	
	/**
	 * Optional second receiver of status changes. It is checked for null before each call.
	 */
	private StatusListener externalListener;
	
	/**
	 * Size argument passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Each call counts one more active download. Using the same notification id as the progress
	 * updates means those updates replace this notification instead of adding new ones.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Null or empty names are ignored. A null cache removes the entry instead of storing null,
	 * which ConcurrentHashMap would reject.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(fileName, cache);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	//mark a file as not found in the service's preferences
	private static void markNotFound(Context context, String fileName) {
		// Writes key "notfound_" + fileName into the private preferences file "AudioCacheService";
		// for example "songs" becomes "notfound_songs". apply() writes to disk asynchronously.
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}
	
	/**
	 * Starting a save under a different name overwrites currentSaveFile, so the saver receiver
	 * will ignore replies for the earlier name. Repeat requests for the same name are dropped
	 * until the saver replies and clears currentSaveFile.
	 */
	private void startSave(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0) && (cache != null)
			&& (!fileName.equals(currentSaveFile))) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cache);
			saveIntent
				.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME", fileName)
			;
			currentSaveFile = fileName;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	
	/**
	 * Returns null for a null or empty name, or if nothing has been put yet.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
			return cacheMaps.get(fileName);
		}
		return null;
	}
	
	/**
	 * Saves the active map under currentFile. If currentFile is still empty, startSave ignores the
	 * request.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFile, cacheMap);
		}
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		localBroadcastManager.sendBroadcast(new Intent()
			.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.ALREADY_IN_CACHE")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI", fromUri)
			.putExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH", toPath)
		);
	}

	/**
	 * Example: a change at 1000 ms and a save at 900 ms gives true; after a SAVED reply at 1200 ms
	 * it gives false until the next status change.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Built once and reused, so text and progress set on it carry into later builds unless
	 * overwritten. The "audio_cache" channel it names is created in onCreate on Android O and
	 * later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	
	/**
	 * ArraySet keeps each URI once, so queueDownload and the DOWNLOADING broadcast can both add
	 * the same URI without duplicating it.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
			
	/**
	 * Handles loader replies. MERGE_AND_DELETE loads absorb another file into the active cache.
	 * Plain loads of currentFile make the loaded map active. Other results matter only when they
	 * match currentLoadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String fileName;
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					// In a merge-and-delete load, the loaded file's entries are merged into the
					// active map. The file is then deleted, marked not found, and dropped from the
					// static map.
					if (intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.MERGE_AND_DELETE", false)) {
						boolean loadComplete = false;
						// Skipped for the active file itself, which would otherwise be merged into
						// itself and then deleted.
						if (!fileName.equals(currentFile)) {
							//find the existing cache map in memory
							AudioCacheMap cacheMap = getCacheMap(fileName);
							// If the loader left no map under this name, nothing is merged or
							// broadcast.
							if (cacheMap != null) {
								// Maps taken from the static registry may have no listeners, so
								// both are reattached before the map becomes active.
								cacheMap.deleteListener = deleteListener;
								cacheMap.statusListener = statusCallback;
								// The identity check prevents merging a map into itself.
								if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
									//merge the current cache map into the loaded one
									cacheMap.merge(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								
								//push the merged map back into memory
								AudioCacheService.putCacheMap(currentFile, AudioCacheService.this.cacheMap);

								//delete the file now
								File deletedFile = getFileStreamPath(fileName);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. Deletion runs asynchronously and its result is
								// ignored.
								final String deletedPath = deletedFile.getAbsolutePath();
								if (deletedFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public final void onDeleteFinished(boolean success) {
											}
										})
									.execute(deletedPath);
								}
								
								//flag the name as not found in the prefs
								AudioCacheService.markNotFound(AudioCacheService.this, fileName);

								//now drop the loaded cache from memory...
								if (cacheMaps != null) {
									// The merged data now lives under currentFile, so the loaded
									// name's entry is removed.
									cacheMaps.remove(fileName);
								}

								//finally, broadcast the merge and delete
								loadComplete = true;
							}
						}
						// Reached only when a map was found and merged. lastChangeTime is bumped
						// so the merged result counts as unsaved.
						if (loadComplete) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFile)) {
						// merge=true folds the in-memory map into the loaded one. If no map exists
						// under this name, selectCache creates one and calls loadCache, which does
						// nothing here because currentLoadFile still equals fileName until the
						// line below clears it.
						selectCache(fileName, true);
						if (fileName.equals(queuedLoad)) {
							queuedLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						currentLoadFile = "";
					} else if (fileName.equals(currentLoadFile)) {
						// The load finished for a file that is no longer active, so only the
						// in-flight marker is cleared and no broadcast is sent.
						currentLoadFile = "";
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancel is reported to the app only if it matches the load in flight.
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				if ((fileName != null) && fileName.equals(currentLoadFile)) {
					broadcastCancelled(fileName);
					currentLoadFile = "";
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				// For merge loads a missing file is only recorded in preferences; no error is
				// broadcast and currentLoadFile is left unchanged. markNotFound ignores a null
				// name.
				if (intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.MERGE_AND_DELETE", false)) {
					//just flag it as not found
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else
				if ((fileName != null) && fileName.equals(currentLoadFile)) {
					broadcastError();
					currentLoadFile = "";
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				// Errors from merge loads are not reported.
				if (!intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(currentLoadFile)) {
						broadcastError();
						currentLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Any result for the current save clears currentSaveFile and starts a waiting load, but only
	 * SAVED stamps lastSaveTime. Replies for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName;
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(currentSaveFile))) {
					// The time is taken when the reply arrives, so a change made during the save
					// that is stamped before this reply counts as saved.
					lastSaveTime = System.currentTimeMillis();
					
					//broadcast it back to the application
					localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME", fileName)
					);
					
					//update the current state
					currentSaveFile = "";
					
					//if there is a queued load, do it
					if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
						// loadCache clears queuedLoad itself when the names match. The explicit
						// clear below also covers the case where loadCache skipped it because it
						// equals currentLoadFile.
						loadCache(queuedLoad);
						queuedLoad = "";
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(currentSaveFile))) {
					//broadcast it back to the application
					broadcastCancelled(fileName);

					//update the current state
					currentSaveFile = "";
					
					//if there is a queued load, do it
					if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
						loadCache(queuedLoad);
						queuedLoad = "";
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(currentSaveFile))) {
					//broadcast it back to the application
					broadcastError();

					//update the current state
					currentSaveFile = "";
					
					//if there is a queued load, do it
					if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
						loadCache(queuedLoad);
						queuedLoad = "";
					}
				}
			}
		}
	}

	
	/**
	 * Handles FileDownloader replies. currentCache is true when the reply's cache file is the
	 * active one. Replies for other cache files are still applied when the active map contains the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = ((fileName != null) && fileName.equals(AudioCacheService.this.currentFile));
			// An action can equal only one of these strings, so the plain if that follows behaves
			// like the rest of the else-if chain.
			if ("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI");
				if ( (fromUri != null) && fromUri.length() > 0
					&& (currentCache || cacheMap.contains(fromUri))
					) {
					final String toPath = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH");
					// setStatus goes through statusCallback, which stamps lastChangeTime and
					// broadcasts STATUS_CHANGE. The URI is then added to the pending set without
					// changing activeDownloads, which queueDownload already counted.
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					//register the download as pending
					addPendingDownload(fromUri);

					//broadcast out the event
					localBroadcastManager.sendBroadcast(new Intent()
							.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.DOWNLOADING")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI", fromUri)
							.putExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH", toPath)
					);
				}
			} 
			// Updates the active map, fires autoplay, releases the pending slot, and for replies
			// from another cache file also starts AudioCacheUpdater for that file.
			if ("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI");
				if ((fromUri != null) && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH");

						//update the cache map
						cacheMap.setDownloaded(fromUri, true);
						// The downloaded flag is set before the status, so listeners reacting to
						// DOWNLOADED see the flag already set.
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						//check for autoplay...
						if (intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY", false)) {
							// The autoplay PendingIntent is sent once. CanceledException means its
							// target is gone, and it is ignored.
							final PendingIntent pendingIntent = intent.getParcelableExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						//remove from pending and broadcasts...
						boolean wasPending = currentCache || isPending(fromUri);
						// wasPending is computed before removal, and a reply for the active cache
						// counts as pending even if the URI is not in the set. Example: one queued
						// URI gives count 1 and set {U}; DOWNLOADED removes U, sets the set to
						// null and brings the count to 0, which saves and removes the
						// notification.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					//schedule the caches to be updated
					if (!currentCache) {
						// Replies tagged with another cache file are handed to AudioCacheUpdater
						// so that file records the download. This happens only when file name, URI
						// and path are all non-empty.
						final String toPath = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH");
						if ( ( (fileName != null) && (!fileName.isEmpty()) )
							&& ( (fromUri != null) && (!fromUri.isEmpty()) )
							&& ( (toPath != null) && (!toPath.isEmpty()) )
						   ) {
							final Intent updateIntent = new Intent(
									"com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class)
									;
							if (intent != null) {
								// Copies every original extra, including AUTOPLAY and
								// AUTOPLAY_INTENT, before the three extras below overwrite their
								// keys.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.syravik.exbattalionsong.exbattalion.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.syravik.exbattalionsong.exbattalion.extra.KEY", fromUri);
							updateIntent.putExtra("com.syravik.exbattalionsong.exbattalion.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI");
				if ((fromUri != null) && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						// Missing byte counts default to 0. Both are cast to int for setProgress.
						long bytesLoaded = intent.getLongExtra("com.syravik.exbattalionsong.exbattalion.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.syravik.exbattalionsong.exbattalion.extra.TOTAL_BYTES", 0);

						//update notification with the file name of the target path
						String toPath = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH");
						// Shows only the file name of the target path. Example: "/a/b/song.mp3"
						// gives "song.mp3", "C:\x\t.ogg" gives "t.ogg", and a path with no
						// separator is shown whole.
						String status = "";
						if (toPath != null) {
							int slashIndex = toPath.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = toPath.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								status = toPath.substring(slashIndex + 1);
							} else {
								status = toPath;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(status)
								.setProgress((int)totalBytes, (int)bytesLoaded, false).build();
						// Reusing the foreground notification's id updates that notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancel sets status CANCELLED, and for pending items releases the slot. The app
				// learns of it only through the STATUS_CHANGE broadcast.
				final String fromUri = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI");
				if ((fromUri != null) && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						//update the cache map
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						//clean up pending...
						boolean wasPending = currentCache || isPending(fromUri);
						// Same release as for DOWNLOADED: at zero active downloads the map is
						// saved if changed and the service leaves the foreground.
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI");
				if ((fromUri != null) && fromUri.length() > 0) {
					if (currentCache || cacheMap.contains(fromUri)) {
						//update the cache map
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						//broadcast it out and clean up pending...
						String errorMessage = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.ERROR_MESSAGE");
						// A non-empty message is sent in the FILE extra; otherwise broadcastError
						// sends an empty FILE.
						if ((errorMessage != null) && errorMessage.length() > 0) {
							localBroadcastManager.sendBroadcast(new Intent()
									.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.ERROR")
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILE", errorMessage)
							);
						} else {
							broadcastError();
						}
						boolean wasPending = currentCache || isPending(fromUri);
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Handles AudioCacheUpdater replies. SAVED fires autoplay and broadcasts DOWNLOADED whether or
	 * not the key is pending. Pending keys also release their slot, and cancel or error replies
	 * only release the slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String key;
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					final String path = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.PATH");
					if (intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY", false)) {
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Releases the slot in the same way as the downloader receiver, so the last
					// one saves and stops the foreground notification.
					if (isPending(key)) {
						//remove from pending and broadcasts...
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded (key, path);
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	

	/**
	 * Saves the active map under the given name, which may differ from currentFile.
	 */
	final void saveCache(String fileName) {
		startSave(fileName, cacheMap);
	}
	
	/**
	 * This setter and the ones below do nothing when there is no map, which is the state after
	 * onDestroy.
	 */
	public final void setItemSize(String key, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(key, size);
		}
	}

	/**
	 * Sets size and status in one call on the map.
	 */
	public final void setItemStatusAt(String key, int size, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setSizeAndStatus(key, size, status);
		}
	}
	
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	
	/**
	 * Tells the app that the item for key is available at toPath.
	 */
	final void broadcastDownloaded (String key, String toPath) {
		localBroadcastManager.sendBroadcast(new Intent()
				.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI", key)
				.putExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH", toPath)
		);
	}
	
	/**
	 * Makes fileName the active cache. merge matters only when a map for it is already in memory;
	 * otherwise a fresh empty map replaces the current one and the loader is started.
	 */
	final void selectCache (String fileName, boolean merge) {
		// find the cache in the maps, or create a new one...
		AudioCacheMap cache = getCacheMap(fileName);
		// No map in memory for this name: the fresh map is registered under it before loadCache,
		// so the map exists under that name while the load is in flight.
		if (cache == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusCallback;
			putCacheMap(fileName, cacheMap);
			loadCache(fileName);
		} else {
			// A reused map gets this service's listeners; the identity check keeps a map from
			// merging into itself.
			cache.deleteListener = deleteListener;
			cache.statusListener = statusCallback;
			//if we had one previous in the map, merge them now
			if (merge && (cacheMap != null) && (cache != cacheMap)) {
				//merge the current cache map into the previous one
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		// currentFile changes last. loadCache does not read it, so the order here does not affect
		// the load request.
		currentFile = fileName;
	}
	
	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download job was started. Returns false when there is no map, the URI is empty, or storage
	 * is unavailable.
	 */
	public final boolean queueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked before the null check because isPending already handles null.
		if (isPending(fromUri)) return true;
		if ( (cacheMap != null)
			&& (fromUri != null) && (fromUri.length() > 0)
			) {
			//if it's already cached, don't worry about it
			if (!overwrite && cacheMap.isCached(fromUri)) {
				// A cached entry whose file has vanished falls through and is downloaded again.
				String downloadPath = cacheMap.getPath(fromUri);
				File downloadFile = new File(downloadPath);
				if (downloadFile.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, downloadPath);
					return true;
				}
			}
			// The status is set to QUEUED first, so the app hears STATUS_CHANGE before the
			// download starts.
			if (StorageState.isAvailable()) {
				//update the cache map for queued, and add download job
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				//make sure the directory is there
				File dir = new File(cacheMap.getDirectory());
				// mkdirs does nothing when the directory already exists, and its result is not
				// checked.
				dir.mkdirs();

				// The path is created and stored before the intent is built, so TO_PATH reads the
				// stored value back.
				String downloadPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, downloadPath);

				//update the downloader service
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				// AUDIO_CACHE_FILENAME records the active cache at request time, so replies route
				// correctly even if another cache becomes active later.
				downloaderIntent
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI", fromUri)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH", cacheMap.getPath(fromUri))
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.ACCEPT_HEADER", "audio/*")
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY", autoplay)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.AUDIO_CACHE_FILENAME", currentFile)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloaderIntent.putExtra("com.syravik.exbattalionsong.exbattalion.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.syravik.exbattalionsong.exbattalion.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Each successful queue adds one to activeDownloads and one entry to the pending
				// set; the matching reply undoes both.
				startService(downloaderIntent);
				//start forground, give it a notification
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getCacheDirectory() {
		return ((cacheMap != null) ? cacheMap.getDirectory() : "");
	}
	
	/**
	 * Skips a name already loading. Starting a load clears queuedLoad when it names the same file.
	 */
	final void loadCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentLoadFile))) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent
				.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME", fileName)
			;
			currentLoadFile = fileName;
			startService(loadIntent);
			if (fileName.equals(queuedLoad)) {
				queuedLoad = "";
			}
		}
	}
	
	/**
	 * DELETED carries the item key and the removed path.
	 */
	final void broadcastDeleted(String key, String toPath) {
		localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.DELETED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI", key)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.TO_PATH", toPath)
		);
	}

	/**
	 * Pinning is stored as the map's downloaded flag.
	 */
	public final void setItemPinned (String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}
	
	/**
	 * FILE is empty, so receivers cannot tell which item failed.
	 */
	final void broadcastError () {
		localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILE", "")
		);
	}

	/**
	 * Carries both the item key and a readable message.
	 */
	final void broadcastErrorMessage (String fileName, String errorMessage) {
		localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.ERROR_MESSAGE", errorMessage)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILE", fileName)
		);
	}
	
	final void broadcastLoaded (String fileName) {
		localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME", fileName)
		);
	}

	final void broadcastCancelled (String fileName) {
		localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.syravik.exbattalionsong.exbattalion.AudioCache.broadcast.CANCELLED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME", fileName)
		);
	}

	/**
	 * False for null or when nothing is pending.
	 */
	final boolean isPending(String fromUri) {
		return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
	}
	
	/**
	 * Plain request with no overwrite and no autoplay.
	 */
	public final boolean requestDownload(String fromUri) {
		return queueDownload(fromUri, false, false, null);
	}
	
	/**
	 * Returns true whenever storage is available and the key is cached, even if the path is empty
	 * or the deletion later fails; the outcome arrives later as DELETED or ERROR.
	 */
	public final boolean deleteCacheFile(final String key) {
		if ( (cacheMap != null) && (key != null)
			&& (key.length() > 0) && StorageState.isAvailable()
			&& cacheMap.isCached(key)
			) {
			final String downloadPath = cacheMap.getPath(key);
			if (downloadPath != null) {
				if (downloadPath.length() > 0) {
					File downloadFile = new File(downloadPath);
					if (downloadFile.exists()) {
						// The callback runs after the asynchronous delete; only on success is the
						// item marked not downloaded and set back to READY.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleteFinished(boolean success) {
									if (success) {
										cacheMap.setDownloaded(key, false);
										cacheMap.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, downloadPath);
									} else {
										broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, downloadPath));
									}
								}
							})
							.execute(downloadPath)
						;

					} else {
						// When the file is already gone, the flags are reset at once and no
						// DELETED broadcast is sent.
						cacheMap.setDownloaded(key, false);
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() rather than null.
	 */
	public final CacheItem getCacheItem(String key) {
		return (cacheMap != null)
			? cacheMap.get(key)
			: CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		return (cacheMap != null) ? cacheMap.contains(key) : false;
	}

	public final boolean isCached(String key) {
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}

	@Override
	public final String getCachePath(String key) {
		return (cacheMap != null) ? cacheMap.getPath(key) : "";
	}

	public final String getPartialPath(String key) {
		return (cacheMap != null) ? cacheMap.getPartialPath(key) : "";
	}
	
	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Returning true asks Android to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind (Intent intent) {
		return true;
	}

	/**
	 * Creates the notification channel, ensures a map with the status listener, and registers the
	 * four receivers on the local broadcast manager. Null checks keep each receiver from being
	 * registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications on Android O and later need a channel. Its id matches the one used by
		// getNotificationBuilder; it is low importance, hidden on the lock screen, and has no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		//make sure we have a default cache map if none was provided...
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			// The field initializer normally already supplied a map; it is replaced only if
			// missing or the EMPTY sentinel.
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// The initializer does not attach the status listener, so it is attached here.
		cacheMap.statusListener = statusCallback;
		
		//create the file downloader receiver and register it...
		if (downloaderReceiver == null) {
			//register filter
			IntentFilter filter = new IntentFilter("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.DOWNLOADED");
			// Each filter also needs CATEGORY_DEFAULT, because every broadcast this service
			// handles is sent with that category.
			filter.addAction("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			//register the downloader
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		//create the file saver and register it...
		if (saverReceiver == null) {
			//register filter
			IntentFilter filter = new IntentFilter("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			//register the Saver
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// In-flight markers are reset whenever a receiver is registered, so a stale name
				// cannot block the first save or load.
				currentSaveFile = "";
			}
		}
		
		//create the cache loader and register it...
		if (loaderReceiver == null) {
			//register filter
			IntentFilter filter = new IntentFilter("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			//register the Loader
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				currentLoadFile = "";
			}
		}
		
		//create the cache updater and register it...
		if (updaterReceiver == null) {
			//register filter
			IntentFilter filter = new IntentFilter("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.syravik.exbattalionsong.exbattalion.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			//register the Updater
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Receivers are unregistered first, so late replies cannot change state during teardown. The
	 * save below must run before cacheMap is cleared, and its SAVED reply is no longer received by
	 * this instance.
	 */
	@Override
	public void onDestroy() {
		//remove the downloader
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		//remove the saver
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			currentSaveFile = "";
		}
		
		//remove the loader
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			currentLoadFile = "";
		}

		//remove the updater
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		//save the cache map...
		saveIfChanged();
		
		// Listeners are detached so the map no longer calls back into this service; after this the
		// public getters return their defaults.
		if (cacheMap != null) {
			//remove the listeners
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		//call super...
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Every branch returns START_NOT_STICKY, so Android does not recreate the service with a null
	 * intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.syravik.exbattalionsong.exbattalion.AudioCache.action.START")) {
			//only starts the service
			return START_NOT_STICKY;
		} else
		if (action.equals("com.syravik.exbattalionsong.exbattalion.AudioCache.action.SAVE_CACHE")) {
			//get the file name out of the extras
			String fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
			// With no file name given, the active file is used; with no active file either, the
			// request is dropped.
			if ((fileName == null) || (fileName.length() == 0)) {
				if ((currentFile != null) && (currentFile.length() > 0)) {
					fileName = currentFile;
				} else {
					return START_NOT_STICKY;
				}
			}

			//check for only if changed flag
			if (intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.ONLY_IF_CHANGED", false)
					&& !hasUnsavedChanges()) {
				// ONLY_IF_CHANGED skips the save when no status changed since the last SAVED
				// reply.
				return START_NOT_STICKY;
			}
			
			saveCache(fileName);
			return START_NOT_STICKY;
		} else
		if (action.equals("com.syravik.exbattalionsong.exbattalion.AudioCache.action.SET_ITEM")) {
			// SET_ITEM does nothing beyond keeping the service started.
			return START_NOT_STICKY;
		} else
		if (action.equals("com.syravik.exbattalionsong.exbattalion.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0)) {
				if ((currentFile != null) && (currentFile.length() > 0)) {
					fileName = currentFile;
				} else {
					return START_NOT_STICKY;
				}
			}
			// A repeat request for the file already loading is ignored by loadCache.
			loadCache(fileName);
			return START_NOT_STICKY;
		} else
		if (action.equals("com.syravik.exbattalionsong.exbattalion.AudioCache.action.DOWNLOAD")) {
			// queueDownload's result is ignored here; failures leave no status change and no
			// broadcast.
			queueDownload(
				intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI"),
				intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.syravik.exbattalionsong.exbattalion.extra.AUTOPLAY_INTENT")
			);
			return START_NOT_STICKY;
		} else
		if (action.equals("com.syravik.exbattalionsong.exbattalion.AudioCache.action.DELETE")) {
			// Deletion results are reported only through the DELETED or ERROR broadcasts.
			deleteCacheFile(intent.getStringExtra("com.syravik.exbattalionsong.exbattalion.extra.FROM_URI"));
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}
	
}
