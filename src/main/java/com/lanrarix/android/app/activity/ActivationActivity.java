/*
 * Screen where the user enters an activation code, either by typing it or by having it filled in
 * from a broadcast. onCreate sets up window features, language, the HTTP client, tracker,
 * validator and billing client. addValidation then runs once views are injected and attaches a
 * required rule to the code field. The continue button runs validation, and success starts
 * ActivationCodeTask, which verifies the code off the main thread and, when the server accepts it,
 * records the subscription, restores purchases and replaces the whole task with the home activity.
 * The broadcast receiver is registered in onResume and removed in onPause, so codes arrive only
 * while the screen is in front.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.GenericResponse;
import com.lanrarix.android.app.model.User;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activation)
public class ActivationActivity extends ActionBarActivity implements Validator.ValidationListener {

  private static final LanrarixLogger logger = new LanrarixLogger(ActivationActivity.class);

  @ViewById
  EditText activationCode;
  @ViewById
  TextView msg;
  @ViewById
  TextView instructions;

  Validator validator;

  LanrarixClient client;
  LanrarixTracker tracker;
  BillingClient billing;

  BroadcastReceiver smsIntentReceiver;

  boolean isStandalone = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before super.onCreate and before any content is set,
    // otherwise the platform throws.
    supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setTheme(R.style.Theme_LanrarixAppCompat);
    super.onCreate(savedInstanceState);
    Activities.setDefaultLanguage(this);
    client = LanrarixClient.newInstance(this);
    getSupportActionBar().setTitle(getActionBarTitle());
    getSupportActionBar().setLogo(R.drawable.ic_icon);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    tracker = new LanrarixTracker(this);

    // True only when the launching intent carries this exact hint value; addValidation then swaps
    // in the standalone instructions text.
    isStandalone = "com.lanrarix.android.app.CODE_ONLY".equals(getIntent().getStringExtra(
        "com.lanrarix.android.app.HINT_TYPE_ID"));

    // Replaced in addValidation, which also registers the field rule; until views are injected
    // this validator has no rules.
    validator = new Validator(this);
    validator.setValidationListener(this);
    
    billing = BillingClientFactory.newBillingClient(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent i = new Intent();
        // Goes to whatever home activity the application reports; CLEAR_TOP pops the screens above
        // it if it is already on the stack.
        i.setClass(this, ((LanrarixApplication) getApplication()).getHomeActivity());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  @Override
  public void onValidationFailed(View failedView, Rule<?> failedRule) {
    String message = failedRule.getFailureMessage();

    // Text fields show the failure inline and take focus; any other view falls back to a short
    // toast.
    if (failedView instanceof EditText) {
      failedView.requestFocus();
      ((EditText) failedView).setError(message);
    } else {
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
  }

  String getActionBarTitle() {
    return getResources().getString(R.string.subscribe_c2a);
  }

  @AfterViews
  @UiThread
  void addValidation() {
    tracker.trackPageView("/activation_code", "Enter activation code");

    if (isStandalone) {
      instructions.setText(R.string.standalone_code_instructions);
    }

    // Recreated here because the code field exists only after view injection; the rule rejects a
    // blank field with the activation_blank message.
    validator = new Validator(this);
    validator.setValidationListener(this);
    validator.put(activationCode, Rules.required(
        getResources().getString(R.string.activation_blank), true));

  }

  @Click
  void btnContinue() {
    validator.validate();
  }

  @Override
  public void onResume() {
    super.onResume();
    Activities.onResume(this);

    IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");

    // A receiver left from an earlier resume is removed first so only one is registered at a time;
    // if it was already unregistered the platform throws IllegalArgumentException, which is logged
    // and ignored.
    if (smsIntentReceiver != null) {
      try {
        unregisterReceiver(smsIntentReceiver);
      } catch (IllegalArgumentException e) {
        logger.e("unable to unregister receiver", e);
      }
    }
    smsIntentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final String activation = intent.getStringExtra("activationCode");
        logger.d("Received activation: " + activation);
        // A non-empty code from the broadcast fills the field and goes straight to verification,
        // bypassing the validator since the value is already known to be non-blank.
        if (!Strings.isNullOrEmpty(activation)) {
          activationCode.setText(activation);
          onValidationSucceeded();
        }
      }
    };
    registerReceiver(smsIntentReceiver, intentFilter);

  }

  @Override
  protected void onPause() {
    super.onPause();
    if (smsIntentReceiver != null) {
      try {
        unregisterReceiver(smsIntentReceiver);
      } catch (IllegalArgumentException e) {
        logger.e("unable to unregister receiver", e);
      }
    }
  }

  @Override
  public void onValidationSucceeded() {
    setSupportProgressBarIndeterminateVisibility(true);
    // The spinner stays on until onPostExecute turns it off; the field text is passed as the
    // task's only argument.
    Executors.executeAsyncTask(new ActivationCodeTask(), activationCode.getText().toString());
  }

  class ActivationCodeTask extends AsyncTask<String, Void, GenericResponse> {
    @Override
    protected GenericResponse doInBackground(String... ids) {
      // Any failure, including network errors, is logged and becomes a null response.
      GenericResponse response = null;
      try {
        response = client.verifyActivation(ids[0]);
      } catch (Throwable e) {
        logger.e("activation code", e);
      }
      return response;
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onPostExecute(GenericResponse response) {
      setSupportProgressBarIndeterminateVisibility(false);
      // A null response only hides the spinner: no message is shown and the user stays on this
      // screen.
      if (response != null) {
        if (response.isError()) {
          msg.setText(response.getErrorMessage());
          msg.setVisibility(View.VISIBLE);
        } else {
          // Tracking runs only when the response yields a user, but purchases are restored and
          // navigation happens either way.
          User user = response.toUser();
          if (user != null) {
            tracker.trackPageView(
                "/buy/paid/" + user.getPaymentProvider() + "/" + user.getOperatorId(),
                "Paid subscription");
            tracker.trackSubscription(user.getPaymentProvider(), user.getOperatorId());
            tracker.setUser(user);
          }
          billing.restorePurchases();
          Intent i = new Intent(ActivationActivity.this, ((LanrarixApplication) getApplication()).getHomeActivity());
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // NEW_TASK together with CLEAR_TASK on API 11 and later empties the back stack so Back
          // cannot return here; older levels rely on CLEAR_TOP alone.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
          // clear the whole task
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          }
          startActivity(i);
          finish();
        }
      }
    }
  }
}
