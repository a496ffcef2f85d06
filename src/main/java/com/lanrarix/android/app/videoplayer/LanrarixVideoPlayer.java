/*
 * Wraps a TrackingVideoView in a black RelativeLayout and exposes it as an IMA VideoAdPlayer, so
 * ad playback and content playback go through one view. The playback, listener and callback
 * methods pass straight through to the inner view, which owns the playback state and the progress
 * reporting. Each constructor runs init, so the inner view exists before any of these methods can
 * be called.
 */
package com.lanrarix.android.app.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.api.player.VideoAdPlayer;
import com.lanrarix.android.app.util.LanrarixLogger;

public class LanrarixVideoPlayer extends RelativeLayout implements VideoAdPlayer {
    private static final LanrarixLogger logger = new LanrarixLogger(LanrarixVideoPlayer.class);
    /**
     * Created once in init and never replaced; every method that passes a call through depends on
     * it being non-null.
     */
    private TrackingVideoView video;
    private int savedContentPosition = 0;

    public LanrarixVideoPlayer(Context context) {
        super(context);
        init();
    }

    public LanrarixVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LanrarixVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Added with fill-parent params; setLayoutForOrientation then adds centring and edge rules
        // to these same params.
        video = new TrackingVideoView(this.getContext());
        addView(video, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Must run after addView, because setLayoutForOrientation reads back and casts the params
        // that addView attached.
        setLayoutForOrientation(this.getContext().getResources().getConfiguration().orientation);
        this.setBackgroundColor(Color.BLACK);
    }

    public void setLayoutForOrientation(int orientation) {
        // The cast holds because init attached the video with RelativeLayout params.
        LayoutParams lp = (LayoutParams) video.getLayoutParams();
        // With the four ALIGN_PARENT rules below, the video is centred and pinned to every edge of
        // this layout.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Setting the params again requests a new layout, so the added rules take effect.
        video.setLayoutParams(lp);
        this.invalidate();
        video.invalidate();
    }

    @Override
    public void stopAd() {
        // Goes through TrackingVideoView.stopPlayback, which also quits and joins the progress
        // thread.
        video.stopPlayback();
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        video.removeCallback(videoAdPlayerCallback);
    }

    public long getCurrentPosition() {
        return video.getCurrentPosition();
    }

    public long getDuration() {
        return video.getDuration();
    }

    public void setMediaController(MediaController controller) {
        // Anchors the controller to this whole layout rather than the inner view, so it is placed
        // relative to the full player area.
        controller.setAnchorView(this);
        video.setMediaController(controller);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        video.setOnCompletionListener(onCompletionListener);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        video.setOnPreparedListener(onPreparedListener);
    }

    public void setVideoLayoutParams(RelativeLayout.LayoutParams lp) {
        // Replaces the params set up in init, which drops the centring and edge rules until
        // setLayoutForOrientation runs again.
        video.setLayoutParams(lp);
        invalidate();
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        video.setOnBufferingUpdateListener(onBufferingUpdateListener);
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        video.setOnSeekCompleteListener(onSeekCompleteListener);
    }

    public void setPosition(int savedContentPosition) {
        this.savedContentPosition = savedContentPosition;
    }

    public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        // The callback goes into the inner view's list, which the progress thread also reads, so
        // it receives onProgress and onPlay as well as the state changes.
        video.addCallback(videoAdPlayerCallback);
    }

    public void setVideoURI(Uri uri) {
        video.setVideoURI(uri);
    }

    public void seekTo(int msec) {
        video.seekTo(msec);
    }

    public void start() {
        // The first start after a stop spawns a new progress thread in TrackingVideoView, while a
        // start after pause sends onResume instead.
        video.start();
    }

    public void pause() {
        video.pause();
    }

    public boolean isPlaying() {
        return video.isPlaying();
    }
}
