/*
 * Screen where the user confirms a carrier-billed subscription for the operator named in the
 * launching intent. onCreate reads the operator id and looks up its SMS config, and the view hooks
 * then show that config's price message. Pressing subscribeNow starts two tasks at once:
 * SubscribeTask sends the subscription request, while a chain of WaitTask runs advances a progress
 * bar every half second for as long as the shared waiting flag stays true. A successful response
 * is recorded with the tracker, restores purchases through the billing client and replaces the
 * whole task with the home activity; an error shows its message and brings the button back.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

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

@EActivity(R.layout.msisdn_sub)
public class MsisdnSubActivity extends ActionBarActivity {
    private final static LanrarixLogger logger = new LanrarixLogger(MsisdnSubActivity.class);

    /**
     * Created in onCreate and used by SubscribeTask off the UI thread.
     */
    LanrarixClient  client;

    @ViewById
    TextView    msg;
    @ViewById
    ProgressBar progress;
    @ViewById
    TextView    priceMsg;
    @ViewById
    Button      subscribeNow;
    @ViewById
    TextView    phone;

    /**
     * Set from the launching intent's OPERATOR_ID extra; it selects the config, goes into the
     * tracked page path and is the argument of the subscribe request.
     */
    String operatorId;
    Operators.OperatorSmsConfig operatorConfig;

    LanrarixTracker tracker;
    BillingClient   billing;

    /**
     * Shared by waitForActivationCode, WaitTask and onDestroy: WaitTask only advances and
     * reschedules itself while this is true, so clearing it stops the chain at the next tick.
     */
    boolean waiting = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // Up goes to whatever home activity the application reports; CLEAR_TOP reuses an
                // existing instance of it and drops every activity above it.
                Intent i = new Intent();
                i.setClass(this, ((LanrarixApplication) getApplication()).getHomeActivity());
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate, which is why these and the
        // theme come first.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTheme(R.style.Theme_LanrarixAppCompat);

        super.onCreate(savedInstanceState);
        Activities.setDefaultLanguage(this);

        client = LanrarixClient.newInstance(this);

        getSupportActionBar().setTitle(getActionBarTitle());
        getSupportActionBar().setLogo(R.drawable.ic_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // uiReady reads operatorConfig, so this lookup has to happen here, before the @AfterViews
        // methods run.
        operatorId       = getIntent().getStringExtra("com.lanrarix.android.app.OPERATOR_ID");
        operatorConfig   = Operators.getConfig(operatorId);

        tracker = new LanrarixTracker(this);
        billing = BillingClientFactory.newBillingClient(this);
    }

    @Override
    public void onResume() {
        // Each resume starts with the action bar spinner hidden; subscribeNow turns it on and
        // SubscribeTask turns it off.
        setSupportProgressBarIndeterminateVisibility(false);
        super.onResume();
        Activities.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Keeps any pending WaitTask from touching views or queuing another run once the activity
        // is gone.
        waiting = false;
        super.onDestroy();
    }

    String getActionBarTitle() {
        return getResources().getString(R.string.subscribe_c2a);
    }

    @AfterViews
    void uiReady() {
        // The price text is a string resource that may hold HTML markup, so it is rendered through
        // Html.fromHtml.
        priceMsg.setText(Html.fromHtml(getResources().getString(operatorConfig.priceMsg)));
        tracker.trackPageView("/sms_config/" + operatorId, "Confirm Sending SMS");
    }

    @AfterViews
    void setupFonts() {
        Fonts.setCustomFont(findViewById(android.R.id.content), getAssets());
    }

    /**
     * Bound to the subscribeNow button. The request and the progress animation start together, and
     * clearing msg first removes any error left from an earlier attempt.
     */
    @Click
    void subscribeNow() {
        setSupportProgressBarIndeterminateVisibility(true);
        msg.setText("");
        Executors.executeAsyncTask(new SubscribeTask(), operatorId);
        waitForActivationCode();
    }

    /**
     * Starts the visual wait. The bar restarts at 1, the button is hidden so it can't be pressed
     * again while waiting, and the first WaitTask is queued.
     */
    void waitForActivationCode() {
        progress.setProgress(1);
        subscribeNow.setVisibility(Button.INVISIBLE);
        progress.setVisibility(ProgressBar.VISIBLE);
        waiting = true;
        Executors.executeAsyncTask(new WaitTask());
    }

    /**
     * Sends the subscription request for the operator id given as the single argument. Any
     * exception is logged and turned into a null response.
     */
    class SubscribeTask extends AsyncTask<String, Void, GenericResponse> {
        protected GenericResponse doInBackground(String... input) {
            GenericResponse response = null;
            try {
                logger.d("operator id: " + input[0]);
                response = client.msisdnSubscribe(input[0]);
            } catch (Throwable t) {
                logger.e("operator id", t);
            }
            return response;
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPostExecute(GenericResponse response) {
            setSupportProgressBarIndeterminateVisibility(false);
            // A null result changes nothing else. The button stays hidden until the WaitTask chain
            // reaches its end and shows it again.
            if (response == null) {
                return;
            } else if (response.isError()) {
                String msgStr = response.getErrorMessage();
                msg.setText(msgStr);
                msg.setVisibility(TextView.VISIBLE);
                subscribeNow.setVisibility(Button.VISIBLE);
                progress.setVisibility(ProgressBar.INVISIBLE);
            } else {
                User user = response.toUser();
                // Tracking is skipped when the response carries no user, but the navigation below
                // still runs.
                if (user != null) {
                    tracker.trackPageView("/buy/paid/" + user.getPaymentProvider() + "/" + user.getOperatorId(), "Paid subscription");
                    tracker.trackSubscription(user.getPaymentProvider(), user.getOperatorId());
                    tracker.setUser(user);
                }
                // Asks the billing client to restore purchases before this screen is left.
                billing.restorePurchases();
                Intent i = new Intent(MsisdnSubActivity.this, ((LanrarixApplication) getApplication()).getHomeActivity());
                // NEW_TASK together with CLEAR_TASK starts home in a fresh task with this flow
                // removed from the back stack. CLEAR_TASK exists only on API 11 and later, hence
                // the inlined-constant lint suppression; older versions get CLEAR_TOP only.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * One half-second tick of the progress animation. Each run that still finds waiting true
     * advances the bar by one and queues the next run.
     */
    class WaitTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... input) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.e("unknown error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (waiting) {
                progress.setProgress(progress.getProgress() + 1);
                // Starting at 1, the bar reaches 99 after 98 ticks, about 49 seconds. At that
                // point the button returns, the bar hides and waiting is cleared.
                if (progress.getProgress() >= 99) {
                    subscribeNow.setVisibility(Button.VISIBLE);
                    progress.setVisibility(ProgressBar.INVISIBLE);
                    waiting = false;
                } else {
                    Executors.executeAsyncTask(new WaitTask());
                }

            }
        }
    }
}
