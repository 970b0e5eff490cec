/*
 * Runs TrackInfo.read in TrackInfoLoadTask's background step on the first descriptor given to
 * execute, then passes the result to the listener in the delivery step.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.res.AssetFileDescriptor;

/**
 * Podcast32595's bundled-file load: execute(descriptor) reads the asset's ID3 tags (and closes
 * the descriptor), then hands the TrackInfo, or null when there is none, to the listener.
 */
final class AssetInfoTask extends TrackInfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so execute must be given at least one.
        return TrackInfo.read(descriptors[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener receives the result unchanged, including null.
        listener.onTrackInfo(info);
    }
}
