/*
 * Drives playback the way a user would, through clicks, the row context menu and the options
 * menus. Results are read from the AudioService that Harness exposes and from the visible texts.
 * Harness owns time: tap clicks and then advances the clock 2000 ms, while rowMenu only settles.
 * Every check through assertPlaying therefore needs the clock advanced after play, since it
 * requires a position above zero. The first test covers the list screen's buttons, row menu and
 * options. The second opens the episode screen and checks that it follows the current track,
 * seeks, pauses, rewinds and stops.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback driven from the list and episode screens as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void listControlsRowMenuAndOptionsMenuDrivePlayback() throws Exception {
        Harness harness = new Harness();
        Podcast32595 screen = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        // The AudioService instance used for every state check in this test.
        AudioService service = harness.service(AudioService.class);

        tap(harness, screen, R.id.play);
        assertPlaying(service, 0);
        assertEquals("Playing", rowStatus(screen, 0));
        // "android.title" is the key of Notification.EXTRA_TITLE, so this checks that the
        // foreground notification names the first track.
        assertEquals("Episode 1", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        tap(harness, screen, R.id.next);
        assertPlaying(service, 1);
        tap(harness, screen, R.id.prev);
        assertPlaying(service, 0);
        tap(harness, screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals("Paused", rowStatus(screen, 0));
        tap(harness, screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping must drop the service out of the foreground, leaving no notification.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The row menu of the bundled episode: play, rewind, pause, stop.
        rowMenu(harness, screen, 3, 15);
        // rowMenu only settles, so the clock is advanced here to give assertPlaying a position
        // above zero.
        harness.advance(2000);
        assertPlaying(service, 3);
        rowMenu(harness, screen, 3, 18);
        assertEquals(0, service.getCurrentPosition());
        rowMenu(harness, screen, 3, 16);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        rowMenu(harness, screen, 3, 17);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // Repeat all from the options menu: the last track's end wraps to the first.
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(options.findItem(R.id.repeat_mode_all));
        rowMenu(harness, screen, 3, 15);
        // Track 3 is the last of four. Advancing one full MEDIA_DURATION_MS ends it, repeat-all
        // wraps playback to index 0, and the extra 2000 ms gives that track a position above zero.
        harness.advance(Harness.MEDIA_DURATION_MS + 2000);
        assertPlaying(service, 0);
        screen.onOptionsItemSelected(options.findItem(R.id.goto_current_track));
        harness.settle();
        // The track text is 1-based, so index 0 of four tracks shows "1 of 4".
        assertEquals("1 of 4", ((TextView) harness.top().findViewById(R.id.track_text)).getText().toString());
        // Closes the episode screen that goto_current_track opened, leaving the list screen on
        // top.
        harness.finishTop();
        screen.onOptionsItemSelected(options.findItem(R.id.stop));
        harness.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // The repeat button moves on from the current mode: all, then off, then one track.
        tap(harness, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        tap(harness, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void episodeScreenPlaysPausesSeeksAndFollowsPlayback() throws Exception {
        Harness harness = new Harness();
        Podcast32595 list = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        AudioService service = harness.service(AudioService.class);
        tap(harness, list, R.id.play);
        // Opens the episode screen for row 1 while index 0 plays. The screen shows that row's
        // title and a play button.
        list.onItemClick(1);
        harness.settle();
        Activity screen = harness.top();
        assertEquals("Episode 2", text(screen, R.id.title_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Go to current track shows the episode that plays, its status and its running time.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));
        harness.advance(2000);
        assertEquals("Episode 1", text(screen, R.id.title_text));
        assertEquals("Streaming", text(screen, R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        int before = bar.getProgress();
        harness.advance(2000);
        // Over 2000 ms of clock time the bar must have gained at least 1000 ms. The current-time
        // label must match the bar, formatted by TimeFormat.
        assertTrue(bar.getProgress() >= before + 1000);
        assertEquals(TimeFormat.formatMillis(bar.getProgress()), text(screen, R.id.time_current));

        // Dragging the bar seeks the player.
        bar.setProgress(30_000);
        // setProgress alone is not taken as a drag. Calling the listener with fromUser true
        // reports one, and the service must then sit at 30 000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        harness.settle();
        assertEquals(30_000, service.getCurrentPosition());

        screen.findViewById(R.id.pause).performClick();
        harness.settle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals("Paused", text(screen, R.id.status_text));
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(options.findItem(R.id.rewind));
        harness.settle();
        assertEquals(0, service.getCurrentPosition());
        // After a rewind while paused, both the player and the label read zero.
        assertEquals("0:00", text(screen, R.id.time_current));
        screen.findViewById(R.id.play).performClick();
        // Advancing 1000 ms after play gives assertPlaying its non-zero position.
        harness.advance(1000);
        assertPlaying(service, 0);
        assertEquals("Streaming", text(screen, R.id.status_text));
        screen.onOptionsItemSelected(options.findItem(R.id.stop));
        harness.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Once stopped, the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private static void tap(Harness harness, Activity screen, int id) {
        screen.findViewById(id).performClick();
        harness.advance(2000);
    }

    /** Long-presses a row and picks the menu entry of the given group. */
    private static void rowMenu(Harness harness, Podcast32595 screen, int position, int group) {
        // onCreateContextMenu here is the screen's own overload taking a row position.
        // ContextMenuBuilder gives it a real menu to fill.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                harness.settle();
                return;
            }
        }
        // Reached only when no entry of the menu has the asked group id.
        throw new AssertionError("no entry " + group + " in the menu of row " + position);
    }

    private static void assertPlaying(AudioService service, int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(index, service.currentIndex);
        // Callers must advance the clock after starting playback, or this check fails.
        assertTrue(service.getCurrentPosition() > 0);
    }

    private static String rowStatus(Podcast32595 screen, int position) {
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        // findViewsWithText collects, in tree order, the views whose text contains "Episode".
        // position indexes those matches, and each match's parent must hold the row's status_text.
        screen.findViewById(R.id.recycler).findViewsWithText(rows, "Episode", View.FIND_VIEWS_WITH_TEXT);
        return text((View) rows.get(position).getParent(), R.id.status_text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
