package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Page-load callback for one track. A loaded page goes to handleTrackPage.
 */
final class StreamInfoCallback implements PageLoader.Listener {
    final Podcast32595 podcast;
    final AudioItem item;

    StreamInfoCallback(Podcast32595 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    final public void onLoaded(PageResult result) {
        podcast.handleTrackPage(item, result);
    }

    @Override
    final public void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned html; any other code is ignored.
        switch (responseCode) {
        case -3:
        case -1:
            podcast.lastBadHtml = html;
            break;
        }
    }
} // StreamInfoCallback
