/*
 * Drives SetRingtoneService once for each default sound type and once with a track it cannot copy,
 * then checks the outcome in the media store and in RingtoneManager. The list screen supplies two
 * items, and the bytes each copy must hold are read straight from that item's source. A receiver
 * on LocalBroadcastManager records each result action, stripped of PREFIX, in arrival order. Every
 * helper call waits for the list to grow by one, so the calls must run in sequence. The final call
 * must add "ERROR" and leave the ringtone default as it was.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, started by its intent, makes a track a default sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Shared by the intent extras and by both result actions; the receiver cuts it off, so results
     * holds only "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.ixronia.Cheikh_Khalid_AlRachid.SetRingtoneService.";

    @Test
    public void setsEachSoundTypeAndReportsATrackItCannotCopy() throws Exception {
        Harness harness = new Harness();
        // The phone's part: the media store answers (the harness mounts external storage).
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Podcast32595 screen = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The test expects row 0 to come from its URL and row 3 from the bundled asset; the byte
        // arrays read below are what each copy must equal.
        AudioItem remote = (AudioItem) adapter.getItem(0);
        AudioItem asset = (AudioItem) adapter.getItem(3);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered before any start so no result is lost; the list keeps arrival order, which
        // the index checks below rely on.
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);

        // Reference bytes come from the sources themselves, not through the service, so a copy
        // that truncates or alters the file fails the byte comparison.
        byte[] assetBytes = read(harness.app.getAssets().open("Podcast32595/bundled_episode.mp3"));
        byte[] remoteBytes = read(new URL(remote.uri).openStream());
        // The order fixes the expected list sizes: ringtone gives 1, notification 2, alarm 3, and
        // the failing call below must bring it to 4.
        assertSound(harness, results, asset, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, assetBytes);
        assertSound(harness, results, remote, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, remoteBytes);
        assertSound(harness, results, asset, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, assetBytes);

        // Taken before the failing call so the last assertion can show the error changed nothing.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE);
        AudioItem missing = new AudioItem(podcasthost.PodcastHost.BASE_URL + "/Podcast32595/missing.mp3", AudioItem.Source.REMOTE);
        start(harness, missing, RingtoneManager.TYPE_RINGTONE);
        // Four because the three assertSound calls already added one result each.
        harness.await("error", () -> results.size() == 4);
        assertEquals("ERROR", results.get(3));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Starts the service for the item and checks the default sound it leaves behind. */
    private static void assertSound(Harness harness, List<String> results, AudioItem item, int type, String folder,
            String flag, byte[] bytes) throws Exception {
        // The next result's position, e.g. with two results already in, count is 3 and
        // results.get(2) must be "RINGTONE_SET".
        int count = results.size() + 1;
        start(harness, item, type);
        harness.await("sound set", () -> results.size() == count);
        assertEquals("RINGTONE_SET", results.get(count - 1));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(harness.app, type);
        // The projection order fixes the column indexes read below: 0 is the file path, 1 the
        // title and 2 the type's flag column.
        try (Cursor row = harness.app.getContentResolver().query(sound,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, flag}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The copy must sit directly in the public folder for that sound type, not in a
            // subfolder.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            assertEquals(item.title, row.getString(1));
            // A value of 1 in the type's flag column marks the row as that kind of sound.
            assertEquals(1, row.getInt(2));
        }
    }

    /** The intent the list screens' setAsRingtone builds. */
    private static void start(Harness harness, AudioItem item, int type) {
        Intent intent = new Intent(harness.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Podcast32595");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        harness.app.startService(intent);
    }

    /**
     * try-with-resources closes the stream even when reading throws; readAllBytes reads to the
     * end.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
