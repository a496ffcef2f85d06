/*
 * Downloads episode files in the background, one at a time, into LanrarixStore under their URLs.
 * add marks the episode queued and hands download to a single-thread executor. download moves it
 * from queued to downloading, streams to a .part file, renames that into place and finally drops
 * it from downloading. All state is static, so every instance shares it, and each change is posted
 * to the main thread for the listeners.
 */
package com.lanrarix.android.app.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads episodes one at a time into LanrarixStore, keyed by URL. The queue state is static,
 * so every instance sees the same downloads. Listeners hear changes on the UI thread.
 */
public class DownloadQueue {
    private static final LanrarixLogger logger = new LanrarixLogger(DownloadQueue.class);
    /**
     * One thread, so downloads run strictly in the order added.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent collections, because the download thread writes them while the UI thread reads
     * them.
     */
    private static final Set<String> queued = Sets.newConcurrentHashSet();
    private static final Map<String, DownloadState> downloading = Maps.newConcurrentMap();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loops over them.
     */
    private static final List<OnChangeListener> listeners = Lists.newCopyOnWriteArrayList();
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    private final LanrarixStore store;

    public interface OnChangeListener {
        void onQueueChanged(String episodeId);
    }

    public static class DownloadState {
        public volatile int percentage;
        /** Seconds. */
        public volatile long timeLeft;
    }

    public DownloadQueue(Context context) {
        store = new LanrarixStore(context.getApplicationContext());
    }

    public void add(final String episodeId, final String url, String title, String showId) {
        // Marked queued before the task is submitted, so isQueued is true as soon as add returns.
        queued.add(episodeId);
        notifyChanged(episodeId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(episodeId, url);
            }
        });
    }

    public boolean isAvailableLocally(String url) {
        return store.getFile(url).exists();
    }

    public boolean isDownloading(String episodeId) {
        return downloading.containsKey(episodeId);
    }

    public boolean isQueued(String episodeId) {
        return queued.contains(episodeId);
    }

    /** Null when the episode is not downloading. */
    public DownloadState getDownloadState(String episodeId) {
        return downloading.get(episodeId);
    }

    public void addListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    private void download(String episodeId, String url) {
        DownloadState state = new DownloadState();
        downloading.put(episodeId, state);
        queued.remove(episodeId);
        notifyChanged(episodeId);
        // Written under another name first, so a half-finished file never counts as local.
        File target = store.getFile(url);
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getContentLength gives -1 when the length is unknown, and then no progress is
            // reported.
            long total = connection.getContentLength();
            long start = SystemClock.elapsedRealtime();
            long lastNotified = -1;
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // Notifies at most every 250 ms, and the first chunk at once.
                    if (total > 0 && (lastNotified < 0 || now - lastNotified >= 250)) {
                        lastNotified = now;
                        state.percentage = (int) (done * 100 / total);
                        // Remaining time scales elapsed time by bytes left over bytes done. After
                        // 10000 ms with 2 MB of 10 MB done, this gives 10000 × 8 / 2 / 1000 = 40
                        // s, and 20 percent.
                        state.timeLeft = (now - start) * (total - done) / done / 1000;
                        notifyChanged(episodeId);
                    }
                }
            }
            if (!temp.renameTo(target)) {
                throw new IOException("unable to rename " + temp);
            }
        } catch (IOException e) {
            logger.e("download failed: " + url, e);
            // A failed download or rename removes the partial file, so the episode is not local
            // and can be added again.
            temp.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on success and failure alike, so listeners always see the download end.
            downloading.remove(episodeId);
            notifyChanged(episodeId);
        }
    }

    private static void notifyChanged(final String episodeId) {
        // Posting keeps listener calls on the UI thread, whichever thread changed the state.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (OnChangeListener listener : listeners) {
                    listener.onQueueChanged(episodeId);
                }
            }
        });
    }
}
