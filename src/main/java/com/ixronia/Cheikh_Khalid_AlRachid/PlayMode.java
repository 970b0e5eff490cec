package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * How an episode is played. The play-mode preference stores these names.
 */
public enum PlayMode {
    /** Play straight from the network. */
    STREAM,
    /** Download the episode into the cache, then play the cached file. */
    DOWNLOAD
}
