package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Podcast32594's bundled-file query. A file has no stream details, and Podcast32594's dialog
 * shows only title and description for it, so this closes the descriptors and delivers
 * StreamInfo.empty().
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        return StreamInfo.empty();
    }
}
