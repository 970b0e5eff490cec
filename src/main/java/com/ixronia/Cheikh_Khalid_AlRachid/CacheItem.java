/*
 * Holds the cache record of one uri as plain public fields, and its CacheState enum maps each
 * state to a string resource for display. The copy constructor gives an independent record with
 * the same four values, and empty() gives a blank one.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;

/**
 * The cache entry of one audio uri: its state, whether its file has been downloaded, where that
 * file lives and the saved playback position.
 */
public class CacheItem {

    /**
     * Download and playback states. The constant names travel in broadcasts and cache files
     * (name() and valueOf), so they must not change.
     */
    public enum CacheState {
        /**
         * A label id of 0 is the marker that getLabel checks before it resolves a string resource.
         */
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this state; empty for NONE and READY, which have nothing to show.
         */
        public String getLabel(Context context) {
            return (labelId != 0) ? context.getString(labelId) : "";
        }
    }

    /**
     * New entries start in NONE, so an untracked uri and a fresh item look the same.
     */
    public CacheState state = CacheState.NONE;

    // True once the file at filePath has been downloaded (set through AudioCacheMap.setDownloaded).
    public boolean preDownloaded;

    // Absolute path of the downloaded file; "" when none was assigned.
    public String filePath = "";

    // Saved playback position in milliseconds; -1 means none.
    public int progress = -1;

    public CacheItem() {
    }

    /**
     * Copies field by field within the package; filePath shares the same immutable String, so
     * later changes to the copy never reach the original.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        preDownloaded = other.preDownloaded;
        filePath = other.filePath;
        progress = other.progress;
    }

    /**
     * A fresh entry for an untracked uri: NONE, not downloaded, no path, no position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
