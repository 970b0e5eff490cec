package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Podcast32594's live-stream query: execute(streamUri) reads the stream's status page and genre
 * (PageLoader.load) and delivers the parsed StreamInfo, StreamInfo.empty() on any failure.
 */
final class ShoutcastMetadataTask extends MetadataTask<String> {

    ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        return StreamInfo.parse(PageLoader.load(uris[0]));
    }
}
