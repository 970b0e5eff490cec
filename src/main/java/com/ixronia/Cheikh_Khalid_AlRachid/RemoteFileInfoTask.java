/*
 * Runs the blocking tag read on the AsyncTask worker thread and passes the result to the listener
 * on the UI thread, where it may touch views.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Podcast32595's remote-file load: execute(uri) reads the ID3 tag at the start of the file over
 * HTTP, then hands the TrackInfo, or null when there is none, to the listener.
 */
final class RemoteFileInfoTask extends TrackInfoLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteFileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first uri is used, so execute needs at least one argument.
        return TrackInfo.read(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
