/*
 * Follows the same steps as TrackInfoCallback with no tags, except that
 * retrieveAndSetTrackInfoDescription runs before the title and description are assigned here
 * rather than after.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Fallback that shows TRACK_INFO_DIALOG with only the item's title and description. Artist,
 * album and year stay empty.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast32595 podcast;
    final AudioItem item;

    TrackInfoErrorRunnable(Podcast32595 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    final public void run() {
        podcast.removeDialog(Podcast32595.STREAM_INFO_DIALOG);

        podcast.resetTrackInfo();

        podcast.retrieveAndSetTrackInfoDescription();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast  = "";
        podcast.trackInfoDescription = item.description;

        podcast.maybeClickTrackInfoGenreFacet();

        podcast.showingTrackInfo = true;

        // Shown last, once every field has been assigned.
        podcast.showDialog(Podcast32595.TRACK_INFO_DIALOG);
    }
} // TrackInfoErrorRunnable
