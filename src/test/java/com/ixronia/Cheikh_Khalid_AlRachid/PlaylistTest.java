/*
 * Tests the rules under the episode lists, with Podcast32594 resource data built by bundled as the
 * sample playlist. The checks cover the PlaylistLoader save/load round trip, the manager's LOAD
 * checks on file age and content, delivery of a refreshed list to the playing service, EXPAND
 * after CANCEL, and cancelling a feed read that blocks. load rewrites the saved file's timestamp,
 * starts a LOAD through the service, and waits for the first broadcast. It returns that broadcast
 * together with the status the manager stored. Several tests and helpers share FILE in the app's
 * private files.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Rules the episode lists rest on: the playlist file, its max age, cancel, the other forms of feed dates. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Podcast32594_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private static final long DAY = 86400000L;

    /**
     * Returns a configured expander; callers call build() for a Playlist.
     */
    private static Playlist.PlaylistExpander bundled(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Podcast32594/podcast_playlist_816281_409637_32594";
        expander.itemClassName = Podcast32594_Episode.class.getName();
        return expander.fromResources(context, R.array.Podcast32594_track_files,
                R.array.Podcast32594_track_titles, R.array.Podcast32594_track_descriptions,
                R.array.Podcast32594_track_types);
    }

    @Test
    public void loaderSavesEveryFieldAndLoadsItBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = bundled(context).build();
        // Sets a date and a duration on one item and clears another's description, so the round
        // trip covers both filled and null fields.
        playlist.getItem(2).date = "Tue, 05 Mar 2024 07:00:00 +0100";
        playlist.getItem(2).duration = 75;
        playlist.getItem(1).description = null;
        // The current index is saved with the list and must come back as 2.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        Playlist loaded = loader.parse(context);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.className, loaded.className);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem a = playlist.getItem(i);
            AudioItem b = loaded.getItem(i);
            // List.of rejects null elements, so nullable strings go through String.valueOf. A null
            // then compares as "null".
            assertEquals(List.of(a.uri, a.source, String.valueOf(a.title), String.valueOf(a.description),
                    String.valueOf(a.date), a.duration), List.of(b.uri, b.source, String.valueOf(b.title),
                    String.valueOf(b.description), String.valueOf(b.date), b.duration));
        }
        // String.valueOf alone could not tell a null from the text "null"; this proves the null
        // survives as null.
        assertNull(loaded.getItem(1).description);
    }

    /**
     * The manager's LOAD: a file older than MAX_AGE, or stamped in the future, is stale; 0 turns the
     * check off. A file without tracks is an ERROR_LOADING.
     */
    @Test
    public void managerLoadsOnlyFilesWithinMaxAge() throws Exception {
        Harness harness = new Harness();
        new Playlist.PlaylistLoader(bundled(harness.app).build()).save(harness.app, FILE);
        long now = System.currentTimeMillis();
        // Each case as timestamp / max age: two days old / one day is STALE; half a day old / one
        // day is FRESH; half a day in the future / one day is STALE; half a day in the future / 0
        // is FRESH, because 0 turns the check off.
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", load(harness, now - 2 * DAY, DAY));
        assertEquals("[PLAYLIST_LOADED] FRESH", load(harness, now - DAY / 2, DAY));
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", load(harness, now + DAY / 2, DAY));
        assertEquals("[PLAYLIST_LOADED] FRESH", load(harness, now + DAY / 2, 0));
        harness.app.deleteFile(FILE);
        // With no file, load skips rewriting the timestamp, and the manager reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", load(harness, now, DAY));
        try (FileOutputStream out = harness.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Valid JSON whose tracks array is empty must give ERROR_LOADING, not NOT_FOUND.
            out.write("{\"tracks\": []}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", load(harness, now, DAY));

        // The other podcast's manager, on the same file.
        List<String> statuses = statusesOf(harness, "PLAYLIST_NOT_LOADED");
        // The Podcast32595 manager reads the same empty file and must report ERROR_LOADING as the
        // broadcast's STATUS extra.
        harness.app.startService(Podcast32595_PlaylistManager.createLoadIntent(harness.app, FILE));
        harness.await("not loaded", () -> !statuses.isEmpty());
        assertEquals(List.of("ERROR_LOADING"), statuses);
    }

    /** A Refresh that ends after the list screen closed hands the playing service the new list. */
    @Test
    public void expandedListReachesTheServiceWithNoScreenOpen() throws Exception {
        Harness harness = new Harness();
        Podcast32594 screen = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
        harness.await("feed", () -> ListScreensTest.titles(screen).size() == 5);
        screen.findViewById(R.id.play).performClick();
        harness.await("playing", () -> harness.service(AudioService.class).isPlaying());
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The screen closes right after Refresh, so the expansion finishes with no screen open.
        harness.finishTop();
        assertEquals(PlaylistStatus.SAVED, Podcast32594_PlaylistManager.readStatus(harness.app));
        // assertSame requires the very instance the manager holds, not just an equal list.
        assertSame(Podcast32594_PlaylistManager.getCurrentPlaylist(), harness.service(AudioService.class).getPlaylist());
    }

    /** An EXPAND handled after a CANCEL reports the cancel, once. */
    @Test
    public void expandAfterCancelIsReportedCancelledOnce() throws Exception {
        Harness harness = new Harness();
        String prefix = Podcast32595_PlaylistManager.getPackagePrefix();
        List<String> errors = statusesOf(harness, "ERROR");
        // Preloads a playlist so the EXPAND has a list to work on.
        Podcast32595_PlaylistManager.setLoadedPlaylist(bundled(harness.app).build());
        // Built directly rather than started, so CANCEL and EXPAND can be delivered in a fixed
        // order on this thread.
        Podcast32595_PlaylistManager manager = Robolectric.buildService(Podcast32595_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        // Runs the main looper so the queued local broadcasts reach the receiver before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one ERROR broadcast, carrying the CANCELLED_EXPANDING status.
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast32595_PlaylistManager.getStatus(harness.app));
    }

    /** The STATUS of each Podcast32595 manager broadcast of the given name, in order. */
    private static List<String> statusesOf(Harness harness, String broadcast) {
        List<String> statuses = new ArrayList<>();
        // Matches one broadcast name only. CATEGORY_DEFAULT is added for the same category rule
        // record relies on.
        IntentFilter filter = new IntentFilter(Podcast32595_PlaylistManager.getPackagePrefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return statuses;
    }

    private static String load(Harness harness, long timestamp, long maxAge) throws Exception {
        java.io.File file = harness.app.getFileStreamPath(FILE);
        if (file.exists()) {
            // Only the timestamp field changes; the tracks are written back unchanged.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // A fresh recorder per call, so earlier receivers' lists do not mix into this result.
        List<String> broadcasts = ListScreensTest.record(harness.app);
        Intent intent = Podcast32594_PlaylistManager.createLoadIntent(harness.app, FILE);
        harness.app.startService(intent.putExtra(
                "com.ixronia.Cheikh_Khalid_AlRachid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        harness.await("load", () -> !broadcasts.isEmpty());
        // Gives, for example, "[PLAYLIST_LOADED] FRESH": the first broadcast names, then the
        // stored status.
        return broadcasts + " " + Podcast32594_PlaylistManager.readStatus(harness.app);
    }

    @Test
    public void cancelBreaksOffAFeedBeingRead() throws Exception {
        // Port 0 picks a free port. The server accepts the connection but never replies, so build
        // blocks while reading the feed.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://localhost:" + silent.getLocalPort() + "/feed.xml";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast32594/x", null)
                    .expand(new String[] {url}, new String[] {"feed"}, new String[] {""}, new String[] {"podcast"});
            // Starts non-null, so the later assertNull proves build returned null rather than
            // never assigning.
            Playlist[] result = {bundled(RuntimeEnvironment.getApplication()).build()};
            Thread build = new Thread(() -> result[0] = expander.build());
            build.start();
            try (Socket reader = silent.accept()) {
                // One byte read proves the request arrived before cancel is called.
                reader.getInputStream().read(); // the request has come: the feed is being read
                expander.cancel();
                build.join(10_000);
            }
            // join waits at most 10 s. A thread still alive would mean cancel did not end the
            // blocked read.
            assertFalse(build.isAlive());
            assertNull(result[0]);
            assertTrue(expander.isCancelled());
        }
    }

    @Test
    public void dateParserReadsFeedDates() {
        // Two feed date forms, one with a two-digit year and zone name and one with a weekday and
        // Z, must parse to the same instant.
        assertEquals(1709622000000L, DateParser.parse("05 Mar 24 07:00 GMT").getTime());
        assertEquals(1709622000000L, DateParser.parse("Tue, 05 Mar 2024 07:00:00 Z").getTime());
        // Text in no known form gives null, not an exception.
        assertNull(DateParser.parse("last Tuesday"));
    }
}
