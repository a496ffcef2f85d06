/*
 * Tests the show page, TvShowActivity, opened with a show id as a row tap would open it, against
 * the stub API. openShow builds each page through a Robolectric controller, records it in a static
 * list and waits until the last row is no longer a progress row. closeShows tears every recorded
 * page down after each test. rows lays the list out so that child views exist, and shown reads a
 * view's visibility. Together they let the assertions check which actions each episode row offers
 * for free, paid and watched episodes.
 */
package com.lanrarix.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.widget.item.EpisodeItem;
import com.lanrarix.android.app.widget.item.ImagePromoItem;
import com.lanrarix.android.app.widget.item.InfoItem;
import com.lanrarix.android.app.widget.item.ProgressItem;
import com.lanrarix.android.app.widget.item.SubscribeItem;
import com.lanrarix.stub.ApiServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TvShowTest extends AppTestSupport {

    /**
     * Static like the helpers that fill it. closeOpenedShows empties it only after tearing each
     * page down.
     */
    private static final List<ActivityController<TvShowActivity>> opened = new ArrayList<>();

    /** Stops the show pages a test opened: they listen to the static download queue. */
    @After
    public void closeShows() {
        closeOpenedShows();
    }

    static void closeOpenedShows() {
        for (ActivityController<TvShowActivity> show : opened) {
            // Each page goes through pause, stop and destroy in that order, as a real exit would.
            show.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Opens a show page as a row tap does and waits until its rows have loaded. */
    static ActivityController<TvShowActivity> openShow(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvShowActivity.class)
                .putExtra("com.lanrarix.android.app.MODEL_ID", id);
        ActivityController<TvShowActivity> show = Robolectric.buildActivity(TvShowActivity.class, intent).setup();
        opened.add(show);
        ListView list = rows(show);
        // While loading, the last row is a progress row, so checking only that row is enough to
        // know loading has finished.
        waitFor(() -> !(list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof ProgressItem));
        return show;
    }

    /** The show page's list, laid out so that its row views are bound. */
    static ListView rows(ActivityController<TvShowActivity> show) {
        ListView list = (ListView) show.get().findViewById(android.R.id.list);
        // Without a layout pass the ListView has no child views, and getChildAt would return null.
        layout(list);
        return list;
    }

    static boolean shown(View row, int id) {
        // Throws if the row has no view with that id, so every row passed here must carry the view
        // being checked.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showPageListsPromoDescriptionSubscribeAndEpisodes() {
        setLanguage("en");
        signIn();
        ((LanrarixApplication) app).getLanrarixDatabase()
                .upsertEpisodeView(new EpisodeView("101-2", "101", 40, 1000, System.currentTimeMillis()));
        // The stored view of 101-2 at progress 40 is what turns that episode's row into a progress
        // row below.
        ListView list = rows(openShow("101"));

        assertTrue(list.getAdapter().getItem(0) instanceof ImagePromoItem);
        assertTrue(list.getAdapter().getItem(1) instanceof InfoItem);
        assertTrue(list.getAdapter().getItem(2) instanceof SubscribeItem);
        // Three fixed rows plus three episodes, with episode ids 101-1 to 101-3 at positions 3 to
        // 5.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 3; i < 6; i++) {
            assertEquals("101-" + (i - 2), ((EpisodeItem) list.getAdapter().getItem(i)).getEpisode().getId());
        }

        View info = list.getChildAt(1);
        assertEquals("The Family House|Three generations under one roof.|", texts(info));
        TextView description = (TextView) info.findViewById(R.id.gd_subtitle);
        assertEquals(2, description.getMaxLines());
        // Tapping the info row toggles the description between 2 and 100 lines.
        info.performClick();
        assertEquals(100, description.getMaxLines());
        info.performClick();
        assertEquals(2, description.getMaxLines());

        // free episode: play and download, with "Free preview"; others: preview only
        View free = list.getChildAt(3);
        assertEquals("Episode 1|Duration: 23:00|Free preview|", texts(free));
        assertTrue(shown(free, R.id.btn_play) && shown(free, R.id.btn_download) && !shown(free, R.id.btn_preview));
        View paid = list.getChildAt(5);
        assertEquals("Episode 3|Duration: 25:00|", texts(paid));
        assertTrue(shown(paid, R.id.btn_preview) && !shown(paid, R.id.btn_play) && !shown(paid, R.id.btn_download));
        // a watched episode shows its progress instead of its info
        View watched = list.getChildAt(4);
        // Row 4 is 101-2, the episode given progress 40 above, so its info is hidden and its
        // progress bar shows that value.
        assertFalse(shown(watched, R.id.epsiode_info));
        assertTrue(shown(watched, R.id.download_progress_container));
        assertEquals(40, ((ProgressBar) watched.findViewById(R.id.download_progress)).getProgress());
    }

    @Test
    public void subscriberSeesNoSubscribeRowAndPlaysAllButDownloadsNoStreamOnlyEpisode() {
        setLanguage("ar");
        signInPaid();
        ListView list = rows(openShow("102"));
        assertEquals(6, list.getAdapter().getCount()); // promo, info, 4 episodes
        assertTrue(texts(list.getChildAt(1)).startsWith("ضحكة الصيف|"));
        // For a subscriber the subscribe row is gone, so positions 2 to 5 are the four episodes
        // and position 3 is 102-2.
        for (int i = 2; i < 6; i++) {
            View row = list.getChildAt(i);
            assertTrue(shown(row, R.id.btn_play));
            assertFalse(shown(row, R.id.btn_preview));
            assertFalse(shown(row, R.id.free_preview)); // a free episode is no "preview" for a subscriber
            assertEquals(i != 3, shown(row, R.id.btn_download)); // 102-2 is stream-only
        }
    }

    private void signInPaid() {
        // Marks the signed-in account paid until one day from now. It then waits until a billing
        // client sees the subscription, so the page opens as it would for a subscriber.
        server.markPaid(signIn(), new Date(System.currentTimeMillis() + 86400000L));
        BillingClient billing = BillingClientFactory.newBillingClient(Robolectric.buildActivity(Activity.class).get());
        billing.init();
        waitFor(billing::isSubscribed);
    }

    @Test
    public void imageFetchedOnceShowsFromDiskCacheWithApiStopped() {
        setLanguage("en");
        signIn();
        ImageView first = rows(openShow("104")).getChildAt(0).findViewById(R.id.gd_thumbnail);
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        // With the server also stopped afterwards, the thumbnail can then come only from the disk
        // cache.
        closeOpenedShows(); // each screen's memory cache goes with it
        server.stop();
        try {
            ImageView again = rows(openShow("104")).getChildAt(0).findViewById(R.id.gd_thumbnail);
            waitFor(() -> again.getDrawable() instanceof BitmapDrawable);
        } finally {
            // Restarts the shared stub server for later tests even if the wait fails.
            server = ApiServer.start(8089);
        }
    }

    @Test
    public void queueChangeAndReturnRebindTheRowOnScreenWhenScrolled() {
        setLanguage("en");
        signIn();
        ActivityController<TvShowActivity> show = openShow("101");
        ListView list = rows(show);
        // A short layout means the episode rows must be scrolled to rather than all being bound at
        // once.
        layout(list, 100);
        list.setSelection(3);
        layout(list, 100);
        assertEquals(3, list.getFirstVisiblePosition()); // 101-1 is the top row on screen
        LanrarixDatabase db = ((LanrarixApplication) app).getLanrarixDatabase();

        db.upsertEpisodeView(new EpisodeView("101-1", "101", 40, 0, System.currentTimeMillis()));
        show.get().onQueueChanged("101-1"); // as the download queue tells the page
        // After scrolling, child 0 is the row at adapter position 3, so the rebound view for 101-1
        // is read there.
        ProgressBar progress = list.getChildAt(0).findViewById(R.id.download_progress);
        assertTrue(shown(list.getChildAt(0), R.id.download_progress_container));
        assertEquals(40, progress.getProgress());

        db.upsertEpisodeView(new EpisodeView("101-1", "101", 70, 0, System.currentTimeMillis()));
        // Pausing and resuming must rebind the visible row from the database, which moves the same
        // progress bar to 70.
        show.pause().resume();
        assertEquals(70, progress.getProgress());
    }

    @Test
    public void unknownShowShowsUnableToConnectRow() {
        setLanguage("en");
        signIn();
        ListView list = rows(openShow("999"));
        // Show 999 is unknown to the stub server, so the page's last child reads as the connection
        // failure.
        assertEquals("Unable to connect.|", texts(list.getChildAt(list.getChildCount() - 1)));
    }
}
