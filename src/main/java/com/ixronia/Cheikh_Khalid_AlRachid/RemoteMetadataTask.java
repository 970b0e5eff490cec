/*
 * Does the same background read as RemoteFileInfoTask, but fromTags turns the TrackInfo into a
 * StreamInfo, so a missing tag and a failed request both reach the listener as empty().
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Podcast32594's remote-file query: execute(uri) reads the file's ID3 tags over HTTP and delivers
 * its title tag as the song title, StreamInfo.empty() when it has none or cannot be read.
 */
final class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        return StreamInfo.fromTags(TrackInfo.read(uris[0]));
    }
}
