/*
 * Ties one AudioItem to a PageLoader.Listener, so that a page result, which does not carry the
 * item, reaches Podcast32595 together with the item it was requested for.
 */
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
    final public void onError(String uri, int responseCode) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_IO keep the returned uri; any other code is ignored.
        switch (responseCode) {
        case PageLoader.ERROR_NOT_STATUS_PAGE:
        case PageLoader.ERROR_IO:
            // Stored in the screen's shared field, replacing any uri stored earlier.
            podcast.lastBadStreamUri = uri;
            break;
        }
    }
} // StreamInfoCallback
