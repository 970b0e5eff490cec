/*
 * Opens an episode screen by clicking a row on each podcast list, and checks the texts that screen
 * shows. The feed podcast needs its list loaded before the click; the harness then builds the
 * started episode activity, which top() returns. The bundled episode of Podcast32595 checks the
 * screen when there is no date.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tapped row opens its episode screen, on each podcast screen. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    @Test
    public void tappedRowOpensItsEpisodeScreen() throws Exception {
        Harness harness = new Harness();
        Podcast32594 feedList = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
        harness.await("list", () -> ListScreensTest.titles(feedList).size() == 5);
        // Row 1 is the second episode; its screen counts from one, hence "2 of 5".
        row(feedList, 1).performClick();
        harness.settle();
        Activity episode = harness.top();
        assertSame(Podcast32594_Episode.class, episode.getClass());
        assertEquals("Feed Episode Two", text(episode, R.id.title_text));
        assertEquals("2 of 5", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).matches("Sep 1[56], 2023")); // relative: over a week ago
        assertEquals("The second episode: listener questions & answers.", text(episode, R.id.description_text));
        assertEquals("0:04", text(episode, R.id.time_total));

        // A track without a date (the bundled episode of the other podcast) hides the date line.
        Podcast32595 list = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        row(list, 3).performClick();
        harness.settle();
        episode = harness.top();
        assertSame(Podcast32595_Episode.class, episode.getClass());
        assertEquals("Bundled episode", text(episode, R.id.title_text));
        // Row 3, the last of four, shows "4 of 4".
        assertEquals("4 of 4", text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("An episode that ships with the app", text(episode, R.id.description_text));
    }

    private static View row(Activity screen, int position) {
        // Rows sit inside the recycler's first child, so position indexes that group.
        ViewGroup list = screen.findViewById(R.id.recycler);
        return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
