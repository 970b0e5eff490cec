/*
 * Drives downloads end to end through the Podcast32595 and Podcast32594 screens, with DOWNLOAD
 * stored as the play mode in the default shared preferences so that an episode screen's play
 * button downloads. The harness pumps the activities and services the screens start, and the tests
 * read results from view texts and from AudioCacheService. The first test follows one episode file
 * from its download, through local playback with the host stopped and a simulated restart while
 * offline, to its deletion from the list's context menu. The other two check that a download
 * records no position from another track, and that a list screen keeps its download mark offline.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String EPISODE = PodcastHost.BASE_URL + "/Podcast32595/episode1.mp3";

    private static String rowStatus(Podcast32595 list, int row) {
        // The recycler's first child holds the rows; row is a position among them, and that row's
        // status_text is read.
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.status_text)).getText().toString();
    }

    private static Podcast32595_Episode openEpisode(Harness harness, Podcast32595 list) {
        // Clicking row 0 starts the episode activity, which settling lets the harness build and
        // push on top.
        list.onItemClick(0);
        harness.settle();
        return (Podcast32595_Episode) harness.top();
    }

    private static void awaitLocalPlay(Harness harness, Podcast32595_Episode episode) {
        episode.findViewById(R.id.play).performClick();
        // The service may not exist yet when the click is made, hence the null check before each
        // query.
        harness.await("playing the cached file", () -> harness.service(AudioService.class) != null
                && harness.service(AudioService.class).isPlaying()
                && harness.service(AudioService.class).isPlayingLocalFile());
    }

    @Test
    public void downloadModeDownloadsThenPlaysCachedFileAfterRestartUntilDeleted() throws Exception {
        Harness harness = new Harness();
        // commit writes at once, so the screens read DOWNLOAD mode when they start.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast32595 list = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        final Podcast32595_Episode episode = openEpisode(harness, list);
        final TextView status = episode.findViewById(R.id.status_text);
        final View bar = episode.findViewById(R.id.download_progress);
        // What the screen shows right after each progress report (registered after its own receiver).
        final List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the status text, with " [bar]" appended while the progress bar is
                // visible.
                shown.add(status.getText() + (bar.getVisibility() == View.VISIBLE ? " [bar]" : ""));
            }
        }, progress);

        episode.findViewById(R.id.play).performClick();
        harness.await("downloaded", () -> "Downloaded".contentEquals(status.getText()));
        // The first report already shows the downloading text with the 12 kB total and the bar
        // visible; on failure the message lists everything that was shown.
        assertTrue(shown.toString(), shown.get(0).matches("Downloading .+ of 12 kB \\[bar\\]"));
        // The bar is hidden once the download is done.
        assertEquals(View.GONE, bar.getVisibility());
        String path = harness.service(AudioCacheService.class).getCachedPath(EPISODE);
        assertTrue(new File(path).isFile());

        // With the host stopped, only the cached file can play.
        PodcastHost.stop();
        awaitLocalPlay(harness, episode);

        // The app ends: screens closed, services stopped, the process and its memory gone.
        harness.finishTop();
        harness.finishTop();
        harness.app.stopService(new Intent(harness.app, AudioService.class));
        harness.app.stopService(new Intent(harness.app, AudioCacheService.class));
        harness.settle();
        // Clears the static map registry, since a fresh process would start without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        // Offline, the list's cache sync still finds the file on disk.
        harness.setNetwork(-1);
        list = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        final Podcast32595 newList = list;
        // The row can read Downloaded only from what the list finds on disk, because the map was
        // cleared and the network is off.
        harness.await("row marked downloaded", () -> "Downloaded".equals(rowStatus(newList, 0)));
        harness.settle();
        assertTrue(harness.service(AudioCacheService.class).isCached(EPISODE));
        // Back on WiFi before opening the episode, and play still picks the local file.
        harness.setNetwork(ConnectivityManager.TYPE_WIFI);
        awaitLocalPlay(harness, openEpisode(harness, list));
        // Closes the episode screen so that the list is on top again for its context menu.
        harness.finishTop();

        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, 0);
        MenuItem delete = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item with group 19; delete stays null if no item matches.
            if (menu.getItem(i).getGroupId() == 19) {
                delete = menu.getItem(i);
            }
        }
        list.onContextItemSelected(delete);
        // Deleting from the menu removes both the file and the cached mark.
        harness.await("file deleted and unmarked", () -> !new File(path).exists()
                && !harness.service(AudioCacheService.class).isCached(EPISODE));
    }

    @Test
    public void downloadWhileAnotherTrackPlaysSavesNoPositionOfThatTrack() throws Exception {
        Harness harness = new Harness();
        Podcast32595 list = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        list.onItemClick(1);
        harness.settle();
        harness.top().findViewById(R.id.play).performClick();
        harness.await("episode 2 playing", () -> harness.service(AudioService.class).isPlaying());
        // Five seconds of playback give episode 2 a position that must not reach episode 1's
        // entry.
        harness.advance(5_000);
        harness.finishTop();
        // DOWNLOAD mode is set only now, so episode 2 was streamed rather than downloaded.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast32595_Episode episode = openEpisode(harness, list);
        episode.findViewById(R.id.play).performClick();
        harness.await("downloaded", () -> "Downloaded".contentEquals(((TextView) episode.findViewById(R.id.status_text)).getText()));
        // Nothing of episode 2's five seconds: the episode starts at its beginning.
        assertTrue(harness.service(AudioCacheService.class).getProgress(EPISODE) <= 0);
    }

    /** Offline, the other podcast's list keeps the mark of an episode it downloaded when it comes back. */
    @Test
    public void podcast32594KeepsADownloadOffline() throws Exception {
        Harness harness = new Harness();
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        // Built outside harness.launch, so the harness stack does not hold the list; the test
        // drives the list's lifecycle itself, and the episode screen becomes the only tracked
        // screen.
        ActivityController<Podcast32594> list = Robolectric.buildActivity(Podcast32594.class, new Intent(Intent.ACTION_MAIN)).setup();
        harness.settle();
        // Waits for the feed to give five titles before tapping a row.
        harness.await("feed", () -> ListScreensTest.titles(list.get()).size() == 5);
        list.get().onItemClick(1);
        harness.settle();
        list.pause().stop(); // covered by the episode screen
        // top() is the episode screen that the tap started, the only screen the harness tracks.
        harness.top().findViewById(R.id.play).performClick();
        String uri = PodcastHost.BASE_URL + "/Podcast32594/episode2.mp3";
        harness.await("downloaded", () -> harness.service(AudioCacheService.class).isCached(uri));
        // The phone goes offline before the list comes back, so the list returns without a
        // network.
        harness.setNetwork(-1);
        harness.finishTop();
        // The list is resumed by hand, because the harness does not track it and so does not
        // restart it when the episode screen closes.
        list.restart().resume();
        harness.settle();
        assertTrue(harness.service(AudioCacheService.class).isCached(uri));
    }
}
