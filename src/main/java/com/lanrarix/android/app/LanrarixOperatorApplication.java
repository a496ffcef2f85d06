/*
 * Sets the app up for subscriptions through mobile operators. At start it schedules a repeating
 * alarm that starts NotificationService. Whenever the shared code asks for a billing client, it
 * returns an OperatorBillingClient, and getAppType reports the variant as "operator".
 */
package com.lanrarix.android.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.OperatorBillingClient;
import com.lanrarix.android.app.service.NotificationService;

/**
 * The application: subscriptions through mobile operators.
 */
public class LanrarixOperatorApplication extends LanrarixApplication {

  @Override
  public void onCreate() {
    super.onCreate();
    // The new-content check runs about a minute after start, then every hour.
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // Request code 0 with flags 0 gives the same PendingIntent on every start, so the alarm set
    // below replaces the one from the previous start rather than adding another.
    PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), 0);
    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60 * 1000L,
        AlarmManager.INTERVAL_HOUR, pi);
  }

  @Override
  public BillingClient newBillingClient(Activity activity) {
    return new OperatorBillingClient(activity);
  }

  @Override
  public String getAppType() {
    return "operator";
  }
}
