/*
 * Runs subscriptions through mobile operators. The state comes from the signed-in user's profile,
 * held in a static field that every instance shares. init loads it quietly, and restorePurchases
 * reloads it and broadcasts PAYMENT_RECEIVED when subscribed. A purchase request lets the user
 * pick an operator; OperatorTask then tries to detect the phone number and opens the matching
 * screen with the operator id.
 */
package com.lanrarix.android.app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import com.google.common.collect.ImmutableMap;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.MsisdnSubActivity_;
import com.lanrarix.android.app.activity.PhoneActivity_;
import com.lanrarix.android.app.activity.SmsActivity_;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.Msisdn;
import com.lanrarix.android.app.model.User;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.sms.Operators;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.util.Date;
import java.util.Map;

/**
 * Subscriptions through a mobile operator. The state is the signed-in user's profile, shared by
 * every instance and loaded in the background by init and restorePurchases.
 */
public class OperatorBillingClient implements BillingClient {
  private static final LanrarixLogger logger = new LanrarixLogger(OperatorBillingClient.class);

  /** Country dialling code by the operator id's country prefix. */
  private static final Map<String, String> DIALLING_CODES = new ImmutableMap.Builder<String, String>()
      .put("sa", "966").put("kw", "965").put("ae", "971").put("jo", "962").put("iq", "964").put("ps", "970")
      .build();

  /** The chooser's text (name and country) by operator id. */
  private static final Map<String, Integer> OPERATOR_NAMES = new ImmutableMap.Builder<String, Integer>()
      .put("sa_stc", R.string.operator_sa_stc)
      .put("kw_zain", R.string.operator_kw_zain)
      .put("kw_ooredoo", R.string.operator_kw_ooredoo)
      .put("ae_etisalat", R.string.operator_ae_etisalat)
      .put("jo_zain", R.string.operator_jo_zain)
      .put("jo_orange2", R.string.operator_jo_orange2)
      .put("jo_umniah", R.string.operator_jo_umniah)
      .put("iq_asiacell", R.string.operator_iq_asiacell)
      .put("iq_zain", R.string.operator_iq_zain)
      .put("iq_korek", R.string.operator_iq_korek)
      .put("ps_wataniya", R.string.operator_ps_wataniya)
      .build();

  /**
   * ProfileTask writes this on a background thread and the UI thread reads it, hence volatile. It
   * is null until a load succeeds, and null again after a load fails.
   */
  private static volatile User user;

  final Activity activity;
  final LanrarixClient client;

  public OperatorBillingClient(Activity activity) {
    this.activity = activity;
    this.client = LanrarixClient.newInstance(activity.getApplicationContext());
  }

  @Override
  public void init() {
    Executors.executeAsyncTask(new ProfileTask(), false);
  }

  @Override
  public void close() {
  }

  @Override
  public boolean isSubscribed() {
    // False while no profile is loaded, including just after init before its task ends.
    return user != null && user.isPlusActive();
  }

  @Override
  public void requestSubscriptionPurchase(PurchaseCallback callback) throws BillingException {
    // A stored account is required; without one the caller gets a BillingException and no dialog
    // appears.
    if (new AccountStore(activity).getAccount() == null) {
      throw new BillingException("No account");
    }
    // The dialog rows follow this array's order, so the tapped index picks the id straight from
    // it.
    final String[] operatorIds = Operators.operatorConfigs.keySet().toArray(new String[0]);
    String[] names = new String[operatorIds.length];
    for (int i = 0; i < operatorIds.length; i++) {
      // Every configured operator id needs an entry in OPERATOR_NAMES, because the looked-up
      // resource id is unboxed to an int.
      names[i] = activity.getString(OPERATOR_NAMES.get(operatorIds[i]));
    }
    new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.ThemeHolo))
        .setTitle(R.string.subscribe_c2a)
        .setItems(names, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Executors.executeAsyncTask(new OperatorTask(), operatorIds[which]);
          }
        })
        .show();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // The operator flow runs in its own activities, so no result here belongs to this client.
    return false;
  }

  @Override
  public void restorePurchases() {
    // true: once the profile loads, broadcast PAYMENT_RECEIVED if it shows a subscription.
    Executors.executeAsyncTask(new ProfileTask(), true);
  }

  @Override
  public boolean supportsCancelation() {
    // Only auto-renewing plans can be cancelled; with no profile this is false.
    return user != null && user.isAutoRenewSubscription();
  }

  @Override
  public String getUnsubscribeUrl() {
    return "http://www.app-vendor.example/plus/" + Activities.getLanguage(activity) + "/unsubscribe";
  }

  @Override
  public Date getSubscriptionEndDate() {
    return user == null ? null : user.getPlanExpireAt();
  }

  /**
   * Reloads the profile; with true, broadcasts PAYMENT_RECEIVED when it is subscribed.
   */
  class ProfileTask extends AsyncTask<Boolean, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Boolean... broadcast) {
      try {
        user = client.refreshProfile();
      } catch (Throwable e) {
        logger.e("unable to load profile", e);
        user = null;
      }
      return broadcast[0];
    }

    @Override
    protected void onPostExecute(Boolean broadcast) {
      if (broadcast && isSubscribed()) {
        // Sent on the application context, so receivers anywhere in the app hear it.
        activity.getApplicationContext().sendBroadcast(new Intent("PAYMENT_RECEIVED"));
      }
    }
  }

  /**
   * Starts the operator flow: a detected number, else SMS, else typing the number.
   */
  class OperatorTask extends AsyncTask<String, Void, Msisdn> {
    String operatorId;

    @Override
    protected Msisdn doInBackground(String... ids) {
      operatorId = ids[0];
      Msisdn msisdn = null;
      try {
        // A failed detection is only logged; null sends the user to the SMS or number-typing
        // screen instead.
        msisdn = client.detectMsisdn(operatorId);
      } catch (Throwable e) {
        logger.e("detect msisdn", e);
      }
      return msisdn;
    }

    @Override
    protected void onPostExecute(Msisdn msisdn) {
      Intent i;
      // A number counts as detected only when a result came back without error and holds the
      // number.
      if (msisdn != null && !msisdn.isError() && msisdn.getMsisdn() != null) {
        i = new Intent(activity, MsisdnSubActivity_.class);
      } else if (Activities.canSendSms(activity)) {
        i = new Intent(activity, SmsActivity_.class);
      } else {
        i = new Intent(activity, PhoneActivity_.class);
        // The first two letters of the id pick the dialling code; a prefix missing from
        // DIALLING_CODES puts null.
        i.putExtra("com.lanrarix.android.app.PREFIX_ID", DIALLING_CODES.get(operatorId.substring(0, 2)));
      }
      i.putExtra("com.lanrarix.android.app.OPERATOR_ID", operatorId);
      activity.startActivity(i);
    }
  }
}
