/*
 * Holds a Podcast32595 activity and, when run, changes its dialogs and shows a toast;
 * Toast.makeText needs a thread with a Looper, so it is normally posted to the main thread.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: closes STREAM_INFO_DIALOG and shows a long toast instead of the
 * track-info dialog.
 */
final class ClearTrackInfoRunnable implements Runnable {
    final Podcast32595 podcast;

    ClearTrackInfoRunnable(Podcast32595 podcast) {
        this.podcast = podcast;
    }

    @Override
    final public void run() {
        podcast.removeDialog(Podcast32595.STREAM_INFO_DIALOG);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
} // ClearTrackInfoRunnable
