/*
 * Subclasses implement only doInBackground, which builds the StreamInfo off the main thread; the
 * base keeps the listener given at construction and forwards that result to it unchanged.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.os.AsyncTask;

/**
 * Base of Podcast32594's track-info queries: each delivers one StreamInfo, StreamInfo.empty()
 * when there are no details (stream status or file tags), to the listener on the UI thread. A
 * cancelled task delivers nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    interface Listener {
        void onMetadataReady(StreamInfo info);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onMetadataReady(info);
    }
}
