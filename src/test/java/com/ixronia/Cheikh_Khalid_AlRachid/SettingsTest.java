/*
 * Walks the settings screen from Podcast32594's options menu and checks that the play mode chosen
 * there takes effect. It checks the toolbar title and the single preference row, whose summary
 * starts as "Stream". Picking the dialog's second entry must update the summary and the stored
 * default to DOWNLOAD. The up arrow must destroy the screen and bring back the same list instance.
 * After that, playing from a newly opened episode screen must end in "Downloaded", which shows the
 * stored mode reaches screens created later.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenPlayModeIsShownStoredAndMakesTheNextEpisodeScreenDownload() throws Exception {
        Harness harness = new Harness();
        Podcast32594 list = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
        // The menu is used only once the feed has filled the list with its five episodes.
        harness.await("the feed's episodes", () -> ListScreensTest.titles(list).size() == 5);
        // A hand-built menu goes through the screen's own onCreateOptionsMenu, so findItem sees
        // the items the screen adds.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.preferences));
        harness.settle();

        PodcastPreferences settings = (PodcastPreferences) harness.top();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals(settings.getString(R.string.options_menu_preferences), toolbar.getTitle());
        // The rows sit in the first child of the preference content view; exactly one row is
        // expected.
        ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        TextView summary = row.findViewById(android.R.id.text2);
        assertEquals("Stream", summary.getText().toString());

        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, which the next two checks expect to be "Download, then
        // play", stored as PlayMode.DOWNLOAD.
        dialog.getListView().performItemClick(null, 1, 1);
        harness.settle();
        assertEquals("Download, then play", summary.getText().toString());
        // Read back through the static getter, so the value is checked where the app stores it,
        // not only in the summary text.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(harness.app));

        // The toolbar's up arrow closes the screen.
        toolbar.getTouchables().get(0).performClick();
        harness.settle();
        assertTrue(settings.isDestroyed());
        // Same instance: closing settings returns to the existing list instead of creating a new
        // one.
        assertSame(list, harness.top());

        list.onItemClick(0);
        harness.settle();
        Podcast32594_Episode episode = (Podcast32594_Episode) harness.top();
        TextView status = episode.findViewById(R.id.status_text);
        // The play click comes after the mode change, so a "Downloaded" status proves the new
        // episode screen read the stored mode.
        episode.findViewById(R.id.play).performClick();
        harness.await("downloaded", () -> "Downloaded".contentEquals(status.getText()));
    }
}
