/*
 * onHandleIntent runs on the IntentService's single worker thread, one intent at a time, so
 * blocking file and network work is allowed here. It unpacks the extras, and setSound then picks
 * the target folder, writes the file through copy, registers it with MediaStore and sets it as the
 * default. Any false along that path becomes the ERROR broadcast. copy tries its byte sources in
 * order: the cache, then the bundled asset, then the network. It finds cached files through
 * AudioCacheService's static map in getCachedPath.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as ringtone, notification or alarm sound. Started with the extras AUDIO_ITEM (the
 * AudioItem), AUDIO_FOLDER (the playlist folder of bundled files) and RINGTONE_TYPE (a
 * RingtoneManager type). The track (the cached download if there is one, else the bundled asset
 * or the remote file) is copied into the public Ringtones, Notifications or Alarms folder, added
 * to MediaStore with the matching flag and made the default sound of that type. Broadcasts
 * RINGTONE_SET when the default now names it, ERROR otherwise (both without extras).
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extra and action names are prefixed with the class's full name, so they stay distinct
     * from other keys carried in the same intent.
     */
    static final String EXTRA_AUDIO_ITEM = "com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.ERROR";

    /** The cache file whose map the list screens load into AudioCacheService. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No intent means nothing to act on, and no broadcast is sent, so listeners receive
        // neither action.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to the ringtone. An unknown value still reaches setSound
        // and fails in its switch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The && skips setSound when the item is missing, so a null item gives ACTION_ERROR.
        boolean ok = (item != null) && setSound(item, folder, type);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ok ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        String directory;
        // Maps the RingtoneManager type to its public folder. Combined values such as TYPE_ALL
        // match no case and return false.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The target file keeps the last path segment of the item's uri; for example, a uri ending
        // in /audio/b.mp3 gives b.mp3. Two tracks with the same last segment write to the same
        // file.
        String fileName = (item.uri != null) ? Uri.parse(item.uri).getLastPathSegment() : null;
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (dir == null) {
            return false; // no external storage
        }
        File file = new File(dir, fileName);
        try {
            // mkdirs also creates any missing parent folders; if it fails and the folder is still
            // absent, the method stops here before any file exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            copy(item, folder, file);
        } catch (IOException e) {
            // copy writes straight into the final file, so a failure partway through leaves a
            // partial file; deleting it keeps that partial sound out of the public folder.
            file.delete();
            return false;
        }

        ContentResolver resolver = getContentResolver();
        String path = file.getAbsolutePath();
        // getContentUriForPath picks the internal or external audio table from the path, so the
        // delete and insert below both act on the table that matches the file's location.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true, the one that matches type; IS_MUSIC false marks
        // the file as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            // A row already naming this file (set before, or added when the file was written) is
            // replaced, not duplicated.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // insert gives null when the provider refuses the row; the copied file then stays on
            // disk, but no default is changed.
            Uri soundUri = resolver.insert(contentUri, values);
            if (soundUri == null) {
                return false;
            }
            // Needs the row uri that insert returned, so it must come after the insert.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // The platform ignores the call, without an exception, when it finds no audio type
            // for the uri, so success is read back.
            return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
        } catch (SecurityException e) {
            return false; // WRITE_SETTINGS not granted, or a MediaStore row this app may not change
        }
    }

    /** Copies the track's bytes into file, from the first source that has them. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // The cache is checked first, so a track already downloaded is copied from local storage
        // without any network use.
        String cachedPath = getCachedPath(item.uri);
        if (cachedPath != null) {
            in = new FileInputStream(cachedPath);
        } else if (item.isAsset()) {
            // Same rule as the list screens.
            in = getAssets().open(item.getAssetPath(folder));
        } else {
            // Only reached for a remote track that is not cached. A uri that is not a valid URL
            // throws MalformedURLException, which is an IOException, so setSound returns false.
            connection = PageLoader.open(new URL(item.uri));
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Disconnected here because the finally below has not been entered yet; the
                // IOException makes setSound delete the target file.
                connection.disconnect();
                throw new IOException("HTTP " + responseCode);
            }
            in = connection.getInputStream();
        }
        // The nested finally blocks close out before in, and still close in and the connection
        // when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in chunks until read returns -1; read may fill less than the whole
                // buffer, so only count bytes are written each time.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The downloaded copy AudioCacheService holds for uri, or null. */
    private static String getCachedPath(String uri) {
        // The map is keyed by the item's uri. A null map, meaning nothing is loaded under this
        // file name, counts as not downloaded.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        return (map != null) ? map.getDownloadedPath(uri) : null;
    }
}
