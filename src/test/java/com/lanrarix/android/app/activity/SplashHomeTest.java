/*
 * Covers the route from the splash screen into home, and the home, drawer and channel screens, run
 * against the stub API server in English. The splash tests check which screen opens by reading the
 * started intent, and what happens to the stored account. The home tests wait for the drawer's
 * channel rows and for the content frame's fragment, then read adapter rows by their type. Two
 * tests stop the shared server and restart it in a finally block because later tests expect it to
 * be running. The banner test drives the activity lifecycle by hand and advances the main looper's
 * clock to check that rotation stops.
 */
package com.lanrarix.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.Promo;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.widget.PromoItemView;
import com.lanrarix.android.app.widget.item.ChannelItem;
import com.lanrarix.android.app.widget.item.MultiColumnItem;
import com.lanrarix.android.app.widget.item.ProgressItem;
import com.lanrarix.android.app.widget.item.ScrollItem;
import com.lanrarix.android.app.widget.item.SubscribeItem;
import com.lanrarix.android.app.widget.item.TvShowItem;
import com.lanrarix.stub.ApiServer;

import greendroid.widget.item.Item;
import greendroid.widget.item.TextItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashHomeTest extends AppTestSupport {
    /**
     * Extra key under which the screens pass a show or channel id.
     */
    private static final String MODEL_ID = "com.lanrarix.android.app.MODEL_ID";

    @Before
    public void english() {
        setLanguage("en");
    }

    private static List<Object> rows(ListAdapter adapter) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** The ids of the drawer's channel rows, once the channels have loaded. */
    private static List<String> drawerIds(HomeActivity home) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        // The drawer first holds a progress row, and reading ids before that row is replaced would
        // fail the ChannelItem cast.
        waitFor(() -> !(drawer.getAdapter().getItem(0) instanceof ProgressItem));
        List<String> ids = new ArrayList<>();
        for (Object row : rows(drawer.getAdapter())) {
            ids.add(((ChannelItem) row).getId());
        }
        return ids;
    }

    private static Fragment content(HomeActivity home) {
        // Waiting on a condition that is already true, as tenSecondsPass also does, lets pending
        // work run so that the content frame holds its fragment.
        waitFor(() -> true);
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void splashSignedInOpensHome() {
        signIn();
        start(SplashActivity.class);
        Intent home = waitForStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The splash screen passes show_plus as true when it opens home.
        assertTrue(home.getBooleanExtra("show_plus", false));
    }

    @Test
    public void splashSignedOutOrUnknownTokenReturnsToChooser() {
        start(SplashActivity.class);
        assertEquals(LoginSignupActivity_.class.getName(), waitForStarted().getComponent().getClassName());

        // An account whose token the stub server doesn't know also lands on the chooser, and the
        // splash screen removes that account from the store.
        new AccountStore(app).saveAccount("gone@example.com", "no-such-token");
        start(SplashActivity.class);
        assertEquals(LoginSignupActivity_.class.getName(), waitForStarted().getComponent().getClassName());
        assertNull(new AccountStore(app).getAccount());
    }

    @Test
    public void splashKeepsTheAccountWhenTheProfileCantBeFetched() {
        signIn();
        // With the server down, the profile fetch fails. Unlike the rejected token, a failed fetch
        // must leave the account in place.
        server.stop();
        try {
            SplashActivity splash = start(SplashActivity.class);
            waitFor(() -> splash.profileLoaded);
            assertNotNull(new AccountStore(app).getAccount());
        } finally {
            // Restarts the shared stub server whatever the outcome, so the next test finds it
            // running.
            server = ApiServer.start(8089);
        }
    }

    @Test
    public void homeDrawerListsChannelsAndShowsThePickedOne() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        // The drawer order is fixed, with home first and purchased last.
        assertEquals(List.of("home", "recent", "popular", "drama", "comedy", "kids", "purchased"), drawerIds(home));
        assertTrue(content(home) instanceof HomeFragment);
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        assertTrue(layout.isDrawerVisible(home.findViewById(R.id.drawer_list)));
        // On this first run the drawer opens and the showDrawer pref is then false. No partner
        // dialog appears yet.
        assertFalse(home.getBooleanPref("showDrawer", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ListView drawer = home.findViewById(R.id.drawer_list);
        layout(drawer);
        // Position 4 is the comedy row in the order asserted above.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Fragment channel = content(home);
        assertTrue(channel instanceof ChannelFragment);
        assertEquals("comedy", channel.getArguments().getString(MODEL_ID));
    }

    @Test
    public void laterRunShowsPartnerDialogAndKeepsDrawerShut() {
        signIn();
        drawerIds(start(HomeActivity.class));
        // A second start of home on the same app state counts as a later run, so the drawer stays
        // shut and the dialog shows.
        HomeActivity again = start(HomeActivity.class);
        drawerIds(again);
        waitFor(() -> true);
        DrawerLayout layout = again.findViewById(R.id.drawer_layout);
        assertFalse(layout.isDrawerVisible(again.findViewById(R.id.drawer_list)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void homeRowsShowBannerSubscribeWatchingAndFeaturedGrid() {
        signIn();
        ((LanrarixApplication) app).getLanrarixDatabase()
                .upsertEpisodeView(new EpisodeView("103-2", "103", 40, 0, System.currentTimeMillis()));
        HomeActivity home = start(HomeActivity.class);
        // The stored view of 103-2 makes a watching channel appear second in the drawer, ahead of
        // recent.
        assertEquals("watching", drawerIds(home).get(1));
        ListView list = content(home).getView().findViewById(android.R.id.list);
        waitFor(() -> rows(list.getAdapter()).stream().anyMatch(r -> r instanceof MultiColumnItem));
        List<Object> rows = rows(list.getAdapter());
        assertTrue(rows.get(0) instanceof ScrollItem);
        assertTrue(rows.get(1) instanceof SubscribeItem);
        assertEquals("watching", ((ChannelItem) rows.get(2)).getId());
        assertEquals("recent", ((ChannelItem) rows.get(3)).getId());
        List<String> featured = new ArrayList<>();
        // Rows from index 5 onward are the featured grid. Each MultiColumnItem holds several
        // tiles, and the tiles' tags, read left to right, are show ids.
        for (Object row : rows.subList(5, rows.size())) {
            for (Item tile : ((MultiColumnItem) row).getColumns()) {
                featured.add((String) tile.getTag(R.id.model_id));
            }
        }
        assertEquals(List.of("102", "101", "104", "103"), featured);

        layout(list);
        // The grid's second tile is show 101, matching the featured order above.
        ViewGroup grid = (ViewGroup) list.getChildAt(5);
        ((PromoItemView) grid.getChildAt(1)).performClick();
        Intent show = nextStarted();
        assertEquals(TvShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("101", show.getStringExtra(MODEL_ID));
    }

    /** Lets 10 s pass on the main looper, and the background work that starts then finish. */
    private static void tenSecondsPass() throws InterruptedException {
        // Advances the shadow main looper's clock by 10 s and runs whatever became due. The sleep
        // gives background threads started by that work time to begin before the wait.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(200);
        waitFor(() -> true);
    }

    @Test
    public void bannerStopsRotatingOnceHomeIsGone() throws Exception {
        signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeFragment fragment = (HomeFragment) content(home.get());
        waitFor(() -> fragment.promos != null);
        // The screen is torn down before any time passes, so any rotation still running afterwards
        // would have outlived the screen.
        home.pause().stop().destroy();
        tenSecondsPass(); // a rotation under way when the screen went ends
        // This copy, taken after the first pass, is the baseline: if rotation still ran, the
        // second pass would reorder the promos list.
        List<Promo> order = new ArrayList<>(fragment.promos);
        tenSecondsPass(); // the rotation posts itself every 10 s
        assertEquals(order, fragment.promos);
    }

    @Test
    public void channelScreenListsItsShowsOrNoPurchases() {
        signIn();
        ChannelActivity channel = start(ChannelActivity.class, new Intent(app, ChannelActivity.class).putExtra(MODEL_ID, "comedy"));
        ListView list = channel.findViewById(android.R.id.list);
        waitFor(() -> rows(list.getAdapter()).stream().anyMatch(r -> r instanceof TvShowItem));
        List<String> shows = new ArrayList<>();
        for (Object row : rows(list.getAdapter())) {
            if (row instanceof TvShowItem) {
                shows.add((String) ((TvShowItem) row).getTag(R.id.model_id));
            }
        }
        // Only TvShowItem rows count; other kinds of row in the channel list are skipped.
        assertEquals(List.of("102", "105"), shows);

        ChannelActivity purchased = start(ChannelActivity.class, new Intent(app, ChannelActivity.class).putExtra(MODEL_ID, "purchased"));
        ListView empty = purchased.findViewById(android.R.id.list);
        String text = purchased.getString(R.string.no_purchases);
        // For a user with no purchases, the purchased channel shows a text row holding the
        // no_purchases string instead of shows.
        waitFor(() -> rows(empty.getAdapter()).stream().anyMatch(r -> r instanceof TextItem && text.equals(((TextItem) r).text)));
    }
}
