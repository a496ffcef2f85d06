/*
 * Base for list screens that share a localized action bar, an image fetcher, a database and HTTP
 * client, billing, analytics and Google Cast support. onCreate applies the stored language before
 * inflating the content, builds these helpers and registers a receiver that restarts the screen on
 * a "PAYMENT_RECEIVED" broadcast. onResume and onPause attach and detach the cast consumer and
 * switch the image fetcher on and off, and onDestroy releases what onCreate opened. The text,
 * info, show and promo item helpers tag each row with a target activity class and a model id, and
 * onListItemClick reads those tags back to start the next screen. The options menu adds cast,
 * share, optional search and settings entries.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.util.ActionBarFragmentListActivity;
import com.lanrarix.android.app.activity.util.ImageCacheActvitiy;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.chromecast.CastPreference;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.images.ui.LanrarixImageFetcher;
import com.lanrarix.android.app.model.Episode;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.EpisodeItem;
import com.lanrarix.android.app.widget.item.ImagePromoItem;
import com.lanrarix.android.app.widget.item.InfoItem;
import com.lanrarix.android.app.widget.item.SubscribeItem;
import com.lanrarix.android.app.widget.item.TextItem;
import com.lanrarix.android.app.widget.item.TvShowItem;

import java.util.Locale;

public abstract class LanrarixListActivity extends ActionBarFragmentListActivity
        implements ImageCacheActvitiy {
    private static final LanrarixLogger logger = new LanrarixLogger(LanrarixListActivity.class);

    protected BillingClient billing;
    private BroadcastReceiver paymentReceiver;
    protected LanrarixImageFetcher imageFetcher;
    protected LanrarixDatabase database;
    protected LanrarixClient client;
    protected LanrarixTracker tracker;
    private VideoCastManager videoCastManager;
    /**
     * Set in onCreateOptionsMenu; the delayed check in onCastDeviceDetected reads it.
     */
    private MenuItem mediaRouteMenuItem;
    /**
     * Built in onCreate, added to the cast manager in onResume and removed in onPause, so it gets
     * events only between those two calls.
     */
    private IVideoCastConsumer mCastConsumer;
    /**
     * Null when the layout from getContentView has no miniController1 view; both places that use
     * it check for that.
     */
    private MiniController mMini;

    @Override
    public LanrarixImageFetcher getImageFetcher() {
        return imageFetcher;
    }

    /**
     * Returns the language code stored in the default shared preferences,
     * Arabic if none is stored.
     *
     * @return
     */
    public String getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("language", "ar");
    }

    /**
     * Returns the enumeration corresponding to the selected language code.
     * English maps to EN, anything else to AR.
     *
     * @return
     */
    public Language getLanguageEnum() {
        return "en".equals(getLanguage()) ? Language.EN : Language.AR;
    }

    /**
     * Body text for the intent built by createShareIntent; subclasses can override it to share a
     * more specific page.
     */
    protected String getShareUrl() {
        return "http://www.streamview.example/";
    }

    @SuppressWarnings("deprecation")
    private void setActionBarFont() {
        // Looks up the platform's own action bar title view by resource name; getIdentifier
        // returns 0 when no such id exists.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        Fonts.setCustomFont(findViewById(titleId), getAssets());
    }

    /**
     * Builds a Locale from the stored code (for example "en" gives new Locale("en")), makes it the
     * JVM default and pushes it into the base context's resources, so later string and layout
     * lookups use that language. It runs in onCreate before the layout is inflated and again in
     * onResume, so resources looked up after resuming follow the current choice.
     */
    public void setDefaultLanguage() {
        String languageToLoad = getLanguage();
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onResume() {
        setDefaultLanguage();
        Activities.onResume(this);
        // Initialize cast manager in onResume
        videoCastManager = LanrarixApplication.getCastManager(this);
        // The manager can be null here; then the consumer is not added and the UI counter is left
        // unchanged.
        if (null != videoCastManager) {
            videoCastManager.addVideoCastConsumer(mCastConsumer);
            videoCastManager.incrementUiCounter();
        }
        // Lets the fetcher run image tasks again after onPause told them to exit early.
        imageFetcher.setExitTasksEarly(false);
        super.onResume();
    }

    @SuppressWarnings("unused")
    public int getContentView() {
        return R.layout.banner_ad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action bar feature must be requested, and the theme set, before super.onCreate and
        // setContentView; requesting a window feature after content is set throws.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        setDefaultLanguage();
        setTheme(R.style.Theme_LanrarixAppCompat);
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        // Callers pass the title as an extra, and without one the app name is shown. An empty
        // string extra is non-null, so it gives an empty title, not the app name.
        String title = getIntent().getStringExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID");
        if (title == null) {
            title = getResources().getString(R.string.app_name);
        }
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setLogo(R.drawable.ic_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarFont();
        Fonts.setCustomFont(findViewById(android.R.id.content), getAssets());

        // Subclasses reach these helpers through protected fields. The database is the app-wide
        // one held by the application object, and billing and the image cache are closed in
        // onDestroy.
        imageFetcher = new LanrarixImageFetcher(this);
        client = LanrarixClient.newInstance(getApplicationContext());
        billing = BillingClientFactory.newBillingClient(this);
        database = ((LanrarixApplication) getApplication()).getLanrarixDatabase();
        tracker = new LanrarixTracker(this);
        //restart the activity when a payment is received

        IntentFilter filter = new IntentFilter();
        filter.addAction("PAYMENT_RECEIVED");

        // Restarting reloads the screen after a payment broadcast. The receiver is registered at
        // the end of onCreate and unregistered in onDestroy.
        paymentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartActivity();
            }
        };
        // Configure Cast device discovery
        videoCastManager = LanrarixApplication.getCastManager(this);
        mMini = (MiniController) findViewById(R.id.miniController1);
        // The mini player is attached only when the layout contains one, and onDestroy detaches it
        // under the same check.
        if(mMini!=null) videoCastManager.addMiniController(mMini);
        mCastConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onFailed(int resourceId, int statusCode) {

            }

            @Override
            public void onConnectionSuspended(int cause) {
                logger.d("onConnectionSuspended() was called with cause: " + cause);
            }

            @Override
            public void onConnectivityRecovered() {
                logger.d("onConnectivityRecovered() was called");
            }

            @Override
            public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
                // Runs only while CastPreference reports the first-use hint as not shown, and
                // marks it shown at once, so later detections skip this block.
                if (!CastPreference.isFtuShown(LanrarixListActivity.this)) {
                    CastPreference.setFtuShown(LanrarixListActivity.this);

                    logger.d("Route is visible: " + info);
                    // Checks 1000 ms after detection whether the cast button added in
                    // onCreateOptionsMenu is visible, and if so logs the route's name.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaRouteMenuItem.isVisible()) {
                                logger.d("Cast Icon is visible: " + info.getName());
                            }
                        }
                    }, 1000);
                }

            }
        };
        // Asks the manager to resume an earlier cast session if one can be resumed, then registers
        // the payment receiver.
        videoCastManager.reconnectSessionIfPossible(this, false);
        registerReceiver(paymentReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop with the screen's visible lifetime; onStop makes the matching
        // call.
        tracker.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the counter increment and the consumer add done in onResume.
        videoCastManager.decrementUiCounter();
        videoCastManager.removeVideoCastConsumer(mCastConsumer);
        // While the screen is paused, image tasks are told to exit early and pending cache writes
        // are flushed; onResume clears the flag.
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate created (billing client, payment receiver, image cache) before
        // super.onDestroy.
        billing.close();
        unregisterReceiver(paymentReceiver);
        imageFetcher.closeCache();
        logger.d("onDestroy is called");
        if (videoCastManager != null) {
            if(mMini != null) {
                mMini.removeOnMiniControllerChangedListener(videoCastManager);
                videoCastManager.removeMiniController(mMini);
            }
            videoCastManager.clearContext(this);
        }
        super.onDestroy();
    }

    /**
     * Subclasses return false to leave search out of the menu; the same flag decides whether the
     * share item is set to collapse its action view.
     */
    protected boolean includeSearch() {
        return true;
    }

    /**
     * The class tag is the activity started on click, and R.id.model_id holds the id sent as
     * MODEL_ID; onListItemClick ignores rows whose id is null or empty.
     */
    protected TextItem createTextItem(String title, String id, Class<?> clazz) {
        TextItem textItem = new TextItem(title);
        textItem.setTag(clazz);
        textItem.setTag(R.id.model_id, id);
        return textItem;
    }

    protected InfoItem createInfoItem(String title, String info, String id, Class<?> clazz) {
        InfoItem textItem = new InfoItem(title, info);
        textItem.setTag(clazz);
        textItem.setTag(R.id.model_id, id);
        return textItem;
    }

    /**
     * Unlike the text, info, show and promo helpers, this sets no class or id tags.
     */
    protected EpisodeItem createEpisodeItem(TvShow tvshow, Episode episode, boolean hideTitle, boolean isPaidFor, boolean isFreePreview) {
        return new EpisodeItem(this, tvshow, episode, getLanguageEnum(), hideTitle, isPaidFor, isFreePreview);
    }

    /**
     * Show rows always target TvShowActivity with the show's own id.
     */
    protected TvShowItem createTvShowItem(TvShow tvshow) {
        TvShowItem item = new TvShowItem(this, tvshow, getLanguageEnum());
        item.setTag(TvShowActivity.class);
        item.setTag(R.id.model_id, tvshow.getId());
        return item;
    }

    protected ImagePromoItem createImagePromoItem(String title, String info, String url, String id, Class<?> clazz) {
        ImagePromoItem promoItem = new ImagePromoItem(title, info, android.R.color.transparent, url);
        promoItem.setTag(clazz);
        promoItem.setTag(R.id.model_id, id);
        return promoItem;
    }

    /**
     * Sets no tags.
     */
    protected SubscribeItem createSubscriptionItem() {
        return new SubscribeItem();
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onListItemClick(ListView listView, View target, int position, long id) {
        // Only greendroid TextItem rows, subclasses included, are acted on; other row types are
        // ignored.
        Object obj = listView.getAdapter().getItem(position);

        if (obj instanceof greendroid.widget.item.TextItem) {
            greendroid.widget.item.TextItem item = (greendroid.widget.item.TextItem) obj;
            String modelId = (String) item.getTag(R.id.model_id);
            if (!Strings.isNullOrEmpty(modelId)) {
                // The title extra is the row's text, so the next screen's action bar shows the
                // label that was tapped.
                Intent intent = new Intent(this, (Class<?>) item.getTag());
                intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", item.text);
                intent.putExtra("com.lanrarix.android.app.MODEL_ID", (String) item.getTag(R.id.model_id));
                //Opening the home activity clears the back stack.
                if (item.getTag().equals(((LanrarixApplication) getApplication()).getHomeActivity())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, so older devices get
                    // only CLEAR_TOP and NEW_TASK.
                    if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Restarts with the intent that opened this screen, so its title and model id extras carry
     * over to the new instance; the payment receiver calls this.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Plain-text share with a fixed subject and the body from getShareUrl.
     */
    private Intent createShareIntent() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getShareUrl();
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Cool video on Streamview");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        return sharingIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items go in this order: the inflated share item, the cast button, optional search, then
        // settings. Returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.share_action_provider, menu);
        mediaRouteMenuItem = videoCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        if (includeSearch()) {
            menu.add("Search").setIcon(R.drawable.ic_action_search)
                    .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    tracker.trackPageView("/search", "Search");
                                    Intent intent = new Intent(LanrarixListActivity.this, SearchActivity.class);
                                    startActivity(intent);
                                    // Returning false does not consume the click, so it still
                                    // reaches onOptionsItemSelected, whose default branch hands it
                                    // to the superclass.
                                    return false;
                                }
                            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
        // Get the provider to set the share intent.
        ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(actionItem);
        // The provider keeps its ranking of share targets in this history file.
        actionProvider.setShareHistoryFileName("share_history.xml");
        actionProvider.setShareIntent(createShareIntent());
        if (includeSearch()) {
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        menu.add(R.string.settings).setIcon(R.drawable.ic_settings)
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                Intent intent = new Intent(LanrarixListActivity.this, PrefsActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    /**
     * Targets the application's home activity with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is
     * already in the task, the screens above it are closed.
     */
    public Intent getUpIntent() {
        Intent i = new Intent();
        i.setClass(this, ((LanrarixApplication) getApplication()).getHomeActivity());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's home button goes to the home activity; every other item is passed
            // to the superclass.
            case android.R.id.home:
                startActivity(getUpIntent());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing client sees each result first, and only results it reports as not handled
        // reach the superclass.
        if (!billing.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
