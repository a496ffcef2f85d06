/*
 * Helper an activity holds so it can reuse restart and purchase logic; it creates its own billing
 * client for that activity at construction. requestSubscriptionPurchase asks that client to buy a
 * subscription and, on success, restarts the activity so it is rebuilt with the new state. Errors
 * and cancellation reported to the callback are ignored, while a BillingException thrown by the
 * request is logged and shown as a long toast.
 */
package com.lanrarix.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.billing.BillingException;
import com.lanrarix.android.app.util.LanrarixLogger;

public class ActivityExt {

  private static final LanrarixLogger logger = new LanrarixLogger(ActivityExt.class);
  
  final Activity activity;
  final BillingClient billing;
  public ActivityExt(Activity activity) {
    this.activity = activity;
    this.billing = BillingClientFactory.newBillingClient(activity);
  }
  
  /**
   * Restarts the current screen.
   */
  public void restartActivity() {
    // The intent is read before finish so the same screen, with the same extras, is started again.
    Intent intent = activity.getIntent();
    activity.finish();
    activity.startActivity(intent);
  }
  
  public void requestSubscriptionPurchase() {
    try {
      billing.requestSubscriptionPurchase(new BillingClient.PurchaseCallback() {
        @Override
        public void onSuccess(String showId) {
          restartActivity();
        }
        
        @Override
        public void onError(String msg) {
        }
        
        @Override
        public void onCancel() {
        }
      });
    } catch (BillingException e) {
      logger.e("Billing error buying subscription", e);
      Toast.makeText(activity, activity.getResources().getString(R.string.purchasing_unavailable), Toast.LENGTH_LONG)
          .show();
    }
  }
                
  
  
}
