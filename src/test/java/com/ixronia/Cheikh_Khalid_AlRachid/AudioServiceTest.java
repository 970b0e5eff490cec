/*
 * Checks AudioService's playback rules by sending it the same start intents the screens send and
 * running the fake clock through the harness, whose decoder gives every source a sixty-second
 * length. Each test begins with the Podcast32595 screen launched, and that launch must leave
 * AudioService created, because harness.service returns null for a service it has not made. The
 * assertions read the service's state and index and also the state stored on its current playlist,
 * and these two must agree.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's rules, driven by the intents the screens send, on Podcast32595's playlist:
 * two remote episodes, a live stream and the bundled episode (the last track, index 3).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys, completed with a name such as TRACK_INDEX or ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.ixronia.Cheikh_Khalid_AlRachid.extra.";

    private Harness harness;
    private Podcast32595 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        screen = harness.launch(Podcast32595.class, new Intent(Intent.ACTION_MAIN));
        service = harness.service(AudioService.class);
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        play(0);
        // Running for the whole decoder length ends track 0, and the default repeat mode moves on
        // to track 1 and keeps playing.
        harness.advance(Harness.MEDIA_DURATION_MS);
        assertState(AudioService.PlayerState.Playing, 1);

        play(3);
        harness.advance(Harness.MEDIA_DURATION_MS);
        // When the last track ends with no repeat, the player stops and the index is cleared to
        // -1.
        assertState(AudioService.PlayerState.Stopped, -1);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        harness.advance(Harness.MEDIA_DURATION_MS);
        assertState(AudioService.PlayerState.Playing, 3);
        // A position under five seconds shows the track started over rather than running on past
        // its end.
        assertTrue(service.getCurrentPosition() < 5000);
    }

    @Test
    public void previousAtTheFirstTrackRestartsItOrWrapsWithRepeatAll() {
        play(0);
        harness.advance(3000);
        // Three seconds in, previous restarts the first track instead of leaving it, as the
        // position under one second then shows.
        send(service.getPreviousAction());
        assertState(AudioService.PlayerState.Playing, 0);
        assertTrue(service.getCurrentPosition() < 1000);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction());
        // With ALL_TRACKS, previous from index 0 wraps to the last track, 3.
        assertState(AudioService.PlayerState.Playing, 3);

        // A stopped player only moves its place.
        send(service.getStopAction());
        // Next from index 3 wraps to 0 under ALL_TRACKS, yet the player stays stopped.
        send(service.getNextAction());
        assertState(AudioService.PlayerState.Stopped, 0);
    }

    @Test
    public void pauseAndStopFromEachState() {
        send(service.getPauseAction());
        // Pause with nothing loaded changes nothing: the player is still stopped with no track.
        assertState(AudioService.PlayerState.Stopped, -1);

        // Paused while preparing: prepared, not started, until the next PLAY.
        send(service.getPlayAction(), service.getPauseAction());
        harness.advance(1000);
        assertState(AudioService.PlayerState.Paused, 0);
        // A position of 0 after a second of clock shows that the prepared track never started.
        assertTrue(service.isPrepared());
        assertEquals(0, service.getCurrentPosition());
        play(0);
        harness.advance(2000);
        send(service.getPauseAction());
        int position = service.getCurrentPosition();
        assertState(AudioService.PlayerState.Paused, 0);
        play(0);
        // Resuming continues from the paused position, not from the start.
        assertTrue(service.getCurrentPosition() >= position);
        assertState(AudioService.PlayerState.Playing, 0);
        send(service.getStopAction());
        assertState(AudioService.PlayerState.Stopped, 0);
        // A stopped player reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());

        send(service.getPlayAction(), service.getStopAction());
        // A stop sent before preparation finished wins: once the clock lets preparation complete,
        // the player is still stopped and keeps index 0.
        harness.advance(1000);
        assertState(AudioService.PlayerState.Stopped, 0);
        play(1);
        send(service.getPauseAction(), service.getStopAction());
        assertState(AudioService.PlayerState.Stopped, 1);
    }

    @Test
    public void playFromAnotherScreenReplacesThePlayingPlaylist() {
        play(0);
        Playlist first = service.getPlaylist();
        Podcast32594 other = harness.launch(Podcast32594.class, new Intent(Intent.ACTION_MAIN));
        harness.await("the feed's episodes", () -> ListScreensTest.titles(other).size() == 5);
        // Only opening another podcast screen keeps the same playlist object in the player.
        assertSame(first, service.getPlaylist());
        other.findViewById(R.id.play).performClick();
        harness.advance(1000);
        assertTrue(service.getPlaylist().playlistId.startsWith("Podcast32594"));
        assertState(AudioService.PlayerState.Playing, 0);
        // The replaced playlist's own recorded state is set to Stopped, so a screen still holding
        // that playlist does not show it as playing.
        assertEquals(AudioService.PlayerState.Stopped, first.playerState);
    }

    @Test
    public void unreadableSourceEndsInErrorAndStopped() {
        final List<String> errors = new ArrayList<>();
        // Collects the message of each error broadcast sent through the local broadcast manager.
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR"));
        // The test host does not serve this file, so the harness decoder's HEAD check fails and
        // schedules an error 1 ms into playback.
        String missing = "http://localhost:18080/Podcast32595/missing.mp3";
        service.setPlaylist(new Playlist.PlaylistExpander("Podcast32595/missing", null)
                .expand(new String[] {missing}, new String[] {"Missing"}, new String[] {""},
                        new String[] {"audio"}).build());
        play(0);
        harness.advance(1000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Exactly one error broadcast arrives, and its message carries the failing uri.
        assertEquals("[Error: " + missing + "]", errors.toString());
    }

    private void play(int index) {
        // The track index travels as an extra on the PLAY intent, and settling then delivers the
        // intent to onStartCommand.
        harness.app.startService(intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index));
        harness.settle();
    }

    /** Sends the actions one after the other, before the player gets to run. */
    private void send(String... actions) {
        // Queuing every intent before settling lets one pump hand them all to onStartCommand in a
        // row, with no main-looper task run in between.
        for (String action : actions) {
            harness.app.startService(intent(action));
        }
        harness.settle();
    }

    private Intent intent(String action) {
        // The explicit class is needed because the harness routes started intents by the class
        // name of their component.
        return new Intent(action).setClass(harness.app, AudioService.class);
    }

    private void assertState(AudioService.PlayerState state, int index) {
        assertEquals(state, service.getState());
        assertEquals(index, service.currentIndex);
        assertEquals(state, service.getPlaylist().playerState);
    }
}
