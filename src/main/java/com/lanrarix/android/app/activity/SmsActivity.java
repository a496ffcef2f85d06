/*
 * Guides a subscription payment made by text message for the operator named in the launch intent,
 * showing that operator's price. In auto mode, a tap on sendsms checks SMS permissions, registers
 * a one-shot receiver for the send result and sends the operator's message to its short code. A
 * successful send starts a 40-second WaitTask; a failed one switches to manual mode, which shows
 * the number and text for the user to send by hand. Meanwhile the receiver registered in onResume
 * listens for an activation code broadcast and passes it to ActivationCodeTask. That task verifies
 * the code with the server and, on success, records the subscription, restores purchases and opens
 * the home activity on a cleared stack. The waiting flag links the timer to this flow: the timer
 * switches to manual mode only if the flag is still set when it ends, and onDestroy clears it.
 */
package com.lanrarix.android.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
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
import com.lanrarix.android.app.sms.Operators;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.LanrarixLogger;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.sms)
public class SmsActivity extends ActionBarActivity {
    private static final LanrarixLogger logger = new LanrarixLogger(SmsActivity.class);

    LanrarixClient client;

    /**
     * Looked up from the operator id in onCreate. It supplies the price message, short code and
     * message text used throughout.
     */
    Operators.OperatorSmsConfig operatorConfig;


    @ViewById
    TextView smsMsg;

    @ViewById
    TextView phone;

    @ViewById
    TextView priceMsg;

    @ViewById
    ProgressBar progress;

    @ViewById
    TextView unableToProcessMessage;

    @ViewById
    View autoSend;

    @ViewById
    View manualSend;

    /**
     * Listens for activation codes. It is set to null whenever it is unregistered, so later code
     * can tell whether it is still registered.
     */
    BroadcastReceiver smsIntentReceiver;
    /**
     * One-shot receiver for the outcome of the latest sendTextMessage call; it unregisters itself
     * after handling one result.
     */
    BroadcastReceiver sentReceiver;

    LanrarixTracker tracker;
    BillingClient billing;

    String operatorId;

    /**
     * The mode last applied by updateUiState; uiReady overwrites the initial value.
     */
    UiState state = UiState.AUTO_SEND_SMS;
    /**
     * True from a successful send until the timer fires or the activity is destroyed. The timer
     * may switch to manual mode only while it is true.
     */
    boolean waiting = false;

    enum UiState {AUTO_SEND_SMS, MANUAL_SEND_SMS}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent();
                i.setClass(this, ((LanrarixApplication) getApplication()).getHomeActivity());
                // CLEAR_TOP returns to an existing home activity instance in the stack and closes
                // the activities above it, instead of stacking a new copy on top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features and the theme must be set before super.onCreate creates the window and
        // its views, so these calls come first.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTheme(R.style.Theme_LanrarixAppCompat);

        super.onCreate(savedInstanceState);
        Activities.setDefaultLanguage(this);

        client = LanrarixClient.newInstance(this);

        getSupportActionBar().setTitle(getActionBarTitle());
        getSupportActionBar().setLogo(R.drawable.ic_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // The operator id is the only input this screen takes, and all later text comes from the
        // config it selects.
        operatorId = i.getStringExtra("com.lanrarix.android.app.OPERATOR_ID");
        operatorConfig = Operators.getConfig(operatorId);

        tracker  = new LanrarixTracker(this);
        billing = BillingClientFactory.newBillingClient(this);
    }

    public void onResume() {
        setSupportProgressBarIndeterminateVisibility(false);
        super.onResume();
        Activities.onResume(this);
        IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");

        // Any receiver left from an earlier resume is removed before a new one is made, so at most
        // one activation listener is registered. The catch covers a receiver the platform no
        // longer holds.
        if (smsIntentReceiver != null) {
            try {
                this.unregisterReceiver(smsIntentReceiver);
                smsIntentReceiver = null;
            } catch (IllegalArgumentException e) {
                logger.e("unable to unregister receiver", e);
            }
        }
        smsIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String activation = intent.getStringExtra("activationCode");
                logger.d("Received activation: " + activation);
                // Empty or absent codes are ignored. A real code moves the bar to 75 and is
                // verified in the background.
                if (!Strings.isNullOrEmpty(activation)) {
                    progress.setProgress(75);
                    Executors.executeAsyncTask(new ActivationCodeTask(), activation);
                }
            }
        };
        // The permission argument limits deliveries to broadcasters that hold RECEIVE_SMS.
        this.registerReceiver(smsIntentReceiver, intentFilter,
                Manifest.permission.RECEIVE_SMS, null);
    }

    @Override
    protected void onDestroy() {
        if (smsIntentReceiver != null) {
            try {
                this.unregisterReceiver(smsIntentReceiver);
                smsIntentReceiver = null;
            } catch (IllegalArgumentException e) {
                logger.e("unable to unregister receiver", e);
            }
        }
        // sentReceiver unregisters itself after handling a result and is not nulled, so this call
        // can find it already gone; the catch absorbs that IllegalArgumentException.
        if (sentReceiver != null) {
            try {
                this.unregisterReceiver(sentReceiver);
            } catch (IllegalArgumentException e) {
                logger.e("unable to unregister receiver", e);
            }
        }
        waiting = false; // stop waiting for the activation code
        super.onDestroy();
    }

    String getActionBarTitle() {
        return getResources().getString(R.string.subscribe_c2a);
    }


    @AfterViews
    void uiReady() {
        priceMsg.setText(Html.fromHtml(getResources().getString(operatorConfig.priceMsg)));
        tracker.trackPageView("/sms_config/" + operatorId, "Confirm Sending SMS");
        // Auto mode is chosen only when Activities.canSendSms reports that the device can send
        // texts; otherwise the user is shown what to send by hand.
        updateUiState(Activities.canSendSms(this) ?
                UiState.AUTO_SEND_SMS : UiState.MANUAL_SEND_SMS);
    }

    @AfterViews
    void setupFonts() {
        Fonts.setCustomFont(findViewById(android.R.id.content), getAssets());
    }

    void updateUiState(UiState state) {
        setSupportProgressBarIndeterminateVisibility(false);

        this.state = state;
        // Both panels are hidden first so that exactly one is visible afterwards.
        autoSend.setVisibility(View.GONE);
        manualSend.setVisibility(View.GONE);
        switch (state) {
            case AUTO_SEND_SMS:
                autoSend.setVisibility(View.VISIBLE);
                break;
            case MANUAL_SEND_SMS:
                // Manual mode drops the listener, so a later activation broadcast no longer starts
                // verification until the next onResume registers a new one.
                if (smsIntentReceiver != null) {
                    try {
                        this.unregisterReceiver(smsIntentReceiver);
                        smsIntentReceiver = null;
                    } catch (IllegalArgumentException e) {
                        logger.e("unable to unregister receiver", e);
                    }
                }
                manualSend.setVisibility(View.VISIBLE);
                break;
        }
        // Both modes show the short code and message text, which the manual panel needs so the
        // user can send the message themselves.
        phone.setText(operatorConfig.shortCode);
        smsMsg.setText(operatorConfig.message);
    }

    @Click
    void afterSms() {
        // Opens ActivationActivity_ on top of this screen, which stays in the back stack.
        Intent intent = new Intent(this, ActivationActivity_.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches the one in hasSmsPermission. Both results, SEND_SMS and
            // RECEIVE_SMS, must be granted.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Calling sendSms again repeats the permission check, which now passes, and
                    // sends the message.
                    sendSms();
                } else {
                    updateUiState(UiState.MANUAL_SEND_SMS);
                }
                return;
            }
        }
    }

    boolean hasSmsPermission() {
        // Returns false both when permission is missing and while the request is pending. The
        // caller simply stops, and the result callback decides what happens next.
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // The result of the request arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                    1);
            hasPermission = false;
        }
        return hasPermission;
    }

    @SuppressLint("UnlocalizedSms")
    @Click(R.id.sendsms)
    void sendSms() {
        if (!hasSmsPermission()) {
            return;
        }
        SmsManager sms = SmsManager.getDefault();
        // Without an SmsManager nothing happens: no spinner and no mode change.
        if (sms != null) {

            String phoneNo = operatorConfig.shortCode;
            String msg = operatorConfig.message;

            try {
                setSupportProgressBarIndeterminateVisibility(true);
                // This intent is used by broadcast receivers to monitor messages sent
                String SENT = "sent";
                Intent sentIntent = new Intent(SENT);
                // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent across
                // sends, so every send reports through the same "sent" action.
                PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(),
                        0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //register actions for sms based on events
                sentReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String s = "";
                        boolean success = false;
                        // error starts true, so any path that misses the success branch, including
                        // an exception, ends in manual mode in the finally block.
                        boolean error = true;
                        try {
                            // The platform puts the send outcome in the broadcast's result code.
                            // Codes not listed here leave s empty and count as failures.
                            switch (getResultCode()) {
                                case Activity.RESULT_OK:
                                    s = "Transmission successful";
                                    success = true;
                                    break;
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    s = "Transmission failed";
                                    break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    s = "Radio off";
                                    break;
                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                    s = "No PDU defined";
                                    break;
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    s = "No service";
                                    break;
                            }
                            logger.d("SMS:" + s);
                            if (success) {
                                error = false;
                                waitForActivationCode();
                            } else {
                                setSupportProgressBarIndeterminateVisibility(false);
                                Toast.makeText(getApplicationContext(),
                                        "Error: " + s, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e, Toast.LENGTH_LONG).show();
                            logger.e("error", e);
                        } finally {
                            // Unregistering here means the receiver handles a single result per
                            // send.
                            unregisterReceiver(this);
                            if (error) {
                                updateUiState(UiState.MANUAL_SEND_SMS);
                            }
                        }
                    }
                };
                // Registered before the message is sent, so the result broadcast cannot arrive
                // while no receiver is in place.
                registerReceiver(sentReceiver, new IntentFilter(SENT), Manifest.permission.RECEIVE_SMS, null);

                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(phoneNo, null, msg, sentPI, null);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // throwing again.
                Toast.makeText(getApplicationContext(),
                        String.valueOf(ex.getMessage()), Toast.LENGTH_LONG).show();
                logger.e("error", ex);
                setSupportProgressBarIndeterminateVisibility(false);
                updateUiState(UiState.MANUAL_SEND_SMS);
            }
        }
    }

    void waitForActivationCode() {
        // 30 marks the message as sent; the activation code broadcast later moves the bar to 75.
        progress.setProgress(30);
        waiting = true;
        Executors.executeAsyncTask(new WaitTask());
    }


    class ActivationCodeTask extends AsyncTask<String, Void, GenericResponse> {

        @Override
        protected GenericResponse doInBackground(String... id) {
            GenericResponse user;
            try {
                logger.d("activation code: " + id[0]);
                // Any failure becomes null, and onPostExecute then only hides the spinner and
                // leaves the mode unchanged.
                user = client.verifyActivation(id[0]);
            } catch (Throwable e) {
                logger.e("activation code", e);
                user = null;
            }
            return user;
        }

        @SuppressLint("InlinedApi")
        protected void onPostExecute(GenericResponse response) {
            setSupportProgressBarIndeterminateVisibility(false);
            if (response != null) {
                if (response.isError()) {
                    // A code the server rejects falls back to manual mode.
                    updateUiState(UiState.MANUAL_SEND_SMS);
                } else {
                    progress.setProgress(100);
                    // The user is optional: tracking is skipped when the response carries none,
                    // but purchases are still restored and the screen still closes.
                    User user = response.toUser();
                    if (user != null) {
                        tracker.trackPageView(
                                "/buy/paid/"
                                        + user.getPaymentProvider() + "/"
                                        + user.getOperatorId(), "Paid subscription");
                        tracker.trackSubscription(user.getPaymentProvider(),
                                user.getOperatorId());
                        tracker.setUser(user);
                    }
                    billing.restorePurchases();
                    // The home activity is started on a cleared task so Back does not return to
                    // the payment screens. CLEAR_TASK is added only from Honeycomb on, where it
                    // exists.
                    Intent i = new Intent(SmsActivity.this,
                            ((LanrarixApplication) getApplication()).getHomeActivity());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    class WaitTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... id) {
            try {
                // 40000 ms gives the activation code 40 seconds to arrive. An interrupt ends the
                // wait early and falls through to the same check.
                Thread.sleep(40000L);
            } catch (InterruptedException e) {
                logger.e("unknown error", e);
            }
            return null;
        }

        protected void onPostExecute(Void response) {
            // A flag still set means the activity was not destroyed, so the user is offered manual
            // sending. Clearing the flag stops any other pending timer from switching again.
            if (waiting) {
                updateUiState(UiState.MANUAL_SEND_SMS);
                waiting = false;
           }
        }
    }

}
