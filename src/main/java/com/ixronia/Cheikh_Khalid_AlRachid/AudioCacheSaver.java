/*
 * Persists a registered cache map on an IntentService worker thread. onStartCommand puts the
 * service in the foreground with the shared cache notification before IntentService queues the
 * intent. onHandleIntent then looks the map up by file name, saves it and broadcasts the outcome
 * as a suffix of the action.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the file of
 * that name in the app's private files directory, then broadcasts SAVED or ERROR with FILENAME.
 * Started with startForegroundService, so each start enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME";
    private static final String TAG_BROADCAST = "com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheSaver.broadcast.";

    /**
     * AudioCacheUpdater uses a different id, so the two services' foreground notifications are
     * kept apart.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification of the cache services' foreground time, on AudioCacheService's
     * "audio_cache" channel (created in its onCreate, before it starts any of them).
     */
    static Notification createNotification(Context context) {
        // The channel id must match the "audio_cache" channel; the title reuses the notification
        // channel string, and the icon is a platform download icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    } // createNotification

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start before the intent is queued, so the foreground step that
        // startForegroundService requires happens even while an earlier intent is still being
        // handled.
        startForeground(NOTIFICATION_ID, createNotification(this));
        // super queues the intent for onHandleIntent and supplies IntentService's own return
        // value.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileId = intent.getStringExtra(EXTRA_FILENAME);
        // Null when nothing is registered under the name, for example when no load has succeeded;
        // that case is reported as ERROR and the file is not touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileId);
        String result = "ERROR";
        if (map != null) {
            try {
                // Written into the private files directory under the same name, where
                // AudioCacheLoader reads it back.
                map.save(getFileStreamPath(fileId));
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent reply = new Intent(TAG_BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    } // onHandleIntent
}
