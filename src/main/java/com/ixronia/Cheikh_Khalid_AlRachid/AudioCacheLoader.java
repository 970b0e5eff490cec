/*
 * Loads one cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. The result name is appended to the action prefix, so a receiver registers for the
 * outcome it wants rather than reading an extra. Requests are handled one at a time in the order
 * they arrive.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files directory, registers the map with
 * AudioCacheService.registerCacheMap under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixronia.Cheikh_Khalid_AlRachid.extra.MERGE_AND_DELETE";
    private static final String TAG_BROADCAST = "com.ixronia.Cheikh_Khalid_AlRachid.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileId = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the private files directory, the same place
        // AudioCacheSaver writes to.
        File file = getFileStreamPath(fileId);
        String result;
        // A missing file is reported as FILE_NOT_FOUND, and nothing is registered.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered before the broadcast: the receiver reads the map back by name.
                AudioCacheService.registerCacheMap(fileId, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                // Any read failure, or any JSON failure (load wraps it as IOException), registers
                // nothing.
                result = "ERROR";
            }
        }
        Intent reply = new Intent(TAG_BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileId);
        // Echoed so the receiver knows what the requester asked for; when the extra is absent it
        // is false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    } // onHandleIntent
}
