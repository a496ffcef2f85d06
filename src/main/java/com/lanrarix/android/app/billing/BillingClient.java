/*
 * The contract each billing variant implements: setup and teardown, subscription state, purchase
 * requests reported through PurchaseCallback, restoring purchases, and cancellation details.
 */
package com.lanrarix.android.app.billing;

import android.content.Intent;

import java.util.Date;

public interface BillingClient {

  void init();

  void close();

  boolean isSubscribed();

  void requestSubscriptionPurchase(PurchaseCallback callback) throws BillingException;

  /**
   * Returns true when the result was the billing client's own.
   */
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void restorePurchases();

  boolean supportsCancelation();

  String getUnsubscribeUrl();

  Date getSubscriptionEndDate();

  interface PurchaseCallback {
    void onSuccess(String showId);

    void onError(String msg);

    void onCancel();
  }
}
