/*
 * Three read-only queries over cache entries keyed by uri, plus the callback type through which
 * AudioCacheMap reports changes of state.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Read access to the cache state of audio uris, as handed to the list adapters.
 */
public interface AudioCacheApi {

    /**
     * Receives every change of an entry's state.
     */
    interface StatusListener {
        /**
         * cacheId is the entry's uri as passed to AudioCacheMap.setStatus, which calls this only
         * when the state has actually changed.
         */
        void onStatusChanged(String cacheId, CacheItem.CacheState status);
    }

    // NONE for an untracked uri.
    CacheItem.CacheState getStatus(String uri);

    // True when the uri's file has been downloaded.
    boolean isCached(String uri);

    // Saved playback position in milliseconds; -1 when there is none.
    int getProgress(String uri);
}
