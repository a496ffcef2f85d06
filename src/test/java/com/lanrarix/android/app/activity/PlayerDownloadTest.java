/*
 * Covers playback and offline downloads. Rows of a show screen start VideoPlayerActivity, whose
 * VideoView is driven through its Robolectric shadow. Progress is checked in the app's database,
 * the server's play counter is read by reflection, and a download is checked through the
 * LanrarixStore file for the episode URL. The last test runs its own HTTP server that sends a
 * 100-byte body in three latch-gated pieces. That lets it watch DownloadQueue order, progress,
 * time left, listener threads and failure handling.
 */
package com.lanrarix.android.app.activity;

import static com.lanrarix.android.app.activity.TvShowTest.openShow;
import static com.lanrarix.android.app.activity.TvShowTest.rows;
import static com.lanrarix.android.app.activity.TvShowTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.service.DownloadQueue;
import com.lanrarix.android.app.service.LanrarixStore;
import com.lanrarix.android.app.videoplayer.LanrarixVideoPlayer;
import com.lanrarix.android.app.widget.EpisodeItemView;
import com.lanrarix.android.app.widget.item.EpisodeItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerDownloadTest extends AppTestSupport {
    /**
     * The intent extra key through which the rows pass the episode id to the player.
     */
    private static final String MODEL_ID = "com.lanrarix.android.app.MODEL_ID";

    @After
    public void closeShows() {
        TvShowTest.closeOpenedShows();
    }

    private LanrarixDatabase database() {
        return ((LanrarixApplication) app).getLanrarixDatabase();
    }

    /** Starts the player from the intent a row sent, and waits until it plays. */
    private ActivityController<VideoPlayerActivity> play(Intent intent) {
        // Checks that the row's intent targets the player before it is replayed into a new
        // activity.
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // waitFor pumps the main looper until the shadow reports START, so the player's
        // asynchronous setup has finished when play returns.
        waitFor(() -> video(player).getCurrentVideoState() == ShadowVideoView.START);
        return player;
    }

    private static VideoView videoView(ActivityController<VideoPlayerActivity> player) {
        ViewGroup content = (ViewGroup) player.get().findViewById(android.R.id.content);
        // Depends on the layout: the content's first child holds the VideoView as its own first
        // child, and that parent is the LanrarixVideoPlayer.
        return (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static ShadowVideoView video(ActivityController<VideoPlayerActivity> player) {
        return shadowOf(videoView(player));
    }

    @SuppressWarnings("unchecked")
    private int plays(String showId) throws Exception {
        Field plays = server.getClass().getDeclaredField("plays");
        plays.setAccessible(true);
        // Locks on the server object, so the read does not overlap code that updates the map while
        // synchronized on the server. A show with no plays reads as 0.
        synchronized (server) {
            return ((Map<String, Integer>) plays.get(server)).getOrDefault(showId, 0);
        }
    }

    @Test
    public void previewFromRowStreamsRegistersPlayAndSavesProgress() throws Exception {
        setLanguage("en");
        signIn();
        ActivityController<TvShowActivity> show = openShow("103");
        int before = plays("103");
        rows(show).getChildAt(4).findViewById(R.id.btn_preview).performClick(); // 103-2
        Intent intent = nextStarted();
        assertEquals("103-2", intent.getStringExtra(MODEL_ID));
        // The show is paused and stopped, as when the player comes to the front.
        show.pause().stop();

        ActivityController<VideoPlayerActivity> player = play(intent);
        // Without a download the player streams the episode's m3u8 from the server, and the server
        // counts one more play for show 103.
        assertEquals("http://localhost:8089/media/103-2.m3u8", video(player).getVideoURIString());
        waitFor(() -> plays("103") == before + 1);
        // the player hands prepare, seek and completion on to its own caller's listeners too
        LanrarixVideoPlayer view = (LanrarixVideoPlayer) videoView(player).getParent();
        List<String> heard = new ArrayList<>();
        view.setOnPreparedListener(mp -> heard.add("prepared"));
        view.setOnSeekCompleteListener(mp -> heard.add("seek"));
        view.setOnCompletionListener(mp -> heard.add("complete"));
        // This MediaPlayer only records the seek listener that the player installs on it during
        // onPrepared. Calling that listener afterwards simulates the seek finishing, and seek[0]
        // stays null unless onPrepared set it.
        MediaPlayer.OnSeekCompleteListener[] seek = new MediaPlayer.OnSeekCompleteListener[1];
        MediaPlayer media = new MediaPlayer() {
            @Override
            public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
                seek[0] = l;
            }
        };
        video(player).getOnPreparedListener().onPrepared(media);
        seek[0].onSeekComplete(media);
        // Completion stores the episode as fully viewed, 100 percent in the database.
        video(player).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of("prepared", "seek", "complete"), heard);
        assertEquals(100, database().getEpisodeView("103-2").percentageViewed);
        player.pause().stop().destroy();

        // Bringing the show back and draining the looper redraws row 4 with a full progress bar,
        // and the server's watching list now begins with show 103.
        show.restart().resume();
        waitFor(() -> true);
        View row = rows(show).getChildAt(4);
        assertTrue(shown(row, R.id.download_progress_container));
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
        List<TvShow> watching = LanrarixClient.newInstance(app).tvShows("watching");
        assertEquals("103", watching.get(0).getId());
    }

    @Test
    public void playerResumesAtStoredPositionSavesItOnPauseAndLeavesOnPlaybackErrorOrUnknownEpisode() {
        setLanguage("en");
        signIn();
        database().upsertEpisodeView(new EpisodeView("105-1", "105", 10, 5000, System.currentTimeMillis()));
        // The stored view for 105-1 makes the player resume at its saved position, which is
        // asserted below as 5000 ms.
        ActivityController<VideoPlayerActivity> player = play(new Intent(app, VideoPlayerActivity.class).putExtra(MODEL_ID, "105-1"));
        assertEquals(5000, videoView(player).getCurrentPosition());
        video(player).setDuration(20000);
        // Pausing saves progress from position and duration: 5000 of 20000 ms gives 25 percent,
        // and the start index stays 5000 because playback has not moved.
        player.pause();
        EpisodeView saved = database().getEpisodeView("105-1");
        assertEquals(25, saved.percentageViewed);
        assertEquals(5000, saved.startIndex);
        player.resume();
        // A playback error finishes the activity and shows the "Unable to connect." toast.
        video(player).getOnErrorListener().onError(null, 1, 0); // the stream can't be played
        assertTrue(player.get().isFinishing());
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
        player.pause().stop().destroy();
        // The reset means the next toast check can only see a toast from the unknown episode.
        ShadowToast.reset();

        // 105-9 is not a known episode, so the player gives up with the same toast; waitFor covers
        // the lookup finishing in the background.
        VideoPlayerActivity missing = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra(MODEL_ID, "105-9")).setup().get();
        waitFor(missing::isFinishing);
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFromRowPlaysLocalFileAndLongPressDeletesIt() {
        setLanguage("en");
        signIn();
        ActivityController<TvShowActivity> show = openShow("101");
        rows(show).getChildAt(3).findViewById(R.id.btn_download).performClick(); // 101-1, free
        // The download only starts after the positive button of the confirmation dialog is
        // clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(rows(show).getChildAt(3), R.id.available_offline));
        View row = rows(show).getChildAt(3);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_download).getVisibility());
        // The downloaded file lives in the store under the hash of the episode's media URL, which
        // is how the test finds it.
        File file = new LanrarixStore(app).getFile("http://localhost:8089/media/101-1.mp4");
        assertTrue(file.length() > 0);
        // a row view that showed the download, bound again to an episode that needs a subscription
        ListAdapter adapter = rows(show).getAdapter();
        // Checks that rebinding clears the offline marker rather than keeping the state of the
        // episode the view showed before.
        EpisodeItemView reused = (EpisodeItemView) adapter.getView(3, null, rows(show));
        assertTrue(shown(reused, R.id.available_offline));
        reused.setObject((EpisodeItem) adapter.getItem(5));
        assertFalse(shown(reused, R.id.available_offline));

        // Playing a downloaded episode uses a file URI to the stored file instead of the stream.
        row.findViewById(R.id.btn_play).performClick();
        ActivityController<VideoPlayerActivity> player = play(nextStarted());
        assertEquals(Uri.fromFile(file).toString(), video(player).getVideoURIString());
        player.pause().stop().destroy();
        rows(show).getChildAt(4).findViewById(R.id.btn_preview).performClick(); // 101-2 is not downloaded
        player = play(nextStarted());
        assertEquals("http://localhost:8089/media/101-2.m3u8", video(player).getVideoURIString());
        player.pause().stop().destroy();

        row = rows(show).getChildAt(3);
        assertTrue(row.performLongClick()); // used up: the row's tap does not also play
        // Confirming the delete removes the file, and the same row view then shows the download
        // button again.
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(file.exists());
        assertFalse(shown(row, R.id.available_offline));
        assertTrue(shown(row, R.id.btn_download));
    }

    @Test
    public void queueDownloadsOneAtATimeReportsProgressOnMainThreadAndDropsFailures() throws Exception {
        // Latch 0 lets the handler go from 1 to 50 bytes and latch 1 from 50 to 100. With a
        // declared length of 100, progress therefore steps through 1, 50 and 100 percent.
        CountDownLatch[] steps = {new CountDownLatch(1), new CountDownLatch(1)};
        // Port 0 picks a free port, which is read back into base.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /missing.mp4 has no context on this server, so that request gets an error response and
        // its download fails.
        slow.createContext("/slow.mp4", x -> {
            try (OutputStream out = x.getResponseBody()) {
                x.sendResponseHeaders(200, 100);
                out.write(new byte[1]);
                out.flush();
                steps[0].await(10, TimeUnit.SECONDS);
                out.write(new byte[49]);
                out.flush();
                steps[1].await(10, TimeUnit.SECONDS);
                out.write(new byte[50]);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        String base = "http://localhost:" + slow.getAddress().getPort();
        try {
            setLanguage("en");
            signIn();
            ActivityController<TvShowActivity> show = openShow("101");
            DownloadQueue queue = new DownloadQueue(app);
            List<String> heard = new CopyOnWriteArrayList<>();
            // Each heard id is tagged " off main" when the listener ran on another thread; the
            // final check requires every call on the main looper.
            DownloadQueue.OnChangeListener listener = id -> heard.add(id + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            queue.addListener(listener);
            assertNull(queue.getDownloadState("101-1"));

            // The second add waits behind the first: while 101-1 transfers, x-2 is queued but not
            // downloading and has no state yet.
            queue.add("101-1", base + "/slow.mp4", "Episode 1", "101");
            queue.add("x-2", base + "/missing.mp4", "Missing", "x");
            waitFor(() -> queue.getDownloadState("101-1") != null && queue.getDownloadState("101-1").percentage == 1);
            assertTrue(queue.isDownloading("101-1"));
            assertTrue(queue.isQueued("x-2"));
            assertFalse(queue.isDownloading("x-2"));
            assertNull(queue.getDownloadState("x-2"));

            // Ten seconds of clock pass before the second piece is sent. The expected time left of
            // 0:10 matches 10 s spent reaching half, with half still to go.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            steps[0].countDown();
            waitFor(() -> queue.getDownloadState("101-1").percentage == 50);
            // One more drain, so the row redraws from the new state.
            waitFor(() -> true);
            View row = rows(show).getChildAt(3); // the row shows the download, its % and time left
            assertTrue(shown(row, R.id.download_progress_container));
            assertEquals(50, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
            assertEquals("0:10", ((TextView) row.findViewById(R.id.timeLeft)).getText().toString());
            assertFalse(queue.isAvailableLocally(base + "/slow.mp4")); // half a file is not local

            steps[1].countDown();
            // Waiting until x-2 has left the queue and been heard shows that the failed item was
            // dropped after 101-1 finished; the finished 101-1 then reports no state.
            waitFor(() -> !queue.isDownloading("x-2") && !queue.isQueued("x-2") && heard.contains("x-2"));
            assertTrue(queue.isAvailableLocally(base + "/slow.mp4"));
            assertFalse(queue.isAvailableLocally(base + "/missing.mp4"));
            assertNull(queue.getDownloadState("101-1"));
            row = rows(show).getChildAt(3); // the row's own file (its episode's URL) is not there
            assertTrue(shown(row, R.id.btn_download) && !shown(row, R.id.download_progress_container));
            assertTrue(heard.contains("101-1"));
            assertFalse(heard.toString(), heard.toString().contains("off main"));
            queue.removeListener(listener);
        } finally {
            // Releasing both latches again lets a handler that is still waiting exit before the
            // server stops, even when an assertion failed midway.
            steps[0].countDown();
            steps[1].countDown();
            slow.stop(0);
        }
    }
}
