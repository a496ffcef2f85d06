/*
 * Application subclass that builds the process-wide services at startup and hands them to
 * activities. onCreate opens the database, creates and initializes the store, creates the tracker
 * and records an install, and reads the cast application id into a static field. That field must
 * be set before getCastManager first runs, because the manager is built from it once and then
 * reused. The string cache is built lazily on first request, and the database is closed on
 * termination. Other methods answer fixed per-build questions such as the home activity, the font
 * map and whether the running API level is supported.
 */
package com.lanrarix.android.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.common.collect.ImmutableMap;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.lanrarix.android.app.activity.HomeActivity;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.cache.LanrarixCache;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.exception.LanrarixException;
import com.lanrarix.android.app.service.LanrarixStore;

import greendroid.app.GDApplication;

import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class LanrarixApplication extends GDApplication {

  /**
   * Maps a language code to the font asset path used for it; getFonts returns this immutable map,
   * so callers cannot change it.
   */
  private static final ImmutableMap<String, String> FONTS = ImmutableMap.of(
      "ar", "fonts/DroidKufi-Regular.ttf",
      "en", "fonts/Roboto-Light.ttf");

  /**
   * Shared cast manager, created on first use.
   */
  private static VideoCastManager mCastMgr = null;
  private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;

  private static final ThreadFactory sThreadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "App thread #" + mCount.getAndIncrement());
    }
  };

  private static String CHROMECAST_APP_ID;

  LanrarixTracker tracker;
  LanrarixStore store;
  LanrarixDatabase db;
  LanrarixCache stringCache;


  @Override
  public void onCreate() {
    super.onCreate();
    db = new LanrarixDatabase(this);
    store = new LanrarixStore(this);
    store.init();
    tracker = new LanrarixTracker(this);
    tracker.trackInstall(null);
    
    
    // Read here so that getCastManager can pass it when it first builds the shared manager; a call
    // before onCreate would pass null.
    CHROMECAST_APP_ID = getString(R.string.chromecast_app_id);
    
    Utils.saveFloatToPreference(getApplicationContext(), "volume-increment", 0.05f);

  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    if (db != null) {
      db.close();
    }
  }


  
  public LanrarixCache getLanrarixCache() {
    // Built on the first call and kept, so every later call returns the same instance.
    if (stringCache == null) {
      stringCache = new LanrarixCache(this);
    }
    return stringCache;
  }

  public String getShareOverrideUrl() {
    return null;
  }

  public LanrarixDatabase getLanrarixDatabase() {
    return db;
  }

  public BillingClient newBillingClient(Activity activity) {
    throw new LanrarixException("Not implemented");
  }

  public String getAppType() {
    throw new LanrarixException("Not implemented");
  }

  public boolean appFunctional() {
    // API levels 12 and 13 are treated as unsupported
    boolean appFunctional = true;
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    // Only API 12 and 13 give false; every other level, older or newer, counts as functional.
    if (currentapiVersion == Build.VERSION_CODES.HONEYCOMB_MR1 || currentapiVersion == Build.VERSION_CODES.HONEYCOMB_MR2) {
      appFunctional = false;
    }
    return appFunctional;

  }

  public Class<? extends Activity> getHomeActivity() {
    return HomeActivity.class;

  }

  public Map<String, String> getFonts() {
    return FONTS;
  }

  public String getAppPublicKey() {
    throw new LanrarixException("Not implemented");
  }

  public boolean supportsPlayIab() {
    return false;
  }
  
  public static VideoCastManager getCastManager(Context context) {
    // Built once per process from the id read in onCreate, and reused by every later call.
    if (null == mCastMgr) {
      mCastMgr = VideoCastManager.initialize(context, CHROMECAST_APP_ID, null, null);
      mCastMgr.enableFeatures(6);
    }
    // Runs on every call, not only on creation, so the shared manager always works with the most
    // recent caller's context.
    mCastMgr.setContext(context);
    mCastMgr.setStopOnDisconnect(true);

    return mCastMgr;
  }

}
