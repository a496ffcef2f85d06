/*
 * Chooser screen with login and signup buttons, skipped when it is not needed. onCreate applies
 * the stored language and records a page view. It then sends the user straight to SplashActivity
 * when an account is stored or Activities.isSingleShow returns true. Otherwise the buttons open
 * the AndroidAnnotations subclasses LoginActivity_ and SignupActivity_, leaving this screen on the
 * back stack.
 */
package com.lanrarix.android.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.LanrarixLogger;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.login_signup)
public class LoginSignupActivity extends Activity {
    private static final LanrarixLogger logger = new LanrarixLogger(LoginSignupActivity.class);
    LanrarixTracker tracker;

    /**
     * TargetApi lets the Honeycomb-only FLAG_ACTIVITY_CLEAR_TASK compile here, and the runtime
     * version check keeps older devices from using it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activities.setDefaultLanguage(this);
        tracker = new LanrarixTracker(this);
        tracker.trackPageView("/login_or_signup", "Login or Signup");
        AccountStore as = new AccountStore(this);
        if (as.getAccount() != null || Activities.isSingleShow(this)) {
            // SplashActivity starts in a cleared task and this screen finishes, so back cannot
            // return to the chooser.
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
            finish();
        }
    }

    @AfterViews
    void setupFonts() {
        View view = findViewById(android.R.id.content);
        Fonts.setCustomFont(view, getAssets());
    }

    @Click(R.id.login)
    void btnLogin() {
        Intent intent = new Intent(this, LoginActivity_.class);
        startActivity(intent);
    }

    @Click(R.id.signup)
    void btnSignup() {
        Intent intent = new Intent(this, SignupActivity_.class);
        startActivity(intent);
    }

    /**
     * tracker is created in onCreate, which runs before onStart, so onStart and onStop use it
     * without a null check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        tracker.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.onStop();
    }
}
