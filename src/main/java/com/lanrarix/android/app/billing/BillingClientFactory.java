/*
 * Builds the running variant's billing client by asking the application, which must be a
 * LanrarixApplication.
 */
package com.lanrarix.android.app.billing;

import android.app.Activity;

import com.lanrarix.android.app.LanrarixApplication;

public class BillingClientFactory {

  public static BillingClient newBillingClient(Activity activity) {
    return ((LanrarixApplication) activity.getApplication()).newBillingClient(activity);
  }
}
