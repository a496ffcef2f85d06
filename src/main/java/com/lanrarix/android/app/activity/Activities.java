/*
 * Static helpers shared by the activities: reading settings from the default shared preferences,
 * applying the chosen language to an activity's resources, signing out, reporting app activation,
 * judging device memory and setting an intent's source bounds. None keeps state of its own; each
 * reads what it needs from the context it is given.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.security.AccountStore;

import java.util.Locale;

public class Activities {

  public static boolean isSingleShow(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("singleShow", false);
  }

  public static boolean canSendSms(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  public static String getLanguage(Context context) {
    // Falls back to "ar" when no language has been saved.
    return PreferenceManager.getDefaultSharedPreferences(context).getString("language", "ar");
  }

  public static Language getLanguageEnum(Context context) {
    // Any stored value other than "en" maps to Arabic, so an unknown code behaves like the
    // default.
    return "en".equals(getLanguage(context)) ? Language.EN : Language.AR;
  }

  /**
   * The activities here call this right after super.onCreate, so later resource lookups in that
   * activity use the saved locale.
   */
  public static void setDefaultLanguage(Activity context) {
    String languageToLoad = getLanguage(context);
    Locale locale = new Locale(languageToLoad);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    context.getBaseContext().getResources()
        .updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
  }

  public static void signout(Context c) {
    AccountStore accountStore = new AccountStore(c);
    // Closes any open Facebook session and clears its cached token before the stored account is
    // wiped; when there is no session that step is skipped.
    Session session = Session.getActiveSession();
    if (session != null) {
      session.closeAndClearTokenInformation();
    }
    accountStore.clearAccount();
  }

  public static void onResume(Context c) {
    AppEventsLogger.activateApp(c, c.getResources().getString(R.string.app_id));
  }

  @SuppressLint("NewApi")
  public static boolean isLowMemoryDevice(Context context) {
    boolean lowMemoryDevice;
    // Below API 11 the device counts as low memory, from API 19 the platform is asked, and levels
    // in between are assumed not low memory.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // Versions
                                                               // prior to
                                                               // Honeycomb
    {
      lowMemoryDevice = true; // default to true
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // API
                                                                    // level
                                                                    // 19+
    {
      ActivityManager activityManager = (ActivityManager) context
          .getSystemService(Context.ACTIVITY_SERVICE);
      lowMemoryDevice = activityManager.isLowRamDevice();
    } else // Honeycomb+
    {
      lowMemoryDevice = false; // default to false
    }

    return lowMemoryDevice;
  }
  
  /**
   * Sets the source bounds of an intent to the bounds of the given view.
   */
  public static void setSourceBounds(View sourceView, Intent intent) {
    int[] pos = new int[2];
    sourceView.getLocationOnScreen(pos);
    // Example: a 100x50 view at screen position (20, 300) gives the rect (20, 300, 120, 350).
    Rect rect =
        new Rect(pos[0], pos[1], pos[0] + sourceView.getWidth(), pos[1] + sourceView.getHeight());
    intent.setSourceBounds(rect);
  }

}
