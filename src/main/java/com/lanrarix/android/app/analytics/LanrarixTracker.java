/*
 * Writes analytics hits as info lines in the log. Each track method formats its hit and passes it
 * to hit. hit prefixes the package name, the extra property set by onStart(ga) until onStop, and
 * the user label from setUser, so those calls shape every later line.
 */
package com.lanrarix.android.app.analytics;

import android.content.Context;
import android.util.Log;

import com.lanrarix.android.app.model.User;

/**
 * Analytics hits. No analytics service can be reached, so each hit is one line in the log.
 */
public class LanrarixTracker {
    private static final String TAG = "LanrarixTracker";

    private final String app;
    private String ga;
    private String user;

    public LanrarixTracker(Context context) {
        app = context.getPackageName();
    }

    public void trackInstall(String referrer) {
        hit("install referrer=" + referrer);
    }

    public void trackPageView(String path, String title) {
        hit("pageview path=" + path + " title=" + title);
    }

    public void trackEvent(String category, String action, String label, long value) {
        hit("event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public void onStart() {
        hit("session start");
    }

    /**
     * Starts a session that also reports to the given property.
     */
    public void onStart(String ga) {
        this.ga = ga;
        hit("session start");
    }

    public void onStop() {
        hit("session end");
        // Later hits no longer carry the property; the user label stays until setUser is called
        // again.
        ga = null;
    }

    public void setUser(User user) {
        // The label is the login provider plus "/plus" or "/free" depending on the plan, so
        // provider p with an active plan gives "p/plus".
        this.user = user.getLoginProvider() + (user.isPlusActive() ? "/plus" : "/free");
        hit("user " + this.user);
    }

    public void trackSubscription(String provider, String operatorId) {
        hit("subscription provider=" + provider + " operator=" + operatorId);
    }

    private void hit(String hit) {
        Log.i(TAG, app + (ga == null ? "" : " +" + ga) + (user == null ? "" : " user=" + user) + " " + hit);
    }
}
