/*
 * Base activity that the app's screens extend. onCreate applies the stored language, sets up the
 * action bar and layout, and creates the per-activity image fetcher, HTTP client, billing client,
 * database handle and tracker. It also attaches the cast mini controller and registers a receiver
 * that restarts the activity when a payment broadcast arrives. Lifecycle methods work in pairs:
 * onResume attaches the cast consumer and resumes image work, onPause reverses both, and onDestroy
 * releases billing, the receiver, the cache and the cast hooks. The options menu combines a cast
 * button, an optional search item, a share item and settings. Subclasses adjust it through
 * getContentView, includeSearch and getShareUrl.
 */
package com.lanrarix.android.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.util.ImageCacheActvitiy;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.chromecast.CastPreference;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.images.ui.LanrarixImageFetcher;
import com.lanrarix.android.app.images.util.Utils;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.ChannelItem;
import com.lanrarix.android.app.widget.item.TextItem;

import java.util.Locale;

public abstract class LanrarixActivity extends ActionBarActivity implements
    ImageCacheActvitiy {
  private static final LanrarixLogger logger = new LanrarixLogger(
      LanrarixActivity.class);
  /**
   * These five service fields are assigned in onCreate and used by the lifecycle and menu methods
   * below.
   */
  protected BillingClient billing;
  protected LanrarixClient client;
  protected LanrarixDatabase database;
  /**
   * Registered at the end of onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver paymentReceiver;
  protected LanrarixImageFetcher imageFetcher;
  protected LanrarixTracker tracker;

  protected VideoCastManager videoCastManager;
  /**
   * Built in onCreate but attached to the cast manager only between onResume and onPause.
   */
  private IVideoCastConsumer mCastConsumer;
  private MiniController mMini;
  /**
   * Set in onCreateOptionsMenu. The delayed check in onCastDeviceDetected reads it.
   */
  private MenuItem mediaRouteMenuItem;

  @Override
  public LanrarixImageFetcher getImageFetcher() {
    return imageFetcher;
  }

  /**
   * Reads the default shared preferences and returns def when the key has never been stored.
   */
  public boolean getBooleanPref(String key, boolean def) {
    SharedPreferences settings =
        PreferenceManager.getDefaultSharedPreferences(this);
    return settings.getBoolean(key, def);
  }

  /**
   * Despite its name, def is the value that gets written. commit writes synchronously before
   * returning.
   */
  public void setBooleanPref(String key, boolean def) {
    SharedPreferences settings =
        PreferenceManager.getDefaultSharedPreferences(this);
    settings.edit().putBoolean(key, def).commit();
  }

  /**
   * Falls back to "ar" when no language has been chosen.
   */
  public String getLanguage() {
    return PreferenceManager.getDefaultSharedPreferences(this).getString(
        "language", "ar");
  }

  /**
   * Any stored code other than "en", including the "ar" default, maps to Language.AR.
   */
  public Language getLanguageEnum() {
    return "en".equals(getLanguage()) ? Language.EN : Language.AR;
  }

  /**
   * Subclasses may override this. createShareIntent sends the returned value as the share text.
   */
  protected String getShareUrl() {
    return "http://www.streambox.example/";
  }

  private void setActionBarFont() {

    // Looks up the platform's own action bar title view by resource name, so the custom font can
    // be applied to it.
    int titleId =
        Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

    Fonts.setCustomFont(findViewById(titleId), this.getAssets());
  }

  /**
   * Builds a Locale from the stored code, makes it the JVM default, and pushes it into the base
   * context's resources. Resource lookups made after this call use the chosen language.
   */
  public void setDefaultLanguage()
  {
  
     String languageToLoad = getLanguage();
      Locale locale = new Locale(languageToLoad);
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

  }

  @Override
  public void onResume() {
    // Reapplied on every resume, so a language changed in settings takes effect when the user
    // returns.
    setDefaultLanguage();
    Activities.onResume(this);
    // Fetched again on every resume and null-checked. Adding the consumer and incrementing the UI
    // counter are undone in onPause.
    videoCastManager = LanrarixApplication.getCastManager(this);
    if (null != videoCastManager) {
      videoCastManager.addVideoCastConsumer(mCastConsumer);
      videoCastManager.incrementUiCounter();
    }
    // Lets image work run again after onPause told it to exit early.
    imageFetcher.setExitTasksEarly(false);
    super.onResume();
  }

  /**
   * Subclasses override this to use another layout. onCreate then looks up miniController1 inside
   * it.
   */
  public int getContentView() {
    return R.layout.drawer;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The window feature has to be requested, and the locale and theme set, before super.onCreate
    // and setContentView, so the first inflation uses them.
    supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
    setDefaultLanguage();
    setTheme(R.style.Theme_LanrarixAppCompat);
    super.onCreate(savedInstanceState);
    setContentView(getContentView());
    // Same extra key that LanrarixFragment.onListItemClick fills with the clicked item's text.
    // Falls back to the app name.
    String title = getIntent().getStringExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID");
    if(title==null) {
      title = getResources().getString(R.string.app_name);
    }
    getSupportActionBar().setTitle(Fonts.toSpannableString(title));
    // The up arrow is replaced by the menu icon, and home is enabled so it can be tapped.
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setIcon(R.drawable.ic_menu_black_24dp);
    getSupportActionBar().setLogo(R.drawable.ic_menu_black_24dp);
    
    // The fragments and list items of this activity load their images through this fetcher, which
    // getImageFetcher exposes.
    imageFetcher = new LanrarixImageFetcher(this);
    setActionBarFont();
    client = LanrarixClient.newInstance(getApplicationContext());
    billing = BillingClientFactory.newBillingClient(this);
    database = ((LanrarixApplication) getApplication()).getLanrarixDatabase();
    tracker = new LanrarixTracker(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction("PAYMENT_RECEIVED");
    // Restarting the activity rebuilds its screen after a payment, for example so the subscription
    // state shown is refreshed.
    paymentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        restartActivity();
      }
    };
    
    videoCastManager = LanrarixApplication.getCastManager(this);
    mMini = (MiniController) findViewById(R.id.miniController1);
    // The mini controller registered here is removed again in onDestroy.
    videoCastManager.addMiniController(mMini);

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
            // The first-time-use flag is persisted, so this branch runs only for the first device
            // detected while the flag is unset. After 1000 ms it logs whether the cast button is
            // visible.
            if (!CastPreference.isFtuShown(LanrarixActivity.this)) {
                CastPreference.setFtuShown(LanrarixActivity.this);

                logger.d("Route is visible: " + info);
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
    // Tries to rejoin an earlier cast session. The false argument is passed straight to the cast
    // library.
    videoCastManager.reconnectSessionIfPossible(LanrarixActivity.this, false);
    registerReceiver(paymentReceiver, filter);
    
    
  }

  
  @Override
  protected void onStart() {
      super.onStart();
      // Tracker start and stop are tied to the activity's visible lifetime.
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
    // Mirrors onResume by decrementing the UI counter and detaching the consumer.
    videoCastManager.decrementUiCounter();
    videoCastManager.removeVideoCastConsumer(mCastConsumer);
    // Tells pending image loads to stop and writes the image cache out while the activity is in
    // the background.
    imageFetcher.setExitTasksEarly(true);
    imageFetcher.flushCache();
  }

  @Override
  protected void onDestroy() {
    // Releases the resources acquired in onCreate. The cast hooks are cleared only when a cast
    // manager exists.
    billing.close();
    unregisterReceiver(paymentReceiver);
    imageFetcher.closeCache();
    logger.d("onDestroy is called");
    if (null != videoCastManager) {
      mMini.removeOnMiniControllerChangedListener(videoCastManager);
      videoCastManager.removeMiniController(mMini);
      videoCastManager.clearContext(this);
  }
    
    super.onDestroy();
  }

  /**
   * Subclasses return false to leave out the search item. The share item then keeps the
   * show-as-action setting from the menu resource.
   */
  protected boolean includeSearch() {
    return true;
  }

  /**
   * The untagged tag is the target activity class and model_id is the id extra.
   * LanrarixFragment.onListItemClick reads both.
   */
  protected TextItem createTextItem(String text, String id, Class<?> klass) {
    TextItem ti = new TextItem(text);
    ti.setTag(klass);
    ti.setTag(R.id.model_id, id);
    return ti;
  }

  /**
   * Builds a channel row in the current language. forceHorizontal is passed straight to
   * ChannelItem.
   */
  protected ChannelItem createChannelItem(String id, String category,
      boolean forceHorizontal) {
    return new ChannelItem(this, id, category, getLanguageEnum(), forceHorizontal);
  }

  /**
   * Relaunches the same intent, so extras such as the title and model id carry over to the new
   * instance.
   */
  public void restartActivity() {
    Intent intent = getIntent();
    finish();
    startActivity(intent);
  }

  /**
   * Builds a plain-text send intent with a fixed subject and getShareUrl() as the body.
   */
  private Intent createShareIntent() {
    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    String shareBody = getShareUrl();
    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        "Cool video on StreamBox");
    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
    return sharingIntent;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.share_action_provider, menu);
      // The cast button is attached to the item defined in the menu resource, and the returned
      // item is kept for the cast device check.
      mediaRouteMenuItem = videoCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);

    if (includeSearch()) {
      menu.add("Search")
          .setIcon(R.drawable.ic_action_search)
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              tracker.trackPageView("/search", "Search");
              Intent intent =
                  new Intent(LanrarixActivity.this, SearchActivity.class);
              startActivity(intent);
              // Returning false leaves the click unconsumed by this listener, after it has already
              // started the activity.
              return false;
            }
          }).setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    // The share item comes from the inflated menu resource. Its provider keeps share history in
    // the named file.
    MenuItem actionItem =
        menu.findItem(R.id.menu_item_share_action_provider_action_bar);
    ShareActionProvider actionProvider =
        (ShareActionProvider) MenuItemCompat.getActionProvider(actionItem);
    actionProvider.setShareHistoryFileName("share_history.xml");
    actionProvider.setShareIntent(createShareIntent());
    // When search is shown, the share item collapses into an action view.
    if (includeSearch()) {
      actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
    menu.add(R.string.settings)
                .setIcon(R.drawable.ic_settings)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                    Intent intent =
                        new Intent(LanrarixActivity.this, PrefsActivity.class);
                    startActivity(intent);
                    return false;
                  }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    return true;
  }

  /**
   * Returns a new listener on each call. During a fling it pauses image work only on versions
   * before Honeycomb, and every other scroll state resumes that work.
   */
  public AbsListView.OnScrollListener getOnScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Pause disk cache access to ensure smoother scrolling
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          if (!Utils.hasHoneycomb()) {
            imageFetcher.setPauseWork(true);
          }
        } else {
          imageFetcher.setPauseWork(false);
        }
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {}
    };
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing client returns true for results it handles itself. All other results go to the
    // default handling.
    if (!billing.onActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
