/*
 * Checks that StatefulMediaPlayer's reported state tracks the calls made on it and the callbacks
 * fired by Robolectric's ShadowMediaPlayer. The main looper's clock is advanced by hand so that
 * preparation and playback end on cue. Each test registers media info or an exception for one
 * source before creating a player, and the listener test records getState from inside the
 * callbacks.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.os.Looper;

import com.tordevo.kookmetaanbiedingen.ui.StatefulMediaPlayer.MediaPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The player's mirrored state, against Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class StatefulMediaPlayerTest {

    /**
     * Serves only as a key: ShadowMediaPlayer looks up the registered info or exception by this
     * source.
     */
    private static final String SOURCE = "http://127.0.0.1/video/playlist_cellular.m3u8";

    private static StatefulMediaPlayer knownPlayer() throws IOException {
        // Duration 1000 ms and preparation delay 100 ms; the idle times below are chosen to pass
        // them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(1000, 100));
        StatefulMediaPlayer player = new StatefulMediaPlayer();
        player.setDataSource(SOURCE);
        return player;
    }

    private static void idle(long millis) {
        // Advancing the main looper runs the player's scheduled preparation and completion events.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void followsPrepareStartPauseAndCompletionAndListenersSeeTheNewState() throws IOException {
        final List<MediaPlayerState> seen = new ArrayList<>();
        final StatefulMediaPlayer player = knownPlayer();
        // Reading getState inside the callbacks shows that the state was updated before each
        // listener ran.
        player.setOnPreparedListener(mp -> seen.add(player.getState()));
        player.setOnCompletionListener(mp -> seen.add(player.getState()));
        assertEquals(MediaPlayerState.INITIALIZED, player.getState());

        player.prepareAsync();
        assertEquals(MediaPlayerState.PREPARING, player.getState());
        // 150 ms passes the 100 ms preparation delay.
        idle(150);
        player.start();
        assertEquals(MediaPlayerState.STARTED, player.getState());
        player.pause();
        assertEquals(MediaPlayerState.PAUSED, player.getState());
        player.start();
        // 1100 ms passes the 1000 ms duration, so playback completes.
        idle(1100);

        assertEquals(MediaPlayerState.PLAYBACKCOMPLETED, player.getState());
        assertEquals("[PREPARED, PLAYBACKCOMPLETED]", seen.toString());
        player.stop();
        assertEquals(MediaPlayerState.STOPPED, player.getState());
    }

    @Test
    public void failedDataSourceKeepsIdle() {
        // The registered exception makes setDataSource throw for this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SOURCE), new IOException("unreachable"));
        StatefulMediaPlayer player = new StatefulMediaPlayer();
        try {
            player.setDataSource(SOURCE);
            fail();
        } catch (IOException expected) {
            assertEquals(MediaPlayerState.IDLE, player.getState());
        }
    }

    @Test
    public void errorStaysWhenHandledAndEndsInCompletionWhenNot() throws IOException {
        StatefulMediaPlayer handled = knownPlayer();
        // Returning true marks the error as handled, so the player stays in ERROR.
        handled.setOnErrorListener((mp, what, extra) -> true);
        shadowOf(handled).invokeErrorListener(1, 0);
        assertEquals(MediaPlayerState.ERROR, handled.getState());

        StatefulMediaPlayer unhandled = knownPlayer();
        // With no error listener the error counts as unhandled, so MediaPlayer then calls the
        // completion callback, which leaves PLAYBACKCOMPLETED.
        shadowOf(unhandled).invokeErrorListener(1, 0);
        assertEquals(MediaPlayerState.PLAYBACKCOMPLETED, unhandled.getState());
    }
}
