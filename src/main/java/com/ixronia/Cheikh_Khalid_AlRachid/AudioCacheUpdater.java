/*
 * Records one finished download in a named cache file on an IntentService worker thread, first
 * entering the foreground on every start as AudioCacheSaver does. When a map is registered under
 * that name, it is changed in place, so the objects holding it see the update. Otherwise the map
 * is loaded, or created, only for this write. The outcome is appended to the broadcast action, and
 * the reply carries every extra of the request.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY (a uri) as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not AudioCacheService's current one, and saves that file. The map is the one registered
 * under that name, else the file's content, else a new map. Replies SAVED or ERROR with all the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). Started with
 * startForegroundService, so each start enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.extra.";
    private static final String TAG_BROADCAST = "com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheUpdater.broadcast.";

    /**
     * Its own id, but the same notification as AudioCacheSaver.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run on every start before the intent is queued, because of startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileId = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        // All three extras must be non-empty; if one is missing, no work is done and the reply is
        // ERROR, still echoing the request.
        if (fileId != null && !fileId.isEmpty() && uri != null && !uri.isEmpty()
                && path != null && !path.isEmpty()) {
            try {
                File file = getFileStreamPath(fileId);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileId);
                if (map == null) {
                    // If no file exists yet, the map starts empty; a map built here is saved but
                    // not registered, so it is not kept after this call.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                map.setPath(uri, path);
                map.setDownloaded(uri, true);
                // The status listener runs only when the registered map has one; maps loaded or
                // created here have none.
                map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                // The whole map is written, so every other entry of the file is kept.
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent reply = new Intent(TAG_BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets KEY, PATH and any autoplay
        // data back and can act on them.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    } // onHandleIntent
}
