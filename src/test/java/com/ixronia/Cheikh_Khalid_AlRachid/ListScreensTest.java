package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Test
    public void podcast32595ListsItsTracksAtOnce() throws Exception {
        Harness harness = new Harness();
        Podcast32595 screen = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        String[] titles = screen.getResources().getStringArray(R.array.Podcast32595_track_titles);
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
    }
}
