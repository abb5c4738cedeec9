/*
 * Media player that mirrors its playback state in an enum. Each wrapped call sets the state only
 * after the platform call returns, so a call that throws leaves the previous state in place. The
 * player registers itself for the prepared, completion and error callbacks and updates the state
 * there. It then forwards each callback to whatever listener the caller set through the overridden
 * setters.
 */
package com.tordevo.kookmetaanbiedingen.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class StatefulMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum MediaPlayerState {
        IDLE, INITIALIZED, PREPARED, PREPARING, STARTED, STOPPED, PAUSED, PLAYBACKCOMPLETED,
        END, ERROR
    }

    /**
     * Starts as IDLE, matching a newly created platform player.
     */
    private MediaPlayerState state = MediaPlayerState.IDLE;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private boolean isFullscreen = false;

    public StatefulMediaPlayer() {
        // The superclass setters are used here because the overridden ones only store the caller's
        // listener. The player itself must stay the platform listener for the state to be tracked.
        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    public MediaPlayerState getState() {
        return state;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(context, uri);
        // Every setDataSource variant moves the state to INITIALIZED once the source is accepted.
        state = MediaPlayerState.INITIALIZED;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(context, uri, headers);
        state = MediaPlayerState.INITIALIZED;
    }

    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd);
        state = MediaPlayerState.INITIALIZED;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd, offset, length);
        state = MediaPlayerState.INITIALIZED;
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        state = MediaPlayerState.INITIALIZED;
    }

    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        // The state becomes PREPARED later, when the platform calls onPrepared.
        state = MediaPlayerState.PREPARING;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = MediaPlayerState.PREPARED;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
    }

    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        // Synchronous preparation sets PREPARED directly, without passing through PREPARING.
        state = MediaPlayerState.PREPARED;
    }

    public void stop() throws IllegalStateException {
        super.stop();
        state = MediaPlayerState.STOPPED;
    }


    public void start() throws IllegalStateException {
        super.start();
        state = MediaPlayerState.STARTED;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        state = MediaPlayerState.PLAYBACKCOMPLETED;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mediaPlayer);
        }
    }


    public void pause() throws IllegalStateException {
        super.pause();
        state = MediaPlayerState.PAUSED;

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = MediaPlayerState.ERROR;
        // Without a caller listener this returns false, and the platform then calls onCompletion,
        // which replaces ERROR with PLAYBACKCOMPLETED.
        return onErrorListener != null && onErrorListener.onError(mp, what, extra);
    }

    /**
     * The flag is only stored for callers; nothing in the player reads it.
     */
    public void setFullscreen(boolean enabled) {
        isFullscreen = enabled;
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }
}
