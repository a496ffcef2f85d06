/*
 * Settings screen built from the prefs XML resource; onCreate wires up most rows, or removes them,
 * depending on the account, the display mode and the billing state. The account rows show the
 * stored email or a login link, and sign-out closes the Facebook session, clears the stored
 * account and restarts the task at the login screen. Help and legal rows open pages in
 * WebViewActivity whose paths include the stored language, and the subscription rows read the
 * billing client to offer restore, cancellation and the end date. List preference summaries follow
 * the chosen entry through the shared-preference listener, and both back and Up go to
 * LanguageActivity in a fresh task.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.facebook.Session;
import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.security.Account;
import com.lanrarix.android.app.security.AccountStore;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys whose ListPreference shows its chosen entry as the summary. Each key must exist as a
     * ListPreference in the prefs resource.
     */
    private String[] listPreferencesKeys = {"language"};
    private List<ListPreference> listPreferences;
    private SharedPreferences sharedPrefs;
    private LanrarixTracker tracker;
    /**
     * Created in onCreate and closed in onDestroy. The sync action and the subscription rows
     * depend on it.
     */
    protected BillingClient billing;

    private String getLanguage() {
        // Falls back to "ar" when no language is stored. Every web page path below uses this
        // value.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("language", "ar");
    }

    @SuppressWarnings({ "deprecation" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and the action bar feature are set before super.onCreate so that they apply to the
        // window.
        setTheme(R.style.Theme_LanrarixAppCompat);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        // getActionBar may return null, so the logo and Up are set only when an action bar exists.
        if (ab != null) {
            getActionBar().setLogo(R.drawable.ic_icon);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final String appType = ((LanrarixApplication) getApplication()).getAppType();

        billing  = BillingClientFactory.newBillingClient(this);
        tracker = new LanrarixTracker(this);
        tracker.onStart();
        tracker.trackPageView("/settings", "Settings");

        addPreferencesFromResource(R.xml.prefs);

        listPreferences = Lists.newArrayList();
        sharedPrefs = getPreferenceManager().getSharedPreferences();
        // From here on, a change to any stored preference calls onSharedPreferenceChanged.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        PreferenceCategory category = (PreferenceCategory)getPreferenceManager().findPreference("settings");

        // Calling the listener directly fills each summary at startup, before the user changes
        // anything.
        for (String prefKey : listPreferencesKeys) {
            ListPreference pref = (ListPreference) getPreferenceManager().findPreference(prefKey);
            listPreferences.add(pref);
            this.onSharedPreferenceChanged(sharedPrefs, prefKey);
        }

        // The rest of the method sits inside this try. If the package lookup throws, none of the
        // rows below are wired or removed.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            Preference  pref  = getPreferenceManager().findPreference("version");
            pref.setSummary(version);

            final AccountStore accountStore = new AccountStore(this);
            final Account account = accountStore.getAccount();

            final Preference email = getPreferenceManager().findPreference("email");
            final Preference signout = getPreferenceManager().findPreference("signout");

            // With no stored account, the email row becomes a login link and sign-out is hidden.
            if (account == null) {
                email.setSummary(getResources().getString(R.string.login));
                email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(PrefsActivity.this, LoginSignupActivity_.class);
                        // On API 11 and later, login starts in a new, cleared task, and this
                        // screen finishes.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        startActivity(i);
                        finish();
                        // Returning false reports the click as not consumed, so the preference's
                        // default click handling still applies.
                        return false;
                    }
                });

                category.removePreference(signout);
            } else {
                email.setSummary(account.getEmail());
                signout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Facebook tokens are cleared whether or not a session is active. When
                        // there is none, a new session is created and made active, and its token
                        // information is cleared the same way.
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        } else {
                            session = new Session(PrefsActivity.this);
                            Session.setActiveSession(session);
                            session.closeAndClearTokenInformation();
                        }
                        // The local account is cleared after the session, and the user is then
                        // sent to login in a fresh task.
                        accountStore.clearAccount();

                        Intent i = new Intent(PrefsActivity.this, LoginSignupActivity_.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        startActivity(i);
                        finish();
                        return false;
                    }
                });

            }

            // In single-show mode both account rows are hidden, whatever the account state.
            if (Activities.isSingleShow(this)) {
                category.removePreference(signout);
                category.removePreference(email);
            }

            final CheckBoxPreference debugSubState = (CheckBoxPreference)getPreferenceManager().findPreference("debug_subscription_state");
            // The debug subscription checkbox is always removed from the settings category.
            category.removePreference(debugSubState);

            Preference opensource = getPreferenceManager().findPreference("opensource");
            opensource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(PrefsActivity.this, WebViewActivity.class);
                    // The page is loaded from the app's bundled assets.
                    i.setData(Uri.parse("file:///android_asset/opensource.html"));
                    startActivity(i);
                    return false;
                }
            });

            final Preference support = getPreferenceManager().findPreference("contact");
            support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(PrefsActivity.this, WebViewActivity.class);
                    // The page path is the stored language followed by "/contact", and the row's
                    // own title is passed as the screen title.
                    i.setData(Uri.parse("http://www.app-vendor.example/plus/" + getLanguage() + "/contact"));
                    i.putExtra("title", support.getTitle());
                    startActivity(i);
                    return false;
                }
            });

             final Preference faq = getPreferenceManager().findPreference("faq");
             faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     Intent i = new Intent(PrefsActivity.this, WebViewActivity.class);
                     // Same pattern as contact, with the path ending in "/faq" and the row title
                     // passed along.
                     i.setData(Uri.parse("http://www.app-vendor.example/plus/" + getLanguage() + "/faq"));
                     i.putExtra("title", faq.getTitle());
                     startActivity(i);
                     return false;
                 }
             });

              Preference eula = getPreferenceManager().findPreference("eula");
              eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                      Intent i = new Intent(PrefsActivity.this, WebViewActivity.class);
                      i.setData(Uri.parse("http://www.app-vendor.example/plus/" + getLanguage() + "/eula"));
                      startActivity(i);
                      return false;
                  }
              });

              Preference terms = getPreferenceManager().findPreference("terms");
              terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                      Intent i = new Intent(PrefsActivity.this, WebViewActivity.class);
                      // The terms page also depends on the app type; for example, language "en"
                      // with app type "x" gives a path ending in "/en/terms-x".
                      i.setData(Uri.parse("http://www.app-vendor.example/plus/" + getLanguage() + "/terms-" + appType));
                      startActivity(i);
                      return false;
                  }
              });

              Preference privacy = getPreferenceManager().findPreference("privacy");
              privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                      Intent i = new Intent(PrefsActivity.this, WebViewActivity.class);
                      i.setData(Uri.parse("http://www.app-vendor.example/plus/" + getLanguage() + "/privacy"));
                      startActivity(i);
                      return false;
                  }
              });

              Preference syncSubscription = getPreferenceManager().findPreference("sync_subscriptions");
              syncSubscription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                      // Starts a purchase restore and tells the user with a long toast. The result
                      // is not awaited here.
                      billing.restorePurchases();
                      Toast.makeText(PrefsActivity.this,
                              getResources().getString(R.string.restoring_transactions), Toast.LENGTH_LONG).show();
                      return false;
                  }
              });

              Preference cancelSubscription = getPreferenceManager().findPreference("cancel_subscription");
              Preference subscriptionEnd = getPreferenceManager().findPreference("subscription_end");

              // Without a subscription, both the cancel row and the end-date row are removed.
              if (!billing.isSubscribed()) {
                  category.removePreference(cancelSubscription);
                  category.removePreference(subscriptionEnd);
              } else {
                  // Cancel is offered only when the billing client supports it. It opens the
                  // client's unsubscribe URL through ACTION_VIEW in whatever app handles that URL.
                  if (billing.supportsCancelation()) {
                      cancelSubscription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                          @Override
                          public boolean onPreferenceClick(Preference preference) {
                              String url = billing.getUnsubscribeUrl();
                              Intent i = new Intent(Intent.ACTION_VIEW);
                              i.setData(Uri.parse(url));
                              startActivity(i);
                              return false;
                          }
                      });
                  } else {
                      category.removePreference(cancelSubscription);
                  }

                  // A missing end date hides the row. A cancellable subscription shows the
                  // automatic-renewal text instead of a date, and any other shows the date in the
                  // default date-time format.
                  Date date = billing.getSubscriptionEndDate();
                  if (date == null) {
                      category.removePreference(subscriptionEnd);
                  } else if (billing.supportsCancelation()) {
                      subscriptionEnd.setSummary(getResources().getString(R.string.automatic_renewal));
                  } else {
                      subscriptionEnd.setSummary(DateFormat.getDateTimeInstance().format(date));
                  }
              }
          } catch (PackageManager.NameNotFoundException e) {
              Log.e("PrefsActivity", "Name not found", e);
          }
    }

    @Override
    public void onResume() {
        Activities.onResume(this);
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Keys not in listPreferences are ignored. For a match, the summary becomes the display
        // text of the selected entry.
        for (ListPreference listPref : listPreferences) {
            if (listPref.getKey().equals(s)) listPref.setSummary(listPref.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with tracker.onStop in onStop.
        tracker.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing client created in onCreate.
        billing.close();
    }

    /**
     * Back never returns to the previous screen: super is not called, and LanguageActivity starts
     * from the application context. That context needs NEW_TASK, and CLEAR_TASK is added on API 11
     * and later.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(), LanguageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        getApplicationContext().startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like back and goes to LanguageActivity.
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
