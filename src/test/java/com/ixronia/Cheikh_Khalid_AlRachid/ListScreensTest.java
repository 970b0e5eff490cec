/*
 * Checks that both list screens fill their lists, using three witnesses: the names of the
 * Podcast32594 playlist manager's local broadcasts, PodcastHost's request count for the feed, and
 * the titles held by the recycler's adapter. The single test runs in phases. The first start
 * fetches the feed once. Two restarts load the saved file without fetching. Refresh fetches once
 * more, and a stopped host ends in ERROR. The received-name list is cleared between phases so each
 * phase is judged only on its own broadcasts. Finally Podcast32595 must show its resource titles.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private static final String FEED = "/Podcast32594/feed.xml";
    /**
     * The prefix of every manager broadcast action. record strips it, so the list holds names such
     * as PLAYLIST_SAVED.
     */
    private static final String BROADCAST = "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32594.PlaylistManager.broadcast.";

    /**
     * Podcast32594's first start: LOAD finds no file, EXPAND fetches the feed, SAVE; restarts
     * load the file; Refresh expands. Podcast32595 lists its tracks at once.
     */
    @Test
    public void eachScreenListsItsEpisodes() throws Exception {
        Harness harness = new Harness();
        List<String> broadcasts = record(harness.app);
        // Feed fetches are compared with this baseline rather than with zero, so requests made
        // earlier in the run do not change the outcome.
        int fetches = PodcastHost.requestCount(FEED);

        Podcast32594 screen = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
        // SAVED is the last of the three broadcasts, so waiting for it lets the next line assert
        // the full order.
        harness.await("saved", () -> broadcasts.contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(fetches + 1, PodcastHost.requestCount(FEED));
        List<String> rows = titles(screen);
        assertEquals(List.of("Feed Episode Three", "Feed Episode Two", "Feed Episode One", "Live stream",
                "Bundled episode"), rows);

        // A new screen in the same process, then one after the manager's playlist is gone (a new process).
        for (int restart = 0; restart < 2; restart++) {
            harness.finishTop(); // onStop saves the list
            broadcasts.clear();
            if (restart == 1) {
                // On the second round the manager's in-memory playlist is cleared, so the list can
                // only come from the saved file.
                Podcast32594_PlaylistManager.setCurrentPlaylist(null);
            }
            screen = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
            harness.await("loaded", () -> broadcasts.contains("PLAYLIST_SAVED"));
            assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(rows, titles(screen));
            // The count stays at baseline plus one, which shows neither restart fetched the feed.
            assertEquals(fetches + 1, PodcastHost.requestCount(FEED));
        }

        // Refresh: the spinner runs while the feed is fetched again.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item carries an action view (the spinner). It must be
        // null again once EXPANDED arrives.
        assertNotNull(refresh.getActionView());
        harness.await("expanded", () -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(fetches + 2, PodcastHost.requestCount(FEED));
        assertEquals(rows, titles(screen));

        // A feed that can't be fetched: ERROR, and the spinner stops.
        PodcastHost.stop();
        try {
            refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            screen.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            harness.await("error", () -> broadcasts.contains("ERROR"));
            assertNull(refresh.getActionView());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast32594_PlaylistManager.readStatus(screen));
        } finally {
            // Restarted in finally so a failed assertion does not leave the host down for later
            // tests.
            PodcastHost.start();
        }

        Podcast32595 built = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        // Podcast32595 needs no broadcast wait: its rows must equal its title resource array, in
        // order.
        assertEquals(Arrays.asList(built.getResources().getStringArray(R.array.Podcast32595_track_titles)),
                titles(built));
    }

    /** The manager's broadcasts, by their last name part, in order. */
    static List<String> record(Context context) {
        // The returned list is filled by the receiver as broadcasts arrive. The receiver is never
        // unregistered, so callers clear the list between phases.
        List<String> names = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only when it holds every category of the intent, so this admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, the action BROADCAST + "PLAYLIST_SAVED" is stored as
                // "PLAYLIST_SAVED".
                names.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        return names;
    }

    static List<String> titles(android.app.Activity screen) {
        // Assumes the recycler's adapter is a PlaylistAdapter holding AudioItems; anything else
        // throws ClassCastException.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }
}
