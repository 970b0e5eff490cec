/*
 * Checks AudioCacheService and the services around it: FileDownloader's refusal and cancellation,
 * how cached and offline requests end, the autoplay broadcast, and the saving, loading, merging
 * and deleting of cache files. Each test starts the service with the START action and loads
 * audio_cache.dat into it, settling after each step so that the load's work has run. Broadcast
 * results are caught by local receivers into replies. Waits go through harness.await, which pumps
 * system work until a status holds or ten seconds pass. The episode and live-stream uris are
 * served by PodcastHost, which the harness starts.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/** The rules downloads and the cache files rest on, through AudioCacheService and its helper services. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Shared prefix of the app's action and extra names; for example, X + "extra.ERROR_MESSAGE" is
     * an extra key.
     */
    private static final String X = "com.ixronia.Cheikh_Khalid_AlRachid.";
    private static final String EPISODE = PodcastHost.BASE_URL + "/Podcast32595/episode2.mp3";

    private Harness harness;
    private AudioCacheService cache;
    /**
     * Filled in arrival order by the receivers that listen registers, across all of a test's
     * listen calls.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void startCacheService() throws Exception {
        harness = new Harness();
        // The harness only creates the service when it pumps this intent, which is why cache is
        // read after settling.
        harness.app.startService(new Intent(X + "AudioCache.action.START", null, harness.app, AudioCacheService.class));
        harness.settle();
        cache = harness.service(AudioCacheService.class);
        cache.loadFile("audio_cache.dat");
        harness.settle();
    }

    /** Records the broadcasts with these actions. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(X + action);
        }
        // A filter matches only an intent whose categories it lists in full, so adding the default
        // category lets through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    private String lastReply() {
        // Strips the prefix, so a reply "...FileDownloader.broadcast.PROGRESS" reads
        // "FileDownloader.broadcast.PROGRESS"; with no reply yet, the empty string makes every
        // endsWith check fail.
        return replies.isEmpty() ? "" : replies.get(replies.size() - 1).getAction().replace(X, "");
    }

    private boolean downloadDirIsEmpty() {
        String[] files = new File(cache.cacheMap.getDirectory()).list();
        // A directory that does not exist lists as null and counts as empty.
        return files == null || files.length == 0;
    }

    @Test
    public void htmlReplyIsRefusedAndCancelStopsARunningDownloadWithoutAFile() {
        listen("FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS");
        String page = PodcastHost.BASE_URL + "/7.html";
        // The request is accepted at once; the content type is only refused once the download
        // runs, which leaves the ERROR status.
        assertTrue(cache.enqueueDownload(page, false));
        harness.await("html refused", () -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        // The first reply is the ERROR broadcast, whose message names the refused text/html type.
        assertTrue(replies.get(0).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        // The refused reply leaves no file in the download directory.
        assertTrue(downloadDirIsEmpty());

        // The live stream runs for seconds: cancelled after its first progress report.
        String live = PodcastHost.BASE_URL + "/live";
        assertTrue(cache.enqueueDownload(live, false));
        // A PROGRESS as the latest reply shows that the download is running before the cancel.
        harness.await("live download running", () -> lastReply().endsWith("PROGRESS"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(live));
        cache.cancelDownload(live);
        harness.await("cancelled", () -> cache.getStatus(live) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(live));
        // Cancelling removes the partial file and leaves the uri uncached.
        assertTrue(downloadDirIsEmpty());
    }

    @Test
    public void cachedOrOfflineRequestsLeaveTheForegroundForcedDownloadOverwritesAndDeleteWorksOffline() throws Exception {
        assertTrue(cache.enqueueDownload(EPISODE, false));
        harness.await("downloaded", () -> cache.getStatus(EPISODE) == CacheItem.CacheState.DOWNLOADED);
        // The size of the good download, compared later after the forced download overwrites the
        // corrupted file.
        File file = new File(cache.getCachedPath(EPISODE));
        long size = file.length();
        // Already cached: reported at once, without a count or the foreground.
        assertTrue(cache.enqueueDownload(EPISODE, false));
        // Foreground mode has ended because the request needs no download.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Overwrites the cached file with a single byte, so that only a new download can restore
        // its size.
        Files.write(file.toPath(), new byte[1]);
        // Passing true as the second argument, unlike the plain enqueueDownload, downloads again
        // even though the uri is already cached.
        assertTrue(cache.enqueueDownloadFull(EPISODE, true, false, null));
        harness.await("downloaded again", () -> cache.getStatus(EPISODE) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(size, file.length());

        // A type of -1 takes the phone offline, so the new download request is refused and returns
        // false.
        harness.setNetwork(-1);
        assertFalse(cache.enqueueDownload(PodcastHost.BASE_URL + "/live", false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Deleting needs no network: the file goes away and the uri is no longer cached.
        assertTrue(cache.deleteCache(EPISODE));
        harness.await("deleted offline", () -> !file.exists() && !cache.isCached(EPISODE));
    }

    @Test
    public void autoplayDownloadOfAnotherCacheFileTrackedHereFiresAndReportsOnce() {
        listen("AudioCache.broadcast.DOWNLOADED");
        // An immutable broadcast the service is given to fire once the download finishes; the
        // shadow application records it when sent.
        PendingIntent play = PendingIntent.getBroadcast(harness.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.enqueueDownloadFull(EPISODE, false, true, play));
        // The current file changes before the download runs, and the new one tracks the uri too.
        cache.loadFile("other.dat");
        // Gives the newly loaded map an entry for the uri, so two cache files now track it.
        cache.setProgress(EPISODE, 0);
        harness.await("downloaded", () -> cache.getStatus(EPISODE) == CacheItem.CacheState.DOWNLOADED);
        // Extra settling, so that a second DOWNLOADED or autoplay broadcast would be counted if
        // one had been sent.
        harness.settle();
        assertEquals(1, replies.size());
        // The autoplay intent fired once, even though two maps hold the uri.
        assertEquals(1, shadowOf(harness.app).getBroadcastIntents().stream().filter(i -> "autoplay".equals(i.getAction())).count());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        // A service started after this receiver hears the saver's SAVED after it, so the change
        // lands once the file is written, before the service has the confirmation.
        harness.app.stopService(new Intent(harness.app, AudioCacheService.class));
        // Settling lets the harness destroy the stopped service before the receiver below is
        // registered.
        harness.settle();
        IntentFilter saved = new IntentFilter(X + "AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs when the saver reports its write, and makes a change that the file just
                // written does not hold.
                cache.setStatus(EPISODE, CacheItem.CacheState.ERROR);
            }
        }, saved);
        // Restarting the service registers its own receivers after the one above, so this change
        // comes first.
        startCacheService();
        cache.setStatus(EPISODE, CacheItem.CacheState.DOWNLOADED);
        // First save: the file gets DOWNLOADED, and the SAVED broadcast then sets ERROR in memory.
        AudioCacheService.requestSaveCache(harness.app, cache);
        Thread.sleep(2); // the change comes later than the save's start
        harness.settle();
        // The second save must write the later change.
        AudioCacheService.requestSaveCache(harness.app, cache);
        harness.settle();
        // Reading the file itself, rather than the service's map, proves that ERROR reached disk.
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheMap.load(harness.app.getFileStreamPath("audio_cache.dat")).getStatus(EPISODE));
    }

    @Test
    public void cacheMapSurvivesSaveAndLoadThroughTheSaverAndLoader() {
        listen("AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED");
        // A map built in memory and registered under the file name, which is where the saver looks
        // it up.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(EPISODE, "/data/episode2.mp3");
        map.setDownloaded(EPISODE, true);
        map.setProgressAndStatus(EPISODE, 4200, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap("round_trip.dat", map);
        harness.app.startService(new Intent(harness.app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "round_trip.dat"));
        harness.await("saved", () -> lastReply().endsWith("SAVED"));

        // Dropping the registration makes the loaded map come only from the file.
        AudioCacheService.registerCacheMap("round_trip.dat", null);
        harness.app.startService(new Intent(harness.app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "round_trip.dat"));
        harness.await("loaded", () -> lastReply().endsWith("LOADED"));
        // replies[0] is SAVED; the LOADED reply names the file it loaded.
        assertEquals("round_trip.dat", replies.get(1).getStringExtra(X + "extra.FILENAME"));
        CacheItem item = AudioCacheService.getCacheMap("round_trip.dat").getCacheItem(EPISODE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.preDownloaded);
        assertEquals("/data/episode2.mp3", item.filePath);
        assertEquals(4200, item.progress);
    }

    @Test
    public void perScreenCacheFileIsMergedThenDeletedAndNotMergedAgain() throws Exception {
        File screenFile = harness.app.getFileStreamPath("Podcast32595_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        // An older per-screen cache file that holds progress for the episode only.
        old.setProgress(EPISODE, 1234);
        old.save(screenFile);
        // The main map holds an entry of its own that the merge must keep.
        cache.setProgress(PodcastHost.BASE_URL + "/live", 99);

        cache.mergeAndDeleteCache("Podcast32595_cache.dat");
        harness.await("merged file deleted", () -> !screenFile.exists());
        // The merge adds the file's entries and keeps the existing ones.
        assertEquals(1234, cache.getProgress(EPISODE));
        assertEquals(99, cache.getProgress(PodcastHost.BASE_URL + "/live"));
        // No map stays registered under the merged file's name.
        assertNull(AudioCacheService.getCacheMap("Podcast32595_cache.dat"));

        old.save(screenFile);
        cache.mergeAndDeleteCache("Podcast32595_cache.dat");
        harness.settle();
        // A second copy of the file is left alone, because a name already merged is not merged
        // again.
        assertTrue(screenFile.exists());
    }

    @Test
    public void deletingAMissingFileReportsFalse() {
        final List<Boolean> results = new ArrayList<>();
        // FileDeleter reports its result to the callback; a path with no file gives false.
        new FileDeleter(results::add).execute(new File(harness.app.getFilesDir(), "missing.mp3").getPath());
        harness.await("delete result", () -> !results.isEmpty());
        assertFalse(results.get(0));
    }
}
