/*
 * doInBackground keeps the uri in a field because onPostExecute receives only the PageResult while
 * onError needs the uri. The field is written on the worker thread and read afterwards on the UI
 * thread.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import java.net.HttpURLConnection;

/**
 * Podcast32595's live-stream load: execute(streamUri) fetches the stream's status page and genre
 * (PageLoader.load). A page that parses goes to Listener.onLoaded; anything else goes to
 * Listener.onError with the stream uri and a code (see PageLoader.Listener).
 */
final class StreamInfoTask extends TrackInfoLoadTask<String, PageResult> {

    private final PageLoader.Listener listener;
    private String uri;

    StreamInfoTask(PageLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PageResult doInBackground(String... uris) {
        uri = uris[0];
        return PageLoader.load(uri);
    }

    @Override
    protected void onPostExecute(PageResult result) {
        // Checked first, so a non-200 result is reported with its own code and is never parsed.
        if (result.responseCode != HttpURLConnection.HTTP_OK) {
            listener.onError(uri, result.responseCode);
        } else if (StreamInfo.parse(result) == StreamInfo.empty()) {
            listener.onError(uri, PageLoader.ERROR_NOT_STATUS_PAGE);
        } else {
            listener.onLoaded(result);
        }
    }
}
