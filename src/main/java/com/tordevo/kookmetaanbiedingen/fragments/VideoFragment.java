/*
 * Plays one recipe video inside a parent RecipeFragment, keeping the player and its SurfaceTexture
 * in the parent's maps under the "uri" argument so playback survives this fragment's views being
 * rebuilt. onCreateView fetches or lazily creates the player, and initialize wires the listeners,
 * builds the video container and restores the UI to match the player's current state. Taps go
 * through playPausePressed, which calls prepareAsync from INITIALIZED or else starts or pauses,
 * while onPrepared, onCompletion, onError and onInfo update the poster, spinner, controls and
 * parent navigation. Fullscreen is a flag kept on the player, and callers flip it before
 * updateFullscreenState reads it and resizes or animates the video container. A Handler drives
 * seek bar polling and hiding the controls after three seconds, and onStop removes both callbacks.
 */
package com.tordevo.kookmetaanbiedingen.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tordevo.kookmetaanbiedingen.MainActivity;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.ui.BlurTransformation;
import com.tordevo.kookmetaanbiedingen.ui.StatefulMediaPlayer;
import com.squareup.picasso.Picasso;

public class VideoFragment extends Fragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {
    /**
     * From KitKat (API 19) up a TextureView renders the video, and below that a SurfaceView.
     * useHLS uses the same test: from API 19 up the HLS playlist is played, no buffering-percent
     * listener is set, and onInfo hides the spinner instead.
     */
    private static final boolean useTextureView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private static final boolean useHLS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * Milliseconds the controls stay up during playback before hideControls runs. Most callers
     * remove a pending hideControls before posting, so the 3000 ms count restarts.
     */
    private static final int HIDE_CONTROLS_TIMEOUT = 3000;

    /**
     * Root of the inflated layout. initialize inserts videoViewContainer into it, and its measured
     * height is the starting height for fullscreen animations.
     */
    private FrameLayout containerView;
    /**
     * Set when the TextureView's texture is available and cleared when it is destroyed. resetState
     * hands it to the player first and falls back to surfaceHolder only when it is null.
     */
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private ImageView centerPlayButton;
    private ProgressBar progressBar;
    private ImageView posterView;
    private ImageView posterViewBlurred;
    private ImageView playPauseButton;
    private ImageView fullscreenButton;
    private SeekBar seekBar;
    private FrameLayout videoViewContainer;
    private LinearLayout controlsView;

    private Handler handler;
    /**
     * Length in milliseconds read from the player. It is the seek bar maximum and the base for
     * scaling buffering percentages.
     */
    private int duration = 0;

    /**
     * Starts true so that the first setControlsVisibility(false, false) in initialize gets past
     * the equality check and actually hides the controls.
     */
    private boolean isControlsVisible = true;

    /**
     * Reposts itself every 100 ms until onStop removes it, and onStart posts it again, so the seek
     * bar follows the player's position while the fragment is started.
     */
    private final Runnable updateSeekbar = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(getMediaPlayer().getCurrentPosition());
            handler.postDelayed(updateSeekbar, 100);
        }
    };

    private final Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            setControlsVisibility(false, true);
        }
    };

    /**
     * Set once createVideoView has attached a video view. playPausePressed builds a view only
     * while it is false.
     */
    private boolean hasVideoView = false;
    /**
     * Mirrors setUserVisibleHint. It decides whether initialize builds the video view at once,
     * whether onPrepared starts playback, and whether landscape switches to fullscreen.
     */
    private boolean isVisible = false;

    /**
     * Keeps the texture in the parent's map under "uri", so that a TextureView built later for the
     * same video can reuse it in createTextureView.
     */
    private void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        ((RecipeFragment)getParentFragment()).videoSurfaceTextures.put(getArguments().getString("uri"), surfaceTexture);
    }

    private SurfaceTexture getSurfaceTexture() {
        return ((RecipeFragment)getParentFragment()).videoSurfaceTextures.get(getArguments().getString("uri"));
    }

    /**
     * Does nothing when the state already matches. An animated hide fades from 1 to 0 over 300 ms
     * and sets GONE at the end. A hide without animation sets GONE at once and runs a zero-length
     * fade. Showing sets VISIBLE and fades from 0 to 1.
     */
    private void setControlsVisibility(boolean visible, boolean animated) {
        if (isControlsVisible != visible) {
            isControlsVisible = visible;

            AlphaAnimation alphaAnimation = new AlphaAnimation(visible ? 0.0f : 1.0f, visible ? 1.0f : 0.0f);
            // Keeps the end alpha. Without it, controls faded out but still VISIBLE would snap
            // back to full opacity until the posted GONE runs.
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setDuration(animated ? 300 : 0);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override public void onAnimationEnd(Animation animation) {
                    // Reads the field rather than the captured argument, so a show that arrives
                    // during a fade-out is not overridden by GONE.
                    if (!isControlsVisible) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                controlsView.clearAnimation();
                                controlsView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });

            // Only a hide without animation sets GONE here, for example (false, false). An
            // animated hide must stay VISIBLE so the fade can be seen.
            controlsView.setVisibility(!animated && !isControlsVisible ? View.GONE : View.VISIBLE);
            controlsView.startAnimation(alphaAnimation);
        }
    }

    /**
     * One player per "uri" lives in the parent fragment and outlives this fragment's views. It is
     * created lazily on the first call and stored at once. If setup throws, the trace is printed
     * and the stored player stays IDLE.
     */
    private StatefulMediaPlayer getMediaPlayer() {
        StatefulMediaPlayer mediaPlayer = ((RecipeFragment)getParentFragment()).videoMediaPlayers.get(getArguments().getString("uri"));
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new StatefulMediaPlayer();
                ((RecipeFragment)getParentFragment()).videoMediaPlayers.put(getArguments().getString("uri"), mediaPlayer);
                mediaPlayer.setScreenOnWhilePlaying(true);

                if (useHLS) {
                    // Spaces become %20 before parsing. For HLS the playlist file name is appended
                    // straight onto hlsBaseUri, so that argument must end with a path separator.
                    mediaPlayer.setDataSource(getActivity(), Uri.parse(getArguments().getString("hlsBaseUri").replaceAll(" ", "%20") + "playlist_cellular.m3u8"));
                } else {
                    mediaPlayer.setDataSource(getActivity(), Uri.parse(getArguments().getString("uri").replaceAll(" ", "%20")));
                }

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Inside onCreateView getView() is still null, so resetState is skipped and
                // initialize does the wiring. A player created while a view exists gets its
                // listeners, surface and UI reset here.
                if (getView() != null) {
                    resetState(mediaPlayer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mediaPlayer;
    }

    private void playPausePressed() {
        // Taps during PREPARING are ignored, so prepareAsync cannot be called twice.
        if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.PREPARING) {
            return;
        }

        // IDLE is the state a player is left in when setDataSource threw, so nothing can be
        // played.
        if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.IDLE) {
            Toast.makeText(getActivity(), "Error playing video", Toast.LENGTH_SHORT).show();
            return;
        }

        // Pausing keeps the controls shown and cancels auto-hide, so they stay on screen while
        // paused.
        if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
            getMediaPlayer().pause();
            ((RecipeFragment)getParentFragment()).trackMediaAction("pause", Math.round(getMediaPlayer().getCurrentPosition() / 1000.0f));

            setControlsVisibility(true, false);
            handler.removeCallbacks(hideControls);

            playPauseButton.setImageResource(R.drawable.media_button_play);
            return;
        } else if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.INITIALIZED) {
            if (!hasVideoView) {
                createVideoView();
            }

            centerPlayButton.setVisibility(View.GONE);
            ((RecipeFragment)getParentFragment()).updateNavigationControls(true);

            videoViewContainer.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.media_button_pause);
            posterView.setVisibility(View.GONE);
            posterViewBlurred.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            setControlsVisibility(true, false);
            handler.removeCallbacks(hideControls);

            getMediaPlayer().prepareAsync();
        } else {
            if (!hasVideoView) {
                createVideoView();
            }

            // Start playback
            centerPlayButton.setVisibility(View.GONE);
            ((RecipeFragment)getParentFragment()).updateNavigationControls(true);

            videoViewContainer.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.media_button_pause);
            posterView.setVisibility(View.GONE);
            posterViewBlurred.setVisibility(View.VISIBLE);

            setControlsVisibility(true, false);
            handler.removeCallbacks(hideControls);
            handler.postDelayed(hideControls, HIDE_CONTROLS_TIMEOUT);

            // Duration is read again on each start, because onPrepared may not have updated the
            // seek bar for this view.
            duration = getMediaPlayer().getDuration();
            seekBar.setMax(duration);

            // After completion the player is rewound to 0. With HLS below Lollipop, start is not
            // called after the rewind.
            if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.PLAYBACKCOMPLETED) {
                getMediaPlayer().seekTo(0);
                if (!useHLS || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
                    getMediaPlayer().start();
                }
            } else {
                getMediaPlayer().start();
            }

            setControlsVisibility(true, false);
            ((RecipeFragment)getParentFragment()).trackMediaAction("play", Math.round(getMediaPlayer().getCurrentPosition() / 1000.0f));
        }
    }

    /**
     * Reads the player's fullscreen flag, which the caller has already set. Entering fullscreen
     * switches the parent and resizes the container before animating. Leaving does both in
     * onAnimationEnd. The controls are hidden for the transition and come back afterwards if they
     * were visible. callbackRunnable runs after the layout change.
     */
    private void updateFullscreenState(final Runnable callbackRunnable, final boolean animated) {
        final boolean wasControlsVisible = isControlsVisible;
        setControlsVisibility(false, false);
        handler.removeCallbacks(hideControls);

        // Sizes measured before any change. They are the starting point for the scale and
        // translate animations.
        final int videoWidth = videoViewContainer.getMeasuredWidth();
        final int videoHeight = videoViewContainer.getMeasuredHeight();
        final int availableHeightBefore = containerView.getMeasuredHeight();
        final boolean isFullscreen = getMediaPlayer().isFullscreen();
        if (isFullscreen) {
            ((RecipeFragment)getParentFragment()).setFullscreen(true);
        }

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        int availableWidth = size.x;
        int availableHeightAfter = size.y;

        if (isFullscreen) {
            posterViewBlurred.setVisibility(View.GONE);
            fullscreenButton.setImageResource(R.drawable.media_button_windowed);
        } else {
            TypedValue val = new TypedValue();
            getResources().getValue(R.dimen.video_aspect_ratio, val, true);
            // Windowed height follows from display width and the aspect-ratio dimen: a width of
            // 1080 with a ratio of 1.5 gives 720.
            availableHeightAfter = Math.round(availableWidth / val.getFloat());
        }

        // Fits 16:9 inside the available area. At 1080 wide by 720 high, width is min(1080, 1280)
        // = 1080 and height is min(720, 607.5), which rounds to 608. At 1920 by 1080 the video
        // fills the screen.
        final int targetVideoWidth = Math.round(Math.min(availableWidth, availableHeightAfter * (16f / 9f)));
        final int targetVideoHeight = Math.round(Math.min(availableHeightAfter, availableWidth / (16f / 9f)));

        fullscreenButton.setImageResource(isFullscreen ? R.drawable.media_button_windowed : R.drawable.media_button_fullscreen);

        // Entering fullscreen resizes now, so the animation can scale up from the old size to the
        // new layout.
        if (isFullscreen) {
            videoViewContainer.getLayoutParams().width = targetVideoWidth;
            videoViewContainer.getLayoutParams().height = targetVideoHeight;
            videoViewContainer.requestLayout();
        }

        // Controls span the whole display in fullscreen and the video width when windowed.
        controlsView.getLayoutParams().width = isFullscreen ? availableWidth : targetVideoWidth;

        AnimationSet animation = new AnimationSet(true);
        animation.setDuration(500);
        animation.setFillAfter(true);

        // Vertical offsets of the centred video before and after, plus the status bar height.
        // Example: a 720 container with a 608 video gives 56, a 1080 fullscreen video gives 0, and
        // a 72 status bar makes the shift 128.
        int initialVideoViewY = (availableHeightBefore - videoHeight) / 2;
        int targetVideoViewY = (availableHeightAfter - targetVideoHeight) / 2;
        int translationAndScaleY = initialVideoViewY - targetVideoViewY + ((MainActivity)getActivity()).statusBarHeight * (isFullscreen ? 1 : -1);

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Leaving fullscreen: the windowed layout is applied only now, so the shrink
                // animation plays on the large view first.
                if (!isFullscreen) {
                    posterViewBlurred.setVisibility(View.VISIBLE);
                    ((RecipeFragment)getParentFragment()).setFullscreen(false);
                    fullscreenButton.setImageResource(R.drawable.media_button_fullscreen);
                    videoViewContainer.getLayoutParams().width = targetVideoWidth;
                    videoViewContainer.getLayoutParams().height = targetVideoHeight;
                }
                videoViewContainer.requestLayout();

                if (wasControlsVisible) {
                    setControlsVisibility(true, true);
                    if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
                        handler.postDelayed(hideControls, HIDE_CONTROLS_TIMEOUT);
                    }
                }

                if (callbackRunnable != null) {
                    callbackRunnable.run();
                }

                // Drops the fill-after transform so the view shows at its new layout size instead
                // of staying scaled.
                videoViewContainer.setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // The transition is animated only on request and with a TextureView. Otherwise the end
        // listener runs at once, so the final state is the same either way.
        if (animated && useTextureView) {
            animation.addAnimation(new TranslateAnimation(0, 0, isFullscreen ? translationAndScaleY : 0, isFullscreen ? 0 : -translationAndScaleY));
            if (isFullscreen) {
                // Starts at the old size relative to the target, for example 1080/1920 = 0.5625,
                // and grows to 1 about the top centre.
                animation.addAnimation(new ScaleAnimation((float)videoWidth / targetVideoWidth, 1.0f, (float)videoHeight / targetVideoHeight, 1.0f, targetVideoWidth / 2.0f, 0));
            } else {
                // Shrinks from 1 to the target size relative to the old size, about the top centre
                // of the current view.
                animation.addAnimation(new ScaleAnimation(1.0f, (float)targetVideoWidth / videoWidth, 1.0f, (float)targetVideoHeight / videoHeight, videoWidth / 2.0f, 0));
            }

            animation.setAnimationListener(animationListener);

            videoViewContainer.startAnimation(animation);
        } else {
            // The listener ignores its argument, so passing null is enough to apply the end state.
            animationListener.onAnimationEnd(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = (FrameLayout)inflater.inflate(R.layout.recipe_detail_media_video, container, false);

        // getView() is still null here, so a newly created player skips resetState and initialize
        // does the setup.
        StatefulMediaPlayer mediaPlayer = getMediaPlayer();
        initialize(mediaPlayer);

        return containerView;
    }

    /**
     * Re-points listeners and output at this fragment for a player created while a view exists,
     * then returns the UI to its not-started look with the poster and play button.
     */
    private void resetState(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);

        if (!useHLS) {
            mediaPlayer.setOnBufferingUpdateListener(this);
        }

        // Reattaches whichever output already exists. A TextureView's Surface is preferred over a
        // SurfaceView holder.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        } else if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }

        updateFullscreenState(null, false);
        setControlsVisibility(false, false);

        videoViewContainer.setVisibility(View.GONE);
        ((RecipeFragment)getParentFragment()).updateNavigationControls(false);
        centerPlayButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        posterView.setVisibility(View.VISIBLE);
        posterViewBlurred.setVisibility(View.GONE);

        handler = new Handler();
        handler.postDelayed(updateSeekbar, 100);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Builds the video container, finds the views, loads the posters and restores the UI for a
     * player that may already be playing or preparing. It also decides the initial fullscreen
     * layout.
     */
    private void initialize(StatefulMediaPlayer mediaPlayer) {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        if (!useHLS) {
            mediaPlayer.setOnBufferingUpdateListener(this);
        }

        videoViewContainer = new FrameLayout(getActivity());
        videoViewContainer.setBackgroundColor(Color.BLACK);
        videoViewContainer.setVisibility(View.GONE);

        // Child index 2 makes it draw above the layout's first two children and below the rest,
        // since FrameLayout draws in child order.
        containerView.addView(videoViewContainer, 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        if (isVisible) {
            createVideoView();
        }

        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps toggle the controls only during playback or pause. When paused with the
                // controls shown, a tap leaves them as they are.
                if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED || getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.PAUSED) {
                    if (!isControlsVisible) {
                        setControlsVisibility(true, true);

                        handler.removeCallbacks(hideControls);
                        handler.postDelayed(hideControls, HIDE_CONTROLS_TIMEOUT);
                    } else {
                        if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
                            handler.removeCallbacks(hideControls);
                            setControlsVisibility(false, false);
                        }
                    }
                }
            }
        });

        // Only resize the video view after the layout has been drawn
        ViewTreeObserver vto = containerView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A height of 0 means no real layout has happened yet. The listener removes
                    // itself after the first one and sets the width to height × 16/9, for example
                    // 608 gives 1081.
                    if (containerView.getHeight() != 0) {
                        containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (!getMediaPlayer().isFullscreen()) {
                            videoViewContainer.getLayoutParams().width = Math.round(containerView.getHeight() * (16f / 9f));
                            videoViewContainer.requestLayout();
                            controlsView.getLayoutParams().width = Math.round(containerView.getHeight() * (16f / 9f));
                            controlsView.requestLayout();
                        }
                    }
                }
            });
        }

        centerPlayButton = (ImageView)containerView.findViewById(R.id.playButton);
        progressBar = (ProgressBar)containerView.findViewById(R.id.progressBar);
        playPauseButton = (ImageView)containerView.findViewById(R.id.buttonPlayPause);
        fullscreenButton = (ImageView)containerView.findViewById(R.id.buttonFullscreen);
        seekBar = (SeekBar)containerView.findViewById(R.id.seekBar);
        posterView = (ImageView)containerView.findViewById(R.id.posterView);
        posterViewBlurred = (ImageView)containerView.findViewById(R.id.posterViewBlurred);
        controlsView = (LinearLayout)containerView.findViewById(R.id.linearLayoutConrols);

        setControlsVisibility(false, false);

        // The poster is loaded twice: sharp for before playback, and blurred by
        // BlurTransformation(20) as a backdrop behind the video.
        Picasso.with(getActivity()).load(getArguments().getString("posterUri")).fit().centerCrop().into(posterView);
        Picasso.with(getActivity()).load(getArguments().getString("posterUri")).fit().centerCrop().transform(new BlurTransformation(20)).into(posterViewBlurred);

        handler = new Handler();
        handler.postDelayed(updateSeekbar, 100);
        seekBar.setOnSeekBarChangeListener(this);

        // A player that survived view recreation keeps its state, so the UI is rebuilt to match it
        // instead of showing the poster.
        if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED || getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.PAUSED) {
            centerPlayButton.setVisibility(View.GONE);
            ((RecipeFragment)getParentFragment()).updateNavigationControls(true);
            if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
                playPauseButton.setImageResource(R.drawable.media_button_pause);
            } else {
                // Paused players keep their controls visible. The play/pause image keeps whatever
                // the layout set, which is not changed here.
                setControlsVisibility(true, false);
            }
            duration = getMediaPlayer().getDuration();
            seekBar.setMax(duration);
            seekBar.setProgress(getMediaPlayer().getCurrentPosition());
            videoViewContainer.setVisibility(View.VISIBLE);
            posterView.setVisibility(View.GONE);
            posterViewBlurred.setVisibility(View.VISIBLE);
        } else if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.PREPARING) {
            centerPlayButton.setVisibility(View.GONE);
            ((RecipeFragment)getParentFragment()).updateNavigationControls(true);
            videoViewContainer.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.media_button_pause);
            posterView.setVisibility(View.GONE);
            posterViewBlurred.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        View.OnClickListener playPauseOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPausePressed();
            }
        };
        centerPlayButton.setOnClickListener(playPauseOnClickListener);
        playPauseButton.setOnClickListener(playPauseOnClickListener);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean currentlyFullScreen = getMediaPlayer().isFullscreen();
                getMediaPlayer().setFullscreen(!currentlyFullScreen);

                updateFullscreenState(null, true);
            }
        });

        // Going landscape during playback or pause switches to fullscreen, if the resource boolean
        // allows it for this configuration.
        if (isVisible) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean canAutoFullscreen = getResources().getBoolean(R.bool.video_fullscreen_in_landscape);
            if (isLandscape && canAutoFullscreen) {
                if ((getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED || getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.PAUSED)) {
                    getMediaPlayer().setFullscreen(true);
                }
            }
        }

        // Applies the fullscreen layout without animation, whether the flag came from the check
        // above or survived on the player.
        if (getMediaPlayer().isFullscreen()) {
            updateFullscreenState(null, false);
        }
    }

    private void createVideoView() {
        // Any earlier video view is removed, so the container holds only one.
        videoViewContainer.removeAllViews();

        if (useTextureView) {
            createTextureView();
        } else {
            createSurfaceView();
        }

        hasVideoView = true;
    }

    private void createSurfaceView() {
        SurfaceView videoView = new SurfaceView(getActivity());
        videoViewContainer.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.getHolder().addCallback(this);
    }

    private void createTextureView() {
        TextureView videoView = new TextureView(getActivity());
        videoViewContainer.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // On API 16 and up a texture stored for this uri is handed to the new TextureView, reusing
        // the one the player's Surface was built on.
        SurfaceTexture surfaceTexture = getSurfaceTexture();

        if (useTextureView && surfaceTexture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
            videoView.setSurfaceTexture(surfaceTexture);
        }

        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                setSurfaceTexture(surfaceTexture);

                surface = new Surface(surfaceTexture);
                getMediaPlayer().setSurface(surface);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                surface = null;
                setSurfaceTexture(surfaceTexture);

                // Returning false tells TextureView not to release the texture, which keeps the
                // copy in the parent's map usable.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Recreates the Surface if an earlier destroy cleared it while the texture is
                // still in use.
                if (surface == null) {
                    surface = new Surface(surfaceTexture);
                    getMediaPlayer().setSurface(surface);
                }

                setSurfaceTexture(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                setSurfaceTexture(surfaceTexture);
            }
        });
    }

    @Override
    public void onStart() {
        // Restore the video state
        getMediaPlayer();
        // onStop removed the seek bar polling; one runs again from here
        handler.removeCallbacks(updateSeekbar);
        handler.postDelayed(updateSeekbar, 100);

        super.onStart();
    }

    @Override
    public void onStop() {
        // Both callbacks are removed so nothing touches the views while the fragment is stopped.
        handler.removeCallbacks(updateSeekbar);
        handler.removeCallbacks(hideControls);

        super.onStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        getMediaPlayer().setDisplay(surfaceHolder);
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // setDisplay(null) can throw IllegalStateException depending on the player's state; the
        // exception is ignored.
        this.surfaceHolder = null;
        try {
            getMediaPlayer().setDisplay(null);
        } catch (IllegalStateException e) {}
    }

    /**
     * The spinner is hidden here only without HLS; with HLS onInfo hides it. An off-screen
     * fragment does not start, and the next tap starts from the else branch of playPausePressed.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        duration = getMediaPlayer().getDuration();
        seekBar.setMax(duration);

        if (!useHLS) {
            progressBar.setVisibility(View.GONE);
        }

        if (isVisible) {
            handler.postDelayed(hideControls, HIDE_CONTROLS_TIMEOUT);
            getMediaPlayer().start();
            ((RecipeFragment)getParentFragment()).trackMediaAction("play", Math.round(getMediaPlayer().getCurrentPosition() / 1000.0f));

        } else {
            playPauseButton.setImageResource(R.drawable.media_button_play);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setControlsVisibility(false, false);
        handler.removeCallbacks(hideControls);
        ((RecipeFragment)getParentFragment()).trackMediaAction("finish");

        Runnable onCompletionRunnable = new Runnable() {
            @Override
            public void run() {
                videoViewContainer.setVisibility(View.GONE);
                centerPlayButton.setVisibility(View.VISIBLE);
                posterView.setVisibility(View.VISIBLE);
                posterViewBlurred.setVisibility(View.GONE);
                ((RecipeFragment)getParentFragment()).updateNavigationControls(false);
                seekBar.setProgress(0);
                playPauseButton.setImageResource(R.drawable.media_button_play);
            }
        };

        if (getMediaPlayer().isFullscreen()) {
            getMediaPlayer().setFullscreen(false);
            updateFullscreenState(onCompletionRunnable, true);
        } else {
            onCompletionRunnable.run();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        videoViewContainer.setVisibility(View.GONE);
        centerPlayButton.setVisibility(View.VISIBLE);
        posterView.setVisibility(View.VISIBLE);
        posterViewBlurred.setVisibility(View.GONE);
        ((RecipeFragment)getParentFragment()).updateNavigationControls(false);
        playPauseButton.setImageResource(R.drawable.media_button_play);
        setControlsVisibility(false, false);
        handler.removeCallbacks(hideControls);

        // Returning false makes MediaPlayer also call onCompletion, so completion handling and
        // tracking follow the error.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser tells touches apart from the 100 ms polling setProgress, which would otherwise
        // seek to the current position on every tick.
        if (fromUser && getMediaPlayer().getState() != StatefulMediaPlayer.MediaPlayerState.PREPARING) {
            getMediaPlayer().seekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While the thumb is dragged, the controls stay shown and auto-hide is cancelled.
        if(getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
            handler.removeCallbacks(hideControls);
            setControlsVisibility(true, false);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Auto-hide is scheduled again only if playback is still running when the drag ends.
        if (getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
            handler.postDelayed(hideControls, HIDE_CONTROLS_TIMEOUT);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isVisible = isVisibleToUser;

        // This may be called before the fragment is attached, so the parent null check comes
        // before getMediaPlayer. Leaving view while playing pauses through the normal pause path.
        if (!isVisibleToUser && getParentFragment() != null && getMediaPlayer().getState() == StatefulMediaPlayer.MediaPlayerState.STARTED) {
            playPausePressed();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns true when back was consumed by leaving fullscreen. Otherwise the caller handles back
     * as usual.
     */
    public boolean onBackPressed() {
        boolean fullscreen = true;
        if (getMediaPlayer().isFullscreen()) {
            getMediaPlayer().setFullscreen(false);
            updateFullscreenState(null, true);
        } else {
            fullscreen = false;
        }

        return fullscreen;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Example: with a duration of 90000 ms and 40 percent buffered, 900 × 40 gives a secondary
        // progress of 36000.
        seekBar.setSecondaryProgress(duration / 100 * percent);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // With HLS the spinner is hidden when buffering ends or the first frame renders. Returning
        // false marks the event as not handled.
        if (useHLS && (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)) {
            progressBar.setVisibility(View.GONE);
        }
        return false;
    }
}
