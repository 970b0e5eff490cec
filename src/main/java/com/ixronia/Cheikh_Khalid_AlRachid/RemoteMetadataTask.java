package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Podcast32594's remote-file query. A file has no stream details, and Podcast32594's dialog
 * shows only title and description for it, so this delivers StreamInfo.empty().
 */
final class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        return StreamInfo.empty();
    }
}
