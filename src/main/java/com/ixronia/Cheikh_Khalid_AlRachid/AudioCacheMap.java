/*
 * A synchronized map from audio uri to CacheItem, with JSON persistence. Writers go through
 * obtain, which creates an entry on first touch, while readers return defaults (NONE, -1, an empty
 * path, the empty item) for uris never written, so reading never adds entries. save snapshots the
 * entries under the lock and writes them through AtomicFile. load builds a fresh map from that
 * JSON, which AudioCacheLoader then registers with AudioCacheService. mergeFrom copies another
 * map's entries without going through setStatus.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio uri. Entries are created on first write.
 * The methods are synchronized because list screens update entries from background tasks while
 * the saver writes the map out on its worker thread; the status listener is called outside the
 * lock.
 */
public class AudioCacheMap {

    /**
     * Reports a deleted cached file. The map itself deletes no files; AudioCacheService keeps its
     * handler here so that it stays attached to the map.
     */
    public interface DeleteListener {
        /**
         * path is the file that was deleted, and ok tells whether the deletion succeeded.
         */
        void onDelete(String uri, String path, boolean ok);
    }

    // Shared placeholder map, compared by identity.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Called after an entry's state has actually changed; may be null.
    AudioCacheApi.StatusListener statusListener;

    DeleteListener deleteListener;

    /**
     * Keyed by uri and guarded by this object's monitor; every access holds that monitor,
     * including the ones in save and mergeFrom.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Caller holds the lock.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state and, when it differs from the previous one, tells the status listener.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Compared before the assignment, so setting the same state twice notifies only once.
            changed = (item.state != state);
            item.state = state;
        }
        // Read once into a local after the lock is released, so the null check and the call use
        // the same listener, and the listener runs without holding the map's lock.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Two separate lock sections, so a reader between them can see the new progress with the old
     * state; the listener fires only for the state part.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    // Milliseconds, -1 when none is saved.
    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.progress : -1;
    }

    // The live entry, or CacheItem.empty() for an untracked uri.
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the entry is marked downloaded. The file itself is not checked.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // False for an untracked uri, and also for a tracked one whose preDownloaded was never set
        // to true.
        return (item != null) && item.preDownloaded;
    }

    // "" for an untracked uri or one without a path.
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.filePath : "";
    }

    /**
     * The path of the uri's downloaded file when the entry is marked downloaded and the file is
     * there; null otherwise.
     */
    public String getDownloadedPath(String uri) {
        // isCached is checked first, so an entry not marked downloaded gives null without touching
        // the file system.
        String path = isCached(uri) ? getPath(uri) : null;
        // The file check catches a download removed from disk after it was marked; the result is
        // then null, and AudioService plays from the uri.
        return (path != null && new File(path).isFile()) ? path : null;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).preDownloaded = downloaded;
    }

    /**
     * The directory downloads go to: "audio_cache" in the app's private files directory.
     */
    public String getDirectory() {
        // Reads the static NetworkUtil.context, so that field must be set before this is called;
        // the directory is not created here.
        return new File(NetworkUtil.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The download path for a uri: the directory plus the uri's hash and its last path segment,
     * e.g. ".../audio_cache/5d41402a_episode1.mp3", so equal file names from different hosts or
     * folders do not collide.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path segment, such as a bare host, gets the name "audio".
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "ep 1.mp3" becomes "ep_1.mp3"; the prefix is the uri's String.hashCode
        // written in hex.
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies every entry of other into this map, replacing entries with the same uri. No status
     * change is reported.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copied under other's lock first, so the two locks are never held together.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            // Entries found only in this map stay untouched, and nothing goes through setStatus,
            // so no listener is called.
            items.putAll(copies);
        }
    }

    /**
     * Writes the map as one JSON object keyed by uri, each value holding "state" (constant name),
     * "preDownloaded", "filePath" and "progress". The write replaces the file atomically.
     */
    void save(File file) throws IOException {
        byte[] data;
        try {
            JSONObject json = new JSONObject();
            // Only the building of the JSON holds the lock; encoding and disk writing happen after
            // it is released, so setters are not blocked by the write.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    // Stored by the constant's name, which load reads back with valueOf, so a
                    // renamed constant no longer reads from files saved before.
                    value.put("state", item.state.name());
                    value.put("preDownloaded", item.preDownloaded);
                    value.put("filePath", item.filePath);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
            // Turned into bytes before the file is opened, so a JSON failure leaves the old file
            // untouched.
            data = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        // finishWrite commits the new contents and failWrite discards a partial write, so the
        // previous contents stay readable until a write completes.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(data);
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // Discards the partial write, then rethrows so the caller reports ERROR.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a map written by save. The result has no listeners.
     */
    static AudioCacheMap load(File file) throws IOException {
        // Decoded as UTF-8, matching save.
        String text = new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
        // Entries go straight into items, bypassing obtain and setStatus, so nothing is notified
        // while loading.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                // A missing key or a value of the wrong type throws JSONException, which fails the
                // whole load as IOException instead of skipping the entry.
                JSONObject value = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.preDownloaded = value.getBoolean("preDownloaded");
                item.filePath = value.getString("filePath");
                item.progress = value.getInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
