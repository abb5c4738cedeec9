/*
 * Opens recipe r1 before each test and checks its media pager, which has two photo pages and a
 * video page with a poster, a play button and controls. Playback runs on Robolectric's shadow
 * MediaPlayer: knowVideo registers a 10 s duration and a 200 ms preparation delay for the HLS
 * playlist URL, so the shadow can prepare and play it, and idle advances the main looper's clock
 * so that timers and callbacks run. playVideoPage moves to the third page, presses play and
 * returns the StatefulMediaPlayer that the recipe fragment keeps for the video.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tordevo.kookmetaanbiedingen.AppHost;
import com.tordevo.kookmetaanbiedingen.AppTestCase;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.ui.StatefulMediaPlayer;
import com.tordevo.kookmetaanbiedingen.ui.StatefulMediaPlayer.MediaPlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recipe r1's media pager (two photos, a video) and the video page's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTestCase {

    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void openRecipe() {
        activity = startMain("ah,jumbo");
        activity.showRecipe("r1", null, false, null);
        // The pager gets its adapter only once the recipe has loaded, so the wait checks for both
        // the view and the adapter.
        assertTrue(AppHost.waitFor(15000, () -> activity.findViewById(R.id.viewPagerMedia) != null
                && ((ViewPager) activity.findViewById(R.id.viewPagerMedia)).getAdapter() != null));
        pager = (ViewPager) activity.findViewById(R.id.viewPagerMedia);
    }

    private DataSource hls() {
        return DataSource.toDataSource(backend.getBaseUrl() + "/video/r1/playlist_cellular.m3u8");
    }

    private void knowVideo() {
        // Tests that skip this leave the source unknown to the shadow player, which is how
        // unknownSourceShowsErrorOnPlay makes playback fail.
        ShadowMediaPlayer.addMediaInfo(hls(), new ShadowMediaPlayer.MediaInfo(10000, 200));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private View video(int id) {
        return pager.findViewById(id);
    }

    private RecipeFragment recipeFragment() {
        return (RecipeFragment) activity.getSupportFragmentManager().findFragmentByTag("r1");
    }

    private StatefulMediaPlayer playVideoPage() {
        pager.setCurrentItem(2);
        idle(100);
        video(R.id.playButton).performClick();
        idle(300);
        // The player is looked up by the mp4 URL even though its data source is the cellular HLS
        // playlist, as the first test asserts.
        return recipeFragment().videoMediaPlayers.get(backend.getBaseUrl() + "/video/r1/video.mp4");
    }

    private void assertPoster() {
        assertEquals(View.VISIBLE, video(R.id.posterView).getVisibility());
        assertEquals(View.VISIBLE, video(R.id.playButton).getVisibility());
        assertEquals(View.GONE, video(R.id.linearLayoutConrols).getVisibility());
    }

    @Test
    public void photosAndVideoPlayThroughThePager() {
        knowVideo();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.linearLayoutBullets)).getChildCount());
        // Prev is hidden on the first page and Next on the last.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonPrev).getVisibility());
        click(R.id.buttonNext);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPrev).getVisibility());
        click(R.id.buttonPrev);
        assertEquals(0, pager.getCurrentItem());
        click(R.id.buttonNext);
        click(R.id.buttonNext);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonNext).getVisibility());
        assertPoster();

        StatefulMediaPlayer player = playVideoPage();
        assertEquals(hls(), shadowOf(player).getDataSource());
        assertEquals(MediaPlayerState.STARTED, player.getState());
        assertEquals(View.GONE, video(R.id.posterView).getVisibility());
        assertEquals(View.VISIBLE, video(R.id.linearLayoutConrols).getVisibility());
        // The controls hide after 3.5 s of playback, and tapping the page brings them back.
        idle(3500);
        assertEquals(View.GONE, video(R.id.linearLayoutConrols).getVisibility());
        ((View) video(R.id.posterView).getParent()).performClick();
        assertEquals(View.VISIBLE, video(R.id.linearLayoutConrols).getVisibility());

        SeekBar seekBar = (SeekBar) video(R.id.seekBar);
        seekBar.setProgress(6000);
        // setProgress notifies with fromUser false, so the listener is called directly with true
        // to make it seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        idle(100);
        assertTrue(player.getCurrentPosition() >= 6000);
        video(R.id.buttonPlayPause).performClick();
        assertEquals(MediaPlayerState.PAUSED, player.getState());
        video(R.id.buttonPlayPause).performClick();
        // Starting from 6 s, another 4.5 s passes the 10 s duration, so playback completes and the
        // poster returns.
        idle(4500);
        assertEquals(MediaPlayerState.PLAYBACKCOMPLETED, player.getState());
        assertPoster();
    }

    @Test
    public void swipingAwayPausesAndPlayerErrorResetsControls() {
        knowVideo();
        StatefulMediaPlayer player = playVideoPage();
        // Leaving the video page pauses the player; the error raised after returning resets the
        // page to its poster.
        pager.setCurrentItem(1);
        idle(100);
        assertEquals(MediaPlayerState.PAUSED, player.getState());
        pager.setCurrentItem(2);
        idle(100);
        shadowOf(player).invokeErrorListener(1, 0);
        idle(100);
        assertPoster();
    }

    @Test
    public void backLeavesFullscreenFirst() {
        knowVideo();
        StatefulMediaPlayer player = playVideoPage();
        video(R.id.buttonFullscreen).performClick();
        idle(100);
        assertTrue(player.isFullscreen());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        // Back first leaves fullscreen without finishing the activity and keeps the video playing;
        // after that the fragment has nothing left to handle on back.
        activity.onBackPressed();
        idle(1000);
        assertFalse(player.isFullscreen());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(MediaPlayerState.STARTED, player.getState());
        assertFalse(recipeFragment().onBackPressed());
    }

    @Test
    public void unknownSourceShowsErrorOnPlay() {
        // No media info is registered here, so play fails with a toast and the poster stays.
        StatefulMediaPlayer player = playVideoPage();
        assertEquals("Error playing video", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, video(R.id.posterView).getVisibility());
        // the player that failed is kept for the page, not made anew on each use
        assertEquals(MediaPlayerState.IDLE, player.getState());
    }
}
