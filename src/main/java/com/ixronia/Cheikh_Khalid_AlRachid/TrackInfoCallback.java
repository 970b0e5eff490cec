/*
 * Takes the tags read for one AudioItem, writes Podcast32595's track-info fields from the item and
 * the tags, then swaps the dialogs. Order matters: resetTrackInfo runs before the fields are set,
 * and showDialog comes last so the dialog is built from the new values.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * Fills the track-info fields, then shows TRACK_INFO_DIALOG in place of STREAM_INFO_DIALOG. A null
 * info gives empty artist, album and year.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Podcast32595 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast32595 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(Podcast32595.STREAM_INFO_DIALOG);

        podcast.resetTrackInfo();

        // The title always comes from the item, not the tag, even when the tag has one.
        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared; no track info here supplies it.
        podcast.trackInfoShoutcast  = "";
        podcast.trackInfoDescription = item.description;

        podcast.maybeClickTrackInfoGenreFacet();

        podcast.showingTrackInfo = true;

        // Called after the fields are set, so it works on the values for this item.
        podcast.retrieveAndSetTrackInfoDescription();

        podcast.showDialog(Podcast32595.TRACK_INFO_DIALOG);
    }
} // TrackInfoCallback
