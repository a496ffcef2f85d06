/*
 * Makes sure a display language is stored before the rest of the app runs. On first launch
 * onCreate shows a dialog that can only be closed by picking Arabic or English. That choice goes
 * through saveLanguage and then launchLoginSignup. When a language is already stored, onCreate
 * tries launchBrowserIntent instead, which turns a tv show or episode link into a TvShowActivity
 * start for a signed-in user, and otherwise falls back to the login or signup screen. Every path
 * that leaves this screen also finishes it.
 */
package com.lanrarix.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.security.Account;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.util.Fonts;

import java.util.List;

public class LanguageActivity extends Activity {
    /**
     * Created only when the first-run dialog is shown, so it stays null on the other paths; onStop
     * checks for that.
     */
    private LanrarixTracker tracker;
    /**
     * A sentinel default that separates "never chosen" from a stored "ar" or "en".
     * LanrarixListActivity defaults to "ar" instead.
     */
    private final String UNKNOWN = "unknown";
    protected boolean intentProcessed = false;

    /**
     * True once saveLanguage has stored any value under "language"; a missing key reads back as
     * the sentinel.
     */
    private boolean isLanguageSet() {
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", UNKNOWN);
        return !UNKNOWN.equals(lang);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        if (!isLanguageSet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ThemeHolo));
            // Because setCancelable(false) is set, back or an outside tap cannot close the dialog,
            // so the user leaves only through one of the two buttons.
            builder.setIcon(R.drawable.ic_lanrarix_ar).setTitle(" ")
                    .setMessage(getResources().getString(R.string.language_dialog))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.arabic), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveLanguage("ar");
                            launchLoginSignup();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.english), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveLanguage("en");
                            launchLoginSignup();
                        }
                    });
            AlertDialog alert = builder.create();
            Fonts.setCustomFont(alert.getListView(), getAssets());
            alert.show();
            // A page view is recorded only for the first-run dialog, and the tracker.onStart here
            // is matched in onStop.
            tracker = new LanrarixTracker(this);
            tracker.onStart();
            tracker.trackPageView("/language", "Language");
        } else if (!launchBrowserIntent()) {
            launchLoginSignup();
        }
    }

    public boolean launchBrowserIntent() {
        // handles a deep link once; intentProcessed keeps it from being handled again
        boolean processed = false;
        Uri uri = getIntent().getData();
        if (uri != null && !intentProcessed) {
            intentProcessed = true;
            AccountStore accountStore = new AccountStore(this);
            Account account = accountStore.getAccount();
            //go to tv show{id} or episodes{tv_show-id-episodeid}
            if (account != null) {
                // Segment 1 names the kind of link and segment 2 the id, so at least three
                // segments are needed. For example, a path "/x/tv_shows/42" gives
                // ["x","tv_shows","42"] and opens show "42".
                List<String> params = uri.getPathSegments();
                if (params.size() > 2) {
                    String id = params.get(2);
                    if ("tv_shows".equals(params.get(1))) {
                        Intent intent = new Intent(this, TvShowActivity.class);
                        intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", "");
                        intent.putExtra("com.lanrarix.android.app.MODEL_ID", id);
                        startActivity(intent);
                        // Finishing removes this entry screen, so back from the show does not
                        // return to it.
                        finish();
                        processed = true;
                    } else if ("episodes".equals(params.get(1)) && id.contains("-")) {
                        // Keeps everything before the last "-": "12-34" becomes show id "12".
                        // Episode links therefore open the show, not the episode. One without a
                        // "-" names no show and is not followed.
                        id = id.substring(0, id.lastIndexOf("-"));
                        Intent intent = new Intent(this, TvShowActivity.class);
                        intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", "");
                        intent.putExtra("com.lanrarix.android.app.MODEL_ID", id);
                        startActivity(intent);
                        finish();
                        processed = true;
                    }
                }
            }
        }
        return processed;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (tracker != null) {
            tracker.onStop();
        }
    }

    /**
     * Starts the AndroidAnnotations subclass LoginSignupActivity_ and finishes, so back does not
     * return to the language screen.
     */
    private void launchLoginSignup() {
        startActivity(new Intent(this, LoginSignupActivity_.class));
        finish();
    }

    /**
     * Stores the code under the "language" key, which isLanguageSet reads here and getLanguage in
     * LanrarixListActivity reads to pick its locale.
     */
    private void saveLanguage(String lang) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language", lang);
        // commit writes synchronously, so the language is stored before launchLoginSignup starts the
        // next screen.
        editor.commit();
    }
}
