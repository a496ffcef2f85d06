/*
 * Background loop that, about every 500 ms until quit is called, posts a task to the UI thread
 * that reads the view's position and duration and reports them to each callback as onProgress. The
 * first time a position above zero is seen, the task also sends onPlay once, so play is reported
 * only after playback has actually advanced. The context must be an Activity, because posting uses
 * runOnUiThread.
 */
package com.lanrarix.android.app.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.widget.VideoView;

import com.google.ads.interactivemedia.api.player.VideoAdPlayer;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.util.List;

public class VideoPollingProgressThread extends Thread {
    private static final LanrarixLogger logger = new LanrarixLogger(VideoPollingProgressThread.class);
    private List<VideoAdPlayer.VideoAdPlayerCallback> callbacks;
    /**
     * Volatile, so a quit set from the UI thread is seen by the loop without locking.
     */
    private volatile boolean quit;
    /**
     * Read and written only inside the runnables posted to the UI thread, so all access happens on
     * that one thread.
     */
    private boolean onPlaySent;
    private VideoView video;
    private Context context;
    public VideoPollingProgressThread(Context context, VideoView video, List<VideoAdPlayer.VideoAdPlayerCallback> callbacks) {
        this.video = video;
        this.callbacks = callbacks;
        this.context = context;
        setName("VideoPollingProgressThread");
    }

    public void quit() {
        quit = true;
    }

    @Override
    public void run() {
        // A runnable posted just before quit can still run on the UI thread after the loop has
        // ended.
        while (!quit) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int currentTime = video.getCurrentPosition();
                    final int duration = video.getDuration();
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                        callback.onProgress(currentTime, duration);
                    }
                    if (!onPlaySent && currentTime > 0) {
                        onPlaySent = true;
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                            callback.onPlay();
                        }
                    }

                }
            });


            try {
                sleep(500);
            } catch (InterruptedException e) {
                logger.e("unable to sleep for 500m", e);
            }
        }
    }
}
