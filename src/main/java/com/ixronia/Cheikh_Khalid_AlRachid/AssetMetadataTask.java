/*
 * A MetadataTask for bundled files: the background step turns the asset's tags into a StreamInfo,
 * and MetadataTask delivers that to the listener.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.res.AssetFileDescriptor;

/**
 * Podcast32594's bundled-file query: execute(descriptor) reads the asset's ID3 tags (and closes
 * the descriptor) and delivers its title tag as the song title, StreamInfo.empty() when it has
 * none.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only descriptors[0] is read; StreamInfo.fromTags converts the tags.
        return StreamInfo.fromTags(TrackInfo.read(descriptors[0]));
    }
}
