/*
 * Screen where the user enters a phone number for the operator named in the launching intent. The
 * number field sits beside a prefix taken from the PREFIX_ID extra, and once views are bound
 * DetectMsisdnTask asks the server for a known number to prefill. Pressing continue runs the
 * Saripaar validator: onValidationFailed marks the field or shows a toast, while
 * onValidationSucceeded sends the prefix plus the typed digits through PhoneTask. A successful
 * send opens the activation-code screen, and a server error is shown in msg.
 */
package com.lanrarix.android.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.GenericResponse;
import com.lanrarix.android.app.model.Msisdn;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.phone)
public class PhoneActivity extends ActionBarActivity implements Validator.ValidationListener {

    private final static LanrarixLogger logger = new LanrarixLogger(PhoneActivity.class);

    LanrarixClient  client;

    @ViewById
    TextView    msg;
    @ViewById
    EditText    phone;
    @ViewById
    TextView    phonePrefix;

    /**
     * Shown in phonePrefix and put in front of the typed number when it is sent.
     */
    String      prefix;
    String      operatorId;

    Validator       validator;
    LanrarixTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate, as the support library requires.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTheme(R.style.Theme_LanrarixAppCompat);

        super.onCreate(savedInstanceState);
        Activities.setDefaultLanguage(this);

        client = LanrarixClient.newInstance(this);

        getSupportActionBar().setTitle(getActionBarTitle());
        getSupportActionBar().setLogo(R.drawable.ic_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        operatorId = getIntent().getStringExtra("com.lanrarix.android.app.OPERATOR_ID");
        prefix     = getIntent().getStringExtra("com.lanrarix.android.app.PREFIX_ID");

        tracker = new LanrarixTracker(this);

        // addValidation later replaces this with a validator that carries the phone rule.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();

        // A text field gets focus and an inline error; any other failed view gets a toast with the
        // same message.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        Activities.onResume(this);
        super.onResume();
    }

    String getActionBarTitle() {
        return getResources().getString(R.string.subscribe_c2a);
    }

    @AfterViews
    void addValidation() {
        tracker.trackPageView("/phone/" + operatorId, "Enter phone number");
        // Builds a fresh validator with a required rule on phone. btnContinue calls validate on
        // whichever validator this field holds at that time.
        validator = new Validator(this);
        validator.setValidationListener(this);
        validator.put(phone, Rules.required(getResources().getString(R.string.phone_blank), true));
        phonePrefix.setText(prefix);

        // Runs once views are bound, so onPostExecute can write into phone.
        Executors.executeAsyncTask(new DetectMsisdnTask());
    }

    @Click
    void btnContinue() {
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        setSupportProgressBarIndeterminateVisibility(true);
        // The sent number is the prefix followed by the field text; for example, prefix "12" and
        // field "3456" send "123456".
        Executors.executeAsyncTask(new PhoneTask(), prefix + phone.getText().toString());
    }

    /**
     * Asks the server for the number of this line on operatorId. An exception is logged and yields
     * null, which leaves the field as the user typed it.
     */
    class DetectMsisdnTask extends AsyncTask<String, Void, Msisdn> {
        protected Msisdn doInBackground(String... input) {
            Msisdn response = null;
            try {
                response = client.detectMsisdn(operatorId);
            } catch (Throwable t) {
                logger.e("activation code", t);
            }
            return response;
        }

        @Override
        protected void onPostExecute(Msisdn response) {
            setSupportProgressBarIndeterminateVisibility(false);
            // A failed or error lookup leaves the field untouched and tells the user nothing.
            if (response == null || response.isError()) {
                return;
            } else {
                String msisdn = response.getMsisdn();
                // The first three characters are dropped before the field is filled, so
                // "123456789" fills "456789". A null result, or one of three characters or fewer,
                // is ignored.
                if (msisdn != null && msisdn.length() > 3) {
                    phone.setText(response.getMsisdn().substring(3));
                }
            }
        }
    }

    /**
     * Sends the full number and the operator id to request an activation code. An exception is
     * logged and becomes null, after which only the spinner is cleared.
     */
    class PhoneTask extends AsyncTask<String, Void, GenericResponse> {
        protected GenericResponse doInBackground(String... input) {
            GenericResponse response = null;
            try {
                response = client.sendActivation(input[0], operatorId);
            } catch (Throwable t) {
                logger.e("activation code", t);
            }
            return response;
        }

        @Override
        protected void onPostExecute(GenericResponse response) {
            setSupportProgressBarIndeterminateVisibility(false);
            if (response == null) {
                return;
            } else if (response.isError()) {
                msg.setText(response.getErrorMessage());
                msg.setVisibility(View.VISIBLE);
            } else {
                // This screen is not finished, so the user can come back and change the number.
                Intent intent = new Intent(PhoneActivity.this, ActivationActivity_.class);
                startActivity(intent);
            }
        }
    }
}
