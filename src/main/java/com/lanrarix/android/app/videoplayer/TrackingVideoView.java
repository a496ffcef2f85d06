/*
 * Extends VideoView with a three-state machine (stopped, paused, playing) that turns start, pause,
 * stop, completion and errors into IMA ad player callbacks. It installs itself as the platform's
 * completion and error listener and wraps the prepare listener. The caller's own listeners are
 * therefore only stored in fields and called from inside these handlers. Leaving the stopped state
 * starts a VideoPollingProgressThread that shares the callback list, and stopping, completion and
 * errors quit and join that thread.
 */
package com.lanrarix.android.app.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.google.ads.interactivemedia.api.player.VideoAdPlayer;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * VideoView that tracks whether it is stopped, paused or playing and reports changes to ad player
 * callbacks. Buffering, seek, completion and prepare events each go to at most one listener.
 */
public class TrackingVideoView extends VideoView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Passed by reference to each progress thread, so callbacks added or removed later are also
     * seen by a running thread.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = Lists.newArrayList();
    private VideoPollingProgressThread progressThread;
    /**
     * Starts as STOPPED, so the first start creates a progress thread.
     */
    private PlaybackState state = PlaybackState.STOPPED;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public TrackingVideoView(Context context) {
        super(context);
        // This calls super because this class's own setOnCompletionListener only keeps the
        // caller's listener. Completion must always reach onCompletion here.
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // VideoView has no setters for these two listeners, so they are attached to the
                // MediaPlayer once it is prepared, and they forward to the caller's listeners held
                // in the fields.
                mp.setOnBufferingUpdateListener(TrackingVideoView.this);
                mp.setOnSeekCompleteListener(TrackingVideoView.this);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });

        this.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void start() {
        super.start();
        // The old state decides what follows super.start: STOPPED to PLAYING spawns a thread,
        // PAUSED to PLAYING sends onResume, and PLAYING to PLAYING does nothing more.
        final PlaybackState oldState = state;
        state = PlaybackState.PLAYING;
        switch (oldState) {
            case STOPPED:
                if (progressThread != null) {
                    // Quits without joining; the old thread ends once its loop next checks the
                    // flag.
                    progressThread.quit();
                }
                progressThread = new VideoPollingProgressThread(getContext(), this, callbacks);
                progressThread.start();
                break;
            case PAUSED:
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onResume();
                }
                break;
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Sent on every pause call, whatever the previous state, and the progress thread keeps
        // polling while paused.
        state = PlaybackState.PAUSED;
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
            callback.onPause();
        }

    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        onStop();
    }

    private enum PlaybackState {
        STOPPED, PAUSED, PLAYING;
    }

    private void onStop() {
        // Acts only when not already stopped, so a stop after completion or error does not quit or
        // join a second time.
        if (state != PlaybackState.STOPPED) {
            state = PlaybackState.STOPPED;
            if (progressThread != null) {
                progressThread.quit();
                try {
                    // Blocks the caller until the thread's loop sees quit, which can take up to
                    // one 500 ms sleep.
                    progressThread.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                progressThread = null;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Order is thread stopped and joined, then each callback's onComplete, then the caller's
        // completion listener.
        onStop();
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
            callback.onComplete();
        }
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
            callback.onError();
        }
        onStop();
        // Callbacks hear onError before the thread is stopped; returning true tells VideoView the
        // error was handled, so it shows no error dialog of its own.
        return true;
    }


    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        // Completion is reserved for onCompletion above, which hands it on to this listener.
        this.onCompletionListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        // Prepare is reserved for the listener set in the constructor, which hands it on to this one.
        this.onPreparedListener = l;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (onBufferingUpdateListener != null) {
            onBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(mp);
        }
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        // Only stored here; onBufferingUpdate reads it once the player has been prepared.
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        this.onSeekCompleteListener = onSeekCompleteListener;
    }
}
