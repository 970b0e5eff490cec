/*
 * Keeps an in-memory map of cached audio files, keyed by source uri and tied to a named cache
 * file, and drives background workers that download audio and save, load and update cache files.
 * Clients either bind and call the public methods or send action intents to onStartCommand.
 * Requests go out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their results come back as local broadcasts to four inner receivers, which
 * update the map, release the active-download count and re-broadcast AudioCache events. The static
 * sCacheMaps registry holds maps by file id: saveCache publishes a map there before starting the
 * saver, and loaded maps are read back from it. Timestamps decide whether a save is needed, and
 * the service stays in the foreground while a download it queued is still outstanding.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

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

/**
 * Bound clients call the AudioCacheApi methods directly; started intents reach saveFile,
 * loadCache, enqueueDownloadFull and deleteCache through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	// Global map of cache maps.
	private static Map<String,AudioCacheMap> sCacheMaps;

	// Cache map of the current file.
	AudioCacheMap cacheMap;

	// Current cache file id.
	private String currentFileName = "";

	// Pending cache file id.
	private String pendingFileName = "";

	// Optional listener for status changes.
	private StatusListener statusListener;

	// Uris queued for download during this session.
	private Set<String> downloadingUris;

	// Count of active file downloads.
	private int activeDownloads;

	// Notification manager for background downloads.
	private NotificationManager notificationManager;

	// Notification builder for background downloads.
	private NotificationCompat.Builder notificationBuilder;

	// Local broadcast manager.
	LocalBroadcastManager broadcastManager;

	// Receiver for file download events.
	private FileDownloaderReceiver downloaderReceiver;

	// Receiver for cache saving events.
	private AudioCacheSaverReceiver saverReceiver;

	// Current cache file id being actively saved in background.
	private String savingFileName;

	// Last time the cache was changed.
	private long lastChangeTime;

	// Last time the current cache was saved.
	private long lastSaveTime;

	// Time the running save was started.
	private long saveStartTime;

	// Receiver for cache loading events.
	private AudioCacheLoaderReceiver loaderReceiver;

	// Current cache file id being actively loaded in background.
	private String loadingFileName;

	// Receiver for local cache map update events.
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Listener that reports each cache status change and gets broadcast.
	private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
		// Every status change on the current map passes through here. It stamps lastChangeTime,
		// which is what hasUnsavedChanges compares against lastSaveTime, so any status change
		// marks the cache as needing a save.
		@Override
		public void onStatusChanged(final String cacheId, final CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as the enum constant name, so receivers read it back with
			// CacheItem.CacheState.valueOf.
			intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATUS", status.name());
			intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE", cacheId);
			// The local broadcast goes out before the optional statusListener is told.
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(cacheId, status);
			}
		}}
	;

	// Handler that reports deleted cached files.
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		// Deletions reported by the map become a DELETED broadcast on success, or an ERROR
		// broadcast carrying the failing path.
		@Override
		public void onDelete(final String uri, final String path, final boolean ok) {
			if (ok) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,path));
			}
		}}
	;

	/**
	 * A map exists from construction onward, but it gets its statusListener only in onCreate, so
	 * changes made before then are not broadcast.
	 */
	public AudioCacheService() {
		super();
		cacheMap = new AudioCacheMap(mapDeleteListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this same service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all of them had unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// enqueueDownloadFull later asks NetworkUtil.isOnline, so NetworkUtil is initialised
		// before any request can arrive.
		NetworkUtil.init(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// in getDownloadNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The low-importance channel, with no lockscreen content, badge, lights or vibration,
			// keeps the ongoing download notification quiet.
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

		// cacheMap is null after onDestroy and may be the shared EMPTY map. Both are replaced with
		// a fresh map that reports deletes to this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		// Attaching the listener here makes every status change on this map broadcast; onDestroy
		// detaches it.
		cacheMap.statusListener = broadcastStatusListener;

		// Each receiver is registered at most once per instance and is nulled again in onDestroy.
		// Every filter includes CATEGORY_DEFAULT, the category that all broadcasts in this class
		// add.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// An empty savingFileName means no save is running, which is the value saveCache
				// compares against.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,intentFilter);
				// An empty loadingFileName means no plain load is running, which is the value
				// loadCache compares against.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save. The saver's reply to that save is therefore
		// never received, and lastSaveTime is not updated by it.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run before cacheMap is cleared, because it saves cacheMap. Since
		// savingFileName was just reset, the duplicate-save guard in saveCache cannot block it.
		saveIfChanged();
		// The map can stay in the static registry after this service is gone, so its listeners are
		// detached and it no longer calls back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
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

	// Handles start, save, load, download and delete requests.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// START only brings the service up; onCreate has already done the setup.
		if (action.equals("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.START")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFileName. If both are empty,
			// saveCache drops the request.
			String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
			if ((fileId == null || fileId.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0)) {
				fileId = currentFileName;
			}
			// With ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
			// lastSaveTime. For example, a change at 2000 and a save at 1800 give a save; a change
			// at 1800 and a save at 1800 give none.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ONLY_IF_CHANGED",false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileId);
			}
			return START_NOT_STICKY;
		} else if (action.equals("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.LOAD_CACHE")) {
			String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
			if ((fileId == null || fileId.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0)) {
				fileId = currentFileName;
			}
			// loadCache ignores a file that is already being loaded.
			loadCache(fileId);
			return START_NOT_STICKY;
		} else if (action.equals("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
			final boolean overwriteCached = intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.OVERWRITE",false);
			final boolean autoplay = intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT");
			// DOWNLOAD and DELETE fall through to the final return, and the boolean results of
			// these calls are discarded.
			enqueueDownloadFull(uri,overwriteCached,autoplay,autoplayIntent);
		} else if (action.equals("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
			deleteCache(uri);
		}

		return START_NOT_STICKY;
	}

	// Save the cache if it changed, directly or through a service request.
	static void requestSaveCache(final Context context, final AudioCacheService service) {
		// With a live service the check runs directly. Otherwise a SAVE_CACHE intent with
		// ONLY_IF_CHANGED makes the started service run the same check on its own timestamps.
		if (context == null) {
			return;
		}
		if (service != null) {
			service.saveIfChanged();
		} else {
			// The application context is used so the request does not hold on to the caller's
			// context.
			final Intent intent = new Intent(
					"com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.SAVE_CACHE",
					null,
					context.getApplicationContext(),
					AudioCacheService.class
			);
			intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ONLY_IF_CHANGED",true);
			context.startService(intent);
		}
	}

	/**
	 * Not-found markers live in this preference file under the key prefix plus the file id, for
	 * example "notfound_" + "old" gives "notfound_old".
	 */
	private final static String SHARED_PREFS_NAME = "AudioCacheService";
	private final static String SHARED_PREFS_PREFIX_NOTFOUND = "notfound_";

	// Marker in preferences for cache files that should not be merged again.
	private static void markNotFound(final Context context, final String fileId) {
		// A null or empty id writes nothing. apply() commits the flag to memory at once and writes
		// it to disk asynchronously.
		if (fileId == null || fileId.length() <= 0) {
			return;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putBoolean(SHARED_PREFS_PREFIX_NOTFOUND + fileId, true);
				editor.apply();
			}
		}
	}

	// Save a cache map to a file in the background.
	private void saveCache(String fileId, AudioCacheMap map) {
		// At most one save per file id runs at a time. A second request for the file currently
		// being saved is dropped, not queued, while a request for a different file replaces
		// savingFileName.
		if (fileId == null || fileId.length() <= 0 || map == null) {
			return;
		}
		if (fileId.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file id, so the map is published in the static registry
		// under that id before the saver starts.
		AudioCacheService.registerCacheMap(fileId, map);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME", fileId);
		savingFileName = fileId;
		// saveStartTime becomes lastSaveTime when the matching SAVED reply arrives.
		saveStartTime = System.currentTimeMillis();
		// Starting the saver as a foreground service means that, from Android O, it must call
		// startForeground shortly after it starts.
		ContextCompat.startForegroundService(this,intent);
	}

	// Save current cache file in the background.
	private void saveFile(String fileName) {
		// The current cacheMap is saved under whatever name is passed, so the name and the map
		// contents are not checked against each other.
		saveCache(fileName,cacheMap);
	}

	// Load a cache file in the background.
	final void loadCache(String fileId) {
		// Only one plain load is tracked. Starting a load for another file overwrites
		// loadingFileName, so later CANCELLED, ERROR or FILE_NOT_FOUND replies for the earlier
		// file are ignored. LOADED replies are matched against currentFileName instead.
		if (fileId == null || fileId.length() <= 0 ) {
			return;
		}
		if (fileId.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME", fileId);
		loadingFileName = fileId;
		// The loader is started as an ordinary service, unlike the saver.
		startService(intent);
		// A pending file id is cleared once its load has been started.
		if (fileId.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	// Merge content of an independent cache file into the service's global cache file.
	public final void mergeAndDeleteCache(String fileId) {
		// A null id is not checked here; only an empty id returns early.
		if (fileId.length() <= 0) {
			return;
		}
		// Skip files already marked as missing and the current file.
		boolean notFound = false;
		if (fileId.length() > 0) {
			final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean(SHARED_PREFS_PREFIX_NOTFOUND + fileId, false);
			}
		}
		// The current file is skipped so it is never merged into itself and then deleted. The
		// reply arrives as LOADED with MERGE_AND_DELETE and is handled in
		// AudioCacheLoaderReceiver.
		if (!notFound && !fileId.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME", fileId);
			intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	// These four functions set or get cache item status synchronously.
	@Override
	public final CacheItem.CacheState getStatus(String uri) {
		// These accessors fall back when no map exists, which is the case after onDestroy: NONE
		// for status, nothing for setters, CacheItem.empty(), -1 for progress, false for the flags
		// and "" for the path.
		if (cacheMap != null) {
			return cacheMap.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}
	public final void setStatus(String uri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}
	public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(uri, progress, status);
		}
	}
	public final void setProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getCacheItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final int getProgress(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getProgress(fromUri);
		}
		// -1 is returned only when there is no map at all.
		return -1;
	}

	public final boolean isTracked(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isTracked(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final String getCachedPath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	/**
	 * Setting the downloaded flag goes through the map, which reports changes through its
	 * listeners.
	 */
	public final void markDownloaded(String fromUri, boolean isDownloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, isDownloaded);
		}
	}

	/**
	 * This shorthand never overwrites a cached file and passes no autoplay PendingIntent.
	 */
	public final boolean enqueueDownload(String uri, boolean autoplay) {
		return enqueueDownloadFull(uri, false, autoplay, null);
	}

	/**
	 * Returns null for a null or empty id, for an id never registered, and before anything has
	 * been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileId) {
		if (fileId != null && fileId.length() > 0 && sCacheMaps != null) {
			return sCacheMaps.get(fileId);
		}
		return null;
	}

	/**
	 * The registry is created on first use. Because ConcurrentHashMap rejects null values, a null
	 * map removes the id instead, and registering an id again replaces the previous map.
	 */
	public static void registerCacheMap(String fileId, AudioCacheMap map) {
		if (fileId != null && fileId.length() > 0) {
			if (sCacheMaps == null) {
				sCacheMaps = new ConcurrentHashMap<>();
			}
			if (sCacheMaps != null) {
				if (map != null) {
					sCacheMaps.put(fileId, map);
				} else {
					sCacheMaps.remove(fileId);
				}
			}
		}
	}

	// Set the currently active cache map. Load it if not in memory.
	private void setCurrentFile(String fileName, boolean mergeCurrentMap) {
		// If the file has no map in memory, a fresh empty map becomes current and is registered,
		// and its load starts. The LOADED reply then calls this method again with mergeCurrentMap
		// true, so anything written to the interim map is merged into the loaded one if the loader
		// registered a different map.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = broadcastStatusListener;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			// Cache file is not in memory. Load it in background.
			loadCache(fileName);
		} else {
			// Maps taken from the registry may come from a loader or may have been detached in
			// onDestroy, so both listeners are attached again.
			map.deleteListener = mapDeleteListener;
			map.statusListener = broadcastStatusListener;
			// With mergeCurrentMap, entries added to the previous current map are carried into the
			// found map before that map replaces it.
			if (mergeCurrentMap && cacheMap != null && map != cacheMap) {
				// Merge any data we just added to old map.
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// LOADED replies take effect only when their id equals currentFileName, so this assignment
		// is what lets the load started above apply.
		currentFileName = fileName;
	}

	// Switch to another cache file, saving the current one first.
	public final void loadFile(String fileName) {
		// A null name is not checked. A name equal to the current file does nothing. With no
		// current file, the new one is adopted with merging, which keeps entries added before any
		// file was chosen. Otherwise the current map is registered and saved under its own name,
		// and then replaced without merging. For example, switching from "a" to "b" saves "a" and
		// then looks up "b".
		if (fileName.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (fileName.equals(currentFileName)) {
				// No need to load cache file we're already using.
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0) {
				setCurrentFile(fileName,true);
				return;
			}
			// Registering the outgoing map lets a later switch back to this file find it in memory
			// instead of reloading it from disk.
			AudioCacheService.registerCacheMap(currentFileName, cacheMap);
			saveFile(currentFileName);
		}
		// This path is also taken when cacheMap is null.
		setCurrentFile(fileName,false);
	}

	// Request a file download.
	public final boolean enqueueDownloadFull(String uri, boolean overwriteCached, boolean autoplay, PendingIntent autoplayIntent) {
		// A uri already queued by this instance returns true without a second request, even if
		// overwriteCached is set.
		if (isDownloading(uri)) {
			return true;
		}

		if (cacheMap != null && uri != null && uri.length() > 0) {
			// A uri marked as cached counts only if its file still exists. In that case its status
			// becomes READY, ALREADY_IN_CACHE is broadcast and no download starts. If the file is
			// missing, the code falls through to download it again.
			if (!overwriteCached && cacheMap.isCached(uri)) {
				final String path = cacheMap.getPath(uri);
				// Uri has already been marked as cached. File may or may not be present.
				File file = new File(path);
				if (file.exists()) {
					// Notify listeners that the file is already cached.
					cacheMap.setStatus(uri,CacheItem.CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", uri);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// When offline, nothing is queued, the status is left unchanged and the method returns
			// false.
			if (NetworkUtil.isOnline()) {
				// Only a download actually queued takes a count, so the already-cached, offline and
				// empty-uri returns leave the foreground alone. Downloader and updater result
				// broadcasts give the count back.
				activeDownloads++;
				// Run in the foreground while downloads are active.
				Notification notification = getDownloadNotificationBuilder()
						.setContentText("")
						.build();
				// Progress updates notify under the same id, so they replace this foreground
				// notification instead of adding a second one.
				startForeground(R.id.audio_download_notification, notification);
				// Notify any list adapters that we're loading the items.
				cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
				// The directory is created, and the target path is generated and stored in the map
				// before the downloader starts. TO_PATH is then read back from the map.
				File downloadDir = new File(cacheMap.getDirectory());
				downloadDir.mkdirs();
				String toPath = cacheMap.generatePath(uri);
				cacheMap.setPath(uri, toPath);
				Intent intent = new Intent(this,FileDownloader.class);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", uri);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH", cacheMap.getPath(uri));
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", autoplay);
				// Tagging the download with the current cache file lets the receiver tell whether
				// a result belongs to the map that is current when the result arrives. If the file
				// was switched in the meantime, the result goes to AudioCacheUpdater.
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.OVERWRITE", overwriteCached);
				ArrayList<String> badTypes = new ArrayList<>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(intent);
				// Once tracked, the uri makes further enqueue calls return early until a result
				// removes it.
				trackDownload(uri);
				return true;
			}
		}
		return false;
	}

	// Try to delete a cached file.
	public final boolean deleteCache(final String uri) {
		// Returns true whenever the uri is marked cached, including when its path is empty, and
		// false otherwise. An existing file is deleted asynchronously. A missing file only has its
		// map entry reset, and no DELETED broadcast is sent.
		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (cacheMap.isCached(uri)) {
				final String path = cacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean isDeleted) {
								if (isDeleted) {
									cacheMap.setDownloaded(uri, false);
									cacheMap.setStatus(uri, CacheItem.CacheState.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						// A true result here means the deletion was started. Its outcome arrives
						// later in the callback, which resets the entry to not downloaded with
						// status READY, or broadcasts an error.
						fileDeleter.execute(path);
						return true;
					} else {
						cacheMap.setDownloaded(uri, false);
						cacheMap.setStatus(uri, CacheItem.CacheState.READY);
					}
				}
				// An entry with an empty path returns true without the map being touched.
				return true;
			}
		}
		return false;
	}

	// Keeps track of previously queued downloads during this session.
	private void trackDownload(final String uri) {
		// The set is nulled by the receivers whenever it empties and is recreated here on demand.
		if (downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(uri);
	}

	// Tells if a uri was queued for download during this session.
	final boolean isDownloading(final String uri) {
		// Session means the lifetime of this service instance; result handlers remove uris from
		// the set.
		return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
	}

	// Lazy-create notification builder. Download progress will update it.
	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		// The builder is created once and reused. Every call mutates the same instance, so content
		// text set for one download stays until it is set again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Cancel a download.
	public final void cancelDownload(String uri) {
		// A cancel is sent only for QUEUED or DOWNLOADING items. FileDownloader's CANCELLED
		// broadcast then updates the status and releases the active-download count.
		if (cacheMap != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class
				);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI",uri);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TIMESTAMP",System.currentTimeMillis());
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUDIO_CACHE_FILENAME",currentFileName);
				startService(intent);
			}
		}
	}

	// Broadcasters for various events.
	final void broadcastError() {
		// The generic error carries an empty FILE extra, so receivers cannot tie it to a uri.
		final Intent intent = new Intent();
		intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String uri, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String uri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI",uri);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * CANCELLED and LOADED identify a cache file through FILENAME, while the download events use
	 * FROM_URI.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME",fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		final Intent intent = new Intent();
		intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", uri);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// Save the current cache if it changed.
	private void saveIfChanged() {
		// Saves under currentFileName. If no file is current, saveCache drops the request.
		if (hasUnsavedChanges()) {
			saveCache(currentFileName,cacheMap);
		}
	}

	// Check if the cache has been changed since we last saved it.
	private boolean hasUnsavedChanges() {
		// Times are wall-clock milliseconds, and equal values count as saved. lastSaveTime is the
		// start of the last confirmed save, so a change at 1500 during a save started at 1400 and
		// confirmed at 1600 still counts as unsaved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Receives downloader results. A result applies to the current map when its cache-file tag
	 * equals currentFileName or the current map already tracks the uri; other results are ignored,
	 * except DOWNLOADED, which is forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUDIO_CACHE_FILENAME");
			// A missing tag counts as not current.
			final boolean isCurrentCacheFile = (fileName != null && fileName.equals(currentFileName));
			if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isTracked(uri))) {
					final String path = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					// Tracking here also covers downloads this instance did not queue, so a
					// repeated enqueue of the uri returns early.
					trackDownload(uri);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrentCacheFile || cacheMap.isTracked(uri)) {
						final String path = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH");
						// The downloaded flag is set before the status, so listeners told of
						// DOWNLOADED already see the item as cached.
						cacheMap.setDownloaded(uri, true);
						cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, and the rest of the
									// handling still runs.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Failed to call the pending intent.
								}
							}
						}
						// This must be read before the uri is removed from the set, because
						// removal makes isDownloading false.
						boolean hadUri = (isCurrentCacheFile || isDownloading(uri));
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (hadUri) {
							// Release the count taken when the download was queued.
							activeDownloads--;
							// The count is clamped at zero. When it reaches zero, the cache is
							// saved if it changed and stopForeground(true) also removes the
							// notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save current file to disk if it was changed.
								saveIfChanged();
								// Leave the foreground when no downloads remain.
								stopForeground(true);
							}
						}
					}
					// A download belonging to another cache file that the current map does not
					// track updates that file through AudioCacheUpdater, whose SAVED reply fires
					// autoplay and broadcasts DOWNLOADED. A tracked uri had both done above.
					if (!isCurrentCacheFile && !cacheMap.isTracked(uri)) {
						// Update the cache file the download belongs to.
						final String path = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH");
						// File id, uri and path must all be non-empty before an update request is
						// sent.
						if (fileName != null && !fileName.isEmpty()) {
							if (uri != null && !uri.isEmpty()) {
								if (path != null && !path.isEmpty()) {
									final Intent updateIntent = new Intent(
											"com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
											getApplicationContext(),
											AudioCacheUpdater.class
									);
									if (intent != null) {
										// Every extra of the downloader broadcast, including
										// AUTOPLAY and AUTOPLAY_INTENT, is copied into the update
										// request, and then the file name is set and KEY and PATH
										// are added.
										updateIntent.putExtras(intent.getExtras());
									}
									updateIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUDIO_CACHE_FILENAME",fileName);
									updateIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.KEY", uri);
									updateIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PATH",path);
									// The updater's reply is handled by AudioCacheUpdaterReceiver,
									// which releases the count if this instance queued the uri.
									ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
								}
							}
						}
					}
				}
				return;
			}
			if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isTracked(uri))) {
					// Byte counts arrive as longs and are cast to int for the progress bar. For
					// example, a total of 5000000 with progress 1250000 draws a bar at one
					// quarter.
					final long progress = intent.getLongExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PROGRESS_BYTES", 0L);
					final long total = intent.getLongExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TOTAL_BYTES", 0L);
					final String path = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TO_PATH");
					String name = "";
					if (path != null) {
						// The last '/' is used when present; a backslash is used only when there
						// is no slash. For example "/cache/a.mp3" gives "a.mp3", "C:\x\y.mp3"
						// gives "y.mp3" and "song.mp3" stays "song.mp3".
						final int slashPos = path.lastIndexOf('/');
						final int backslashPos = path.lastIndexOf('\\');
						int separatorPos = (slashPos >= 0) ? slashPos : backslashPos;
						if (separatorPos >= 0) {
							name = path.substring(separatorPos + 1);
						} else {
							name = path;
						}
					}
					final Notification notification = getDownloadNotificationBuilder()
							.setContentText(name)
							.setProgress((int) total, (int) progress, false)
							.build();
					// This replaces the foreground notification posted in enqueueDownloadFull,
					// because it uses the same id.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isTracked(uri))) {
					cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
					// The status changes for any applicable result, but the count is released only
					// for the current file or a uri tracked in this session.
					if ((isCurrentCacheFile || isDownloading(uri))) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						// Release the count taken when the download was queued.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save current file to disk if it was changed.
							saveIfChanged();
							// Leave the foreground when no downloads remain.
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isTracked(uri))) {
					cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
					final String message = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded with the uri; otherwise the
					// generic error without a uri is sent.
					if (message != null && message.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE", uri);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if ((isCurrentCacheFile || isDownloading(uri))) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						// Release the count taken when the download was queued.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Save current file to disk if it was changed.
							saveIfChanged();
							// Leave the foreground when no downloads remain.
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	// Keep track of when we last saved the cache.
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Replies are honoured only for the file in savingFileName; replies for other ids are
			// ignored. Whatever the outcome, a pending file id is loaded once the running save
			// ends.
			if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				if (fileId != null && fileId.equals(savingFileName)) {
					// lastSaveTime takes the time the save started, not its confirmation, since the
					// saver may have written the map before later changes.
					lastSaveTime = saveStartTime;
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME", fileId);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				if (fileId != null && fileId.equals(savingFileName)) {
					// lastSaveTime is unchanged after a cancel or an error, so the cache stays
					// dirty and the next saveIfChanged tries again.
					broadcastCancelled(fileId);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				if (fileId != null && fileId.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	};

	// Handles results of background cache loads and merges.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// LOADED has two cases. A merge reply folds the current map into the other file's
			// loaded map, which then becomes current under currentFileName. A plain reply applies
			// only while its file is still current.
			if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				if (fileId != null && fileId.length() > 0) {
					if (intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.MERGE_AND_DELETE", false)) {
						if (fileId != null && fileId.length() > 0 && !fileId.equals(currentFileName)) {
							AudioCacheMap map = AudioCacheService.getCacheMap(fileId);
							if (map != null) {
								if (map != null) {
									map.deleteListener = mapDeleteListener;
									map.statusListener = broadcastStatusListener;
									// For example, with current file "main" and merged file "old",
									// the map of "old" absorbs the map of "main" and is registered
									// under "main". The "old" file is deleted, "notfound_old" is
									// set and "old" leaves the registry.
									if (map != cacheMap && cacheMap != null) {
										// Merge any data we just added to old map.
										map.mergeFrom(cacheMap);
									}
									cacheMap = map;
									AudioCacheService.registerCacheMap(currentFileName, cacheMap);
								}
								// getFileStreamPath resolves the id inside the app's private files
								// directory.
								File file = getFileStreamPath(fileId);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion result is ignored; the file is marked not found
									// whether or not the delete succeeds.
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean isDeleted) {
										}
									});
									fileDeleter.execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileId);
								if (fileId != null && fileId.length() > 0) {
									if (sCacheMaps != null) {
										sCacheMaps.remove(fileId);
									}
								}
								// Bumping lastChangeTime makes the next saveIfChanged write the
								// merged content to the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileId);
							}
						}
					} else if (fileId.equals(currentFileName)) {
						// A plain load is applied only while its file is still current.
						// mergeCurrentMap merges in entries written during the load.
						setCurrentFile(fileId, true);
						// A plain load does not go through saveCache, so the bumped lastChangeTime
						// makes the freshly loaded file count as unsaved.
						if (fileId.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileId);
						// Only a plain load clears loadingFileName; a merge load never set it.
						loadingFileName = "";
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				// A cancel is honoured only for the file in loadingFileName.
				if (fileId != null && fileId.equals(loadingFileName)) {
					broadcastCancelled(fileId);
					loadingFileName = "";
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				// A missing merge source is marked so mergeAndDeleteCache skips it next time; a
				// missing plain load becomes a generic error.
				if (intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.MERGE_AND_DELETE", false)) {
					// Don't try to merge this file again.
					AudioCacheService.markNotFound(AudioCacheService.this, fileId);
				} else if (fileId != null && fileId.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileId = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				// Merge errors produce no broadcast and no not-found mark, so a later
				// mergeAndDeleteCache for the same file tries again.
				if (!intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.MERGE_AND_DELETE", false)
						&& fileId != null && fileId.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	};

	/**
	 * Handles replies to SET_DOWNLOADED requests for downloads tagged with a cache file other than
	 * the current one, where KEY holds the uri and PATH its file. Autoplay fires here, and the
	 * active-download count is released only for uris this instance still tracks.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PATH");
				// The AUTOPLAY and AUTOPLAY_INTENT extras are read from the updater's reply.
				if (intent.getBooleanExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY",false)) {
					final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Failed to call the pending intent.
						}
					}
				}
				if (isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					broadcastDownloaded(uri, path);
					// Release the count taken when the download was queued.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// Save current file to disk if it was changed.
						saveIfChanged();
						// Leave the foreground when no downloads remain.
						stopForeground(true);
					}
				} else {
					// A uri not queued by this instance is still reported as DOWNLOADED, but the
					// count is left alone.
					broadcastDownloaded(uri, path);
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update releases the count but sends no broadcast.
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				if (isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					// Release the count taken when the download was queued.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// Save current file to disk if it was changed.
						saveIfChanged();
						// Leave the foreground when no downloads remain.
						stopForeground(true);
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update releases the count without sending any error broadcast.
				final String uri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				if (isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					// Release the count taken when the download was queued.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// Save current file to disk if it was changed.
						saveIfChanged();
						// Leave the foreground when no downloads remain.
						stopForeground(true);
					}
				}
			}
		}
	};
}
