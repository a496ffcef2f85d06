/*
 * Checks the toolbar menu and the settings screen along the paths a user takes. Menu items are
 * found by title in the Toolbar's MenuBuilder and run with performItemAction, and settings rows
 * are clicked through the preference ListView. Each resulting navigation is read from the next
 * started intent. The tests cover sharing a show's URL, where Search appears, the signed-in and
 * signed-out settings rows, and up navigation from the web page activity.
 */
package com.lanrarix.android.app.activity;

import static com.lanrarix.android.app.activity.TvShowTest.openShow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.security.AccountStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ActionBarSettingsTest extends AppTestSupport {
    /**
     * Shows opened through TvShowTest.openShow are closed after each test so that none carry over
     * into the next.
     */
    @After
    public void closeShows() {
        TvShowTest.closeOpenedShows();
    }

    /**
     * The toolbar with id action_bar holds the menu; the cast to MenuBuilder gives index access
     * and performItemAction.
     */
    private static MenuBuilder menu(Activity activity) {
        return (MenuBuilder) ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** Taps the action bar item with this title. */
    private static void tap(Activity activity, String title) {
        MenuBuilder menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            // Compares the displayed title, so the match depends on the language the test set.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu(activity).size(); i++) {
            titles.add(menu(activity).getItem(i).getTitle().toString());
        }
        return titles;
    }

    @SuppressWarnings("deprecation")
    private static Preference pref(PrefsActivity prefs, String key) {
        return prefs.findPreference(key);
    }

    /** Taps a settings row as the user does, through the settings list. */
    private Intent click(PrefsActivity prefs, String key) {
        // Rows come from the adapter, so a row is found even when its view is off screen. The
        // result is null when the clicked row starts no activity.
        ListView list = (ListView) prefs.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                return nextStarted();
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void showSharesItsUrlAndSettingsItemOpensSettings() {
        // Registering one resolver for text/plain ACTION_SEND gives the share provider a single
        // target, which becomes item 0 of its submenu.
        ResolveInfo target = new ResolveInfo(); // an app that takes shared text
        target.activityInfo = new ActivityInfo();
        target.activityInfo.name = "com.example.share.Send";
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        setLanguage("en");
        signIn();
        TvShowActivity show = openShow("101").get();

        // The share action provider fills a submenu of a fresh MenuBuilder with its targets;
        // performing item 0 starts that target with the show's URL as EXTRA_TEXT.
        MenuBuilder chooser = new MenuBuilder(show);
        MenuItemCompat.getActionProvider(menu(show).findItem(R.id.menu_item_share_action_provider_action_bar))
                .onPrepareSubMenu(chooser.addSubMenu("share"));
        chooser.performItemAction(chooser.getItem(0).getSubMenu().getItem(0), 0);
        Intent shared = nextStarted();
        assertEquals("com.example.share.Send", shared.getComponent().getClassName());
        assertEquals("http://www.tvshows.example/ar/tv_shows/101", shared.getStringExtra(Intent.EXTRA_TEXT));

        // nextStarted has already consumed the share intent, so the next one popped comes from the
        // Settings item.
        tap(show, "Settings");
        assertEquals(PrefsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchItemOnlyWhereIncludedOpensSearch() {
        setLanguage("en");
        signIn();
        // The show screen's menu has no Search item, while the home screen's menu does.
        assertFalse(titles(openShow("101").get()).contains("Search"));
        HomeActivity home = start(HomeActivity.class);
        tap(home, "Search");
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsShowLanguageVersionAccountSyncTermsAndSignOut() {
        setLanguage("en");
        String email = signIn();
        PrefsActivity prefs = start(PrefsActivity.class);
        ListPreference language = (ListPreference) pref(prefs, "language");
        // The summary follows the chosen entry: "English" for "en", and the entry's Arabic label
        // after setValue("ar").
        assertEquals("English", language.getSummary());
        language.setValue("ar");
        assertEquals("العربية", language.getSummary());
        assertEquals("1.0", pref(prefs, "version").getSummary());
        assertEquals(email, pref(prefs, "email").getSummary());

        // The sync row shows a toast at once and loads the profile in the background. A separate
        // billing client sees the result because the profile is shared.
        click(prefs, "sync_subscriptions");
        assertEquals("Restoring your subscription…", ShadowToast.getTextOfLatestToast());
        BillingClient billing = BillingClientFactory.newBillingClient(prefs);
        waitFor(() -> billing.getSubscriptionEndDate() != null); // the profile (unpaid, with a past end) is in
        // Starting the settings again builds the rows from the loaded profile, and for this
        // profile none of the subscription rows exist.
        prefs = start(PrefsActivity.class);
        assertNull(pref(prefs, "cancel_subscription"));
        assertNull(pref(prefs, "subscription_end"));
        assertNull(pref(prefs, "debug_subscription_state"));

        // The terms row starts a plain URL intent. The signout row starts the login screen and
        // also drops the stored account.
        assertEquals("http://www.app-vendor.example/plus/ar/terms-operator", click(prefs, "terms").getDataString());
        Intent login = click(prefs, "signout");
        assertEquals(LoginSignupActivity_.class.getName(), login.getComponent().getClassName());
        assertNull(new AccountStore(app).getAccount());
    }

    @Test
    public void signedOutSettingsOfferLoginOpenAssetPageAndGoBackToLanguage() {
        setLanguage("en");
        PrefsActivity prefs = start(PrefsActivity.class);
        assertEquals("Log in", pref(prefs, "email").getSummary());
        assertNull(pref(prefs, "signout"));
        // The open-source page is a bundled asset, opened through WebViewActivity.
        Intent page = click(prefs, "opensource");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/opensource.html", page.getDataString());
        // Back from the settings goes to the language screen, while the settings activity stays
        // usable for the next click.
        prefs.onBackPressed();
        assertEquals(LanguageActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Tapping the email row while signed out opens the login screen.
        assertEquals(LoginSignupActivity_.class.getName(), click(prefs, "email").getComponent().getClassName());
    }

    @Test
    public void webPageShowsTitleAndUpGoesBackToSettingsOrHome() {
        setLanguage("en");
        PrefsActivity prefs = start(PrefsActivity.class);
        Intent contact = click(prefs, "contact");
        // The contact row's intent is replayed into a real WebViewActivity, which titles its bar
        // and loads the contact URL.
        WebViewActivity page = start(WebViewActivity.class, contact);
        assertEquals("Contact us", page.getSupportActionBar().getTitle().toString());
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://www.app-vendor.example/plus/en/contact", shadowOf(web).getLastLoadedUrl());
        // A RoboMenuItem with android.R.id.home acts as the up button; from a page opened by the
        // settings, up returns to PrefsActivity.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(PrefsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A page whose MODEL_ID is a media URL sends up to HomeActivity instead.
        page = start(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("com.lanrarix.android.app.MODEL_ID", "http://localhost:8089/media/episode.m3u8"));
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
