package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Receives the tags read by AssetInfoTask or RemoteFileInfoTask, on the UI thread.
 */
interface TrackInfoListener {

    /**
     * @param info the file's tags, or null when the file could not be read or has no ID3v2 tag.
     */
    void onTrackInfo(TrackInfo info);
}
