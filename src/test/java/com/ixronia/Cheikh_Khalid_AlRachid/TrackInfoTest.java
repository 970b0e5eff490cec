/*
 * Tests the "Track info" dialog on both list screens and the parsers it relies on, StreamInfo for
 * a stream's status page and TrackInfo for ID3 tags. select builds a row's context menu and passes
 * its "Track info" item to the screen. openTrackInfo then waits for a showing dialog whose title
 * starts with the expected text, and close presses its positive button. Hidden text views read as
 * "", so "" means the detail is not shown. Tests that stop PodcastHost to make the status page
 * unreachable start it again in finally, so the host is running for what follows.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import podcasthost.PodcastHost;

/** A row's "Track info" on both list screens, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The live row's stream; the bad-status-page test expects the screen to record exactly this
     * URI.
     */
    private static final String LIVE = PodcastHost.BASE_URL + "/live";

    @Test
    public void podcast32595ShowsStreamDetailsAndFileTags() throws Exception {
        Harness harness = new Harness();
        Podcast32595 screen = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        // Row 2 is the live row on this screen; its title text carries more after the row name,
        // separated by a blank line.
        assertStreamInfo(harness, screen, 2, "Live stream\n\nTalk");
        Dialog dialog = openTrackInfo(harness, screen, 0, "Episode 1");
        // Artist, album and year joined by "|", as tags builds them.
        assertEquals("Host Omar|Podcast32595 Files|2022", tags(dialog));
        close(harness, dialog);
        dialog = openTrackInfo(harness, screen, 3, "Bundled episode");
        assertEquals("Host Omar|Podcast32595 Extras|2020", tags(dialog));
        // A file row shows no stream details.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void podcast32594ShowsSongTitleAndFileTitleTags() throws Exception {
        Harness harness = new Harness();
        Podcast32594 screen = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter is set only once the feed has loaded, hence the null check before counting
        // its five rows.
        harness.await("feed expanded", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertStreamInfo(harness, screen, 3, "Live stream\n\nMorning Talk");
        Dialog dialog = openTrackInfo(harness, screen, 2, "Feed Episode One");
        // Row name, blank line, then the title read from the file's tags; here the two happen to
        // be equal.
        assertEquals("Feed Episode One\n\nFeed Episode One", text(dialog, R.id.title_text));
        assertEquals("The first episode: an introduction to the show.", text(dialog, R.id.description_text));
        close(harness, dialog);
        dialog = openTrackInfo(harness, screen, 4, "Bundled episode");
        assertEquals("Bundled episode\n\nBundled Talk One", text(dialog, R.id.title_text));
        close(harness, dialog);

        // A status page that can't be had: the dialog still opens, with the title alone.
        PodcastHost.stop();
        try {
            dialog = openTrackInfo(harness, screen, 3, "Live stream");
            // An exact match: nothing is appended to the row name.
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.shoutcast_text));
        } finally {
            PodcastHost.start();
        }
    }

    @Test
    public void podcast32595RemembersABadStatusPageAndSkipsItNextTime() throws Exception {
        Harness harness = new Harness();
        Podcast32595 screen = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        PodcastHost.stop();
        try {
            // select rather than openTrackInfo, because a wait dialog appears instead of the track
            // info dialog.
            select(screen, 2);
            harness.await("bad status page recorded", () -> LIVE.equals(screen.lastBadStreamUri));
            // The wait dialog stays until the user cancels it.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            // Cancelled before the host restarts, so the screen finishes with the failure it
            // recorded.
            wait.cancel();
            harness.settle();
        } finally {
            PodcastHost.start();
        }
        Dialog dialog = openTrackInfo(harness, screen, 2, "Live stream");
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // Zero requests for this path is the test's evidence that the remembered bad page was not
        // fetched again.
        assertEquals(0, PodcastHost.requestCount("/7.html"));
    }

    @Test
    public void statusPageParsesOnlyInItsOwnForm() {
        // Fields 0, 2 and 4 give current, peak and unique listeners; the song title is everything
        // after the sixth comma, commas kept.
        StreamInfo commas = StreamInfo.parse(new PageResult("<html><body>3,1,5,100,2,128,Song, with commas</body></html>", 200, ""));
        assertEquals(3, commas.currentListeners);
        assertEquals(2, commas.uniqueListeners);
        assertEquals(5, commas.peakListeners);
        assertEquals("Song, with commas", commas.getSongTitle());

        // Too few fields, non-numeric fields, a page without the comma form and a failed load all
        // yield the same shared empty instance.
        assertSame(StreamInfo.empty(), StreamInfo.parse(new PageResult("<html><body>3,1,5,100</body></html>", 200, "")));
        assertSame(StreamInfo.empty(), StreamInfo.parse(new PageResult("<html><body>a,b,c,d,e,f,g</body></html>", 200, "")));
        assertSame(StreamInfo.empty(), StreamInfo.parse(new PageResult("not a status page", 200, "")));
        assertSame(StreamInfo.empty(), StreamInfo.parse(new PageResult(null, PageLoader.ERROR_IO, "")));
    }

    @Test
    public void id3ReaderTakesV24TagsAndNothingFromAnUntaggedFile() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        v24Frame(frames, "TIT2", "Tïtle");
        v24Frame(frames, "TCON", "Talk");
        v24Frame(frames, "TPE1", "Ärtist");
        v24Frame(frames, "TDRC", "2019-05-01");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header is "ID3", version 4, revision 0, flags 0, then a four-byte syncsafe size of
        // which only the last byte is set; that holds while the frames total under 128 bytes (here
        // 17 + 15 + 18 + 21 = 71).
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(file);
        // Zero bytes after the tag, so the data does not end right at the last frame.
        file.write(new byte[256]);
        TrackInfo v24 = TrackInfo.read(descriptor(file.toByteArray()));
        // With no album frame, album comes out as ""; year is the first four characters of TDRC
        // "2019-05-01".
        assertEquals("Tïtle|Ärtist||2019", v24.title + "|" + v24.artist + "|" + v24.album + "|" + v24.year);

        // With no "ID3" header, read returns null rather than an empty TrackInfo.
        byte[] untagged = new byte[1040]; // MPEG audio frames only
        untagged[0] = (byte) 0xFF;
        untagged[1] = (byte) 0xFB;
        assertNull(TrackInfo.read(descriptor(untagged)));
    }

    /** A v2.4 text frame: syncsafe size, UTF-8 text (encoding byte 3). */
    private static void v24Frame(ByteArrayOutputStream out, String id, String text) throws Exception {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        // The frame size counts the encoding byte plus the text.
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        // Size in the last two syncsafe bytes, 7 bits each, e.g. 18 gives 0, 0, 0, 18 and 200
        // gives 0, 0, 1, 72; then two zero flag bytes and encoding byte 3.
        out.write(new byte[]{0, 0, (byte) (size >> 7), (byte) (size & 0x7f), 0, 0, 3});
        out.write(value);
    }

    private static AssetFileDescriptor descriptor(byte[] bytes) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The descriptor spans the whole temporary file, from offset 0 for bytes.length bytes.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
    }

    /** Opens the live row's track info while someone listens, so the host counts a listener. */
    private static void assertStreamInfo(Harness harness, Activity screen, int row, String title) throws Exception {
        // Reading a few bytes makes the connection really start, so the host counts this listener
        // before the dialog asks for the status page.
        HttpURLConnection listener = (HttpURLConnection) new URL(LIVE).openConnection();
        try {
            listener.getInputStream().read(new byte[16]);
            Dialog dialog = openTrackInfo(harness, screen, row, "Live stream");
            assertEquals(title, text(dialog, R.id.title_text));
            String details = text(dialog, R.id.shoutcast_text);
            // The details must report at least one listener and one unique listener, a maximum of
            // 100 and a bitrate of 32 kbps.
            assertTrue(details, details.matches("Stream is online\nListeners: [1-9]\\d* \\([1-9]\\d* unique\\)\n"
                    + "Peak listeners: [1-9]\\d*\nMax listeners: 100\nBitrate: 32 kbps"));
            close(harness, dialog);
        } finally {
            listener.disconnect();
        }
    }

    /** Long-presses the row and picks "Track info" from the menu the screen builds for it. */
    private static void select(Activity screen, int row) {
        // The recycler's first child is taken as the group of rows, and row indexes that group's
        // children.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(row).createContextMenu(menu);
        MenuItem trackInfo = null;
        // Picks the item by its visible title; if several match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.track_info_dialog_title).equals(menu.getItem(i).getTitle().toString())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull(trackInfo);
        // Passes the item straight to the screen, as a tap on it would.
        screen.onContextItemSelected(trackInfo);
    }

    private static Dialog openTrackInfo(Harness harness, Activity screen, int row, String title) {
        select(screen, row);
        // startsWith because the title can carry more after the row name; the showing check keeps
        // an earlier, closed dialog from passing.
        harness.await("track info of " + title, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                && text(dialog, R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Harness harness, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.settle();
    }

    private static String tags(Dialog dialog) {
        return text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as "", so a hidden view and an empty one look the same to the tests.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
