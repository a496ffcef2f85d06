/*
 * Walks the operator subscription flow from a channel's subscribe row. It picks an operator in the
 * dialog and then follows the phone, activation-code, SMS and settings screens the app opens,
 * checking each through the intent it starts. pickOperator sets whether the device has telephony
 * before tapping, and that decides between the SMS screen and the phone-number path for the same
 * operator. The stub server supplies the activation code and can mark an account paid, so restore
 * and settings are checked for a subscriber too.
 */
package com.lanrarix.android.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.ActivationActivity_;
import com.lanrarix.android.app.activity.ChannelActivity;
import com.lanrarix.android.app.activity.HomeActivity;
import com.lanrarix.android.app.activity.MsisdnSubActivity_;
import com.lanrarix.android.app.activity.PhoneActivity_;
import com.lanrarix.android.app.activity.PrefsActivity;
import com.lanrarix.android.app.activity.SmsActivity_;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.widget.item.SubscribeItem;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SubscribeFlowTest extends AppTestSupport {

    private ChannelActivity channel() {
        setLanguage("en");
        ChannelActivity channel = start(ChannelActivity.class,
                new Intent(app, ChannelActivity.class).putExtra("com.lanrarix.android.app.MODEL_ID", "drama"));
        ListView list = channel.findViewById(android.R.id.list);
        // The drama channel's first row must be the subscribe row before its button can be tapped.
        waitFor(() -> list.getAdapter().getItem(0) instanceof SubscribeItem);
        return channel;
    }

    private void tapSubscribe(ChannelActivity channel) {
        ListView list = channel.findViewById(android.R.id.list);
        layout(list);
        // The buy button sits inside the first child view, which exists only after the layout
        // above.
        list.getChildAt(0).findViewById(R.id.buy_button).performClick();
    }

    /** Taps the subscribe row's button, picks the operator by its shown name and returns the screen the app opens. */
    private Intent pickOperator(ChannelActivity channel, String name, String operatorId, boolean canSendSms) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, canSendSms);
        tapSubscribe(channel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The operator is chosen by the position of its shown name among the dialog's items, so
        // the name must match an item exactly or the index is -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(name));
        Intent next = waitForStarted();
        assertEquals(operatorId, next.getStringExtra("com.lanrarix.android.app.OPERATOR_ID"));
        return next;
    }

    private static void enter(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(screen instanceof PhoneActivity_ ? R.id.phone : R.id.activationCode)).setText(text);
        screen.findViewById(R.id.btnContinue).performClick();
    }

    @Test
    public void subscribeRowToPhoneNumberToActivationCodeToHome() {
        signIn();
        Intent phone = pickOperator(channel(), "STC (Saudi Arabia)", "sa_stc", false);
        assertEquals(PhoneActivity_.class.getName(), phone.getComponent().getClassName());
        // The chosen operator also sets the dialing prefix passed to the phone screen.
        assertEquals("966", phone.getStringExtra("com.lanrarix.android.app.PREFIX_ID"));

        enter(start(PhoneActivity_.class, phone), "500000001");
        Intent code = waitForStarted();
        assertEquals(ActivationActivity_.class.getName(), code.getComponent().getClassName());

        ActivationActivity_ activation = start(ActivationActivity_.class, code);
        TextView msg = activation.findViewById(R.id.msg);
        enter(activation, "123");
        // A wrong code keeps the user on the screen with a visible error message. The right code
        // is the last one the stub server issued.
        waitFor(() -> msg.getVisibility() == View.VISIBLE && msg.getText().toString().equals("Invalid activation code"));
        enter(activation, server.lastActivationCode());
        assertEquals(HomeActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(activation.isFinishing());
    }

    @Test
    public void paidUserReadsSubscribedAfterRestoreWhichRestartsListsAndShowsEndAndCancelInSettings() {
        String email = signIn();
        ChannelActivity channel = channel();
        PrefsActivity unpaid = start(PrefsActivity.class);
        // Before payment, settings show neither the end date nor the cancel entry.
        assertNull(unpaid.findPreference("subscription_end"));
        assertNull(unpaid.findPreference("cancel_subscription"));

        // The paid period ends 30 days from now.
        server.markPaid(email, new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        Preference sync = unpaid.findPreference("sync_subscriptions");
        // Calls the sync preference's click listener as a tap would. The restore finishes the open
        // channel screen and starts a new one.
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);
        waitFor(channel::isFinishing);
        assertEquals(ChannelActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(BillingClientFactory.newBillingClient(channel).isSubscribed());
        PrefsActivity paid = start(PrefsActivity.class);
        assertNotNull(paid.findPreference("subscription_end"));
        Preference cancel = paid.findPreference("cancel_subscription"); // an auto-renewing operator subscriber
        cancel.getOnPreferenceClickListener().onPreferenceClick(cancel);
        Intent unsubscribe = nextStarted();
        // Cancelling opens a web page with ACTION_VIEW rather than a screen of the app.
        assertEquals(Intent.ACTION_VIEW, unsubscribe.getAction());
        assertEquals("http://www.app-vendor.example/plus/en/unsubscribe", unsubscribe.getDataString());
    }

    @Test
    public void operatorFlowChoiceAndSignedOut() {
        signIn();
        ChannelActivity channel = channel();
        Intent sms = pickOperator(channel, "Zain (Kuwait)", "kw_zain", true);
        assertEquals(SmsActivity_.class.getName(), sms.getComponent().getClassName());
        // sending allowed but reading the answer refused: the manual way, not another request
        SmsActivity_ auto = start(SmsActivity_.class, sms);
        auto.findViewById(R.id.sendsms).performClick();
        Intent ask = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The result pairs the names the app asked for with granted, then denied, in the order
        // they were requested.
        shadowOf(auto).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // No second permission request follows; the manual send section is shown instead.
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, auto.findViewById(R.id.manualSend).getVisibility());
        // After an activation is sent for this number and operator, the next pick of the same
        // operator without telephony opens MsisdnSubActivity_.
        LanrarixClient.newInstance(app).sendActivation("96550000004", "kw_zain");
        assertEquals(MsisdnSubActivity_.class.getName(),
                pickOperator(channel, "Zain (Kuwait)", "kw_zain", false).getComponent().getClassName());

        // a device that can't send the SMS gets the manual way, then the code screen
        SmsActivity_ manual = start(SmsActivity_.class, sms);
        assertEquals(View.VISIBLE, manual.findViewById(R.id.manualSend).getVisibility());
        // The automatic send section stays hidden, because the last pick set the device to have no
        // telephony.
        assertEquals(View.GONE, manual.findViewById(R.id.autoSend).getVisibility());
        manual.findViewById(R.id.afterSms).performClick();
        assertEquals(ActivationActivity_.class.getName(), nextStarted().getComponent().getClassName());

        // With no stored account, tapping subscribe ends in the purchasing_unavailable toast.
        new AccountStore(app).clearAccount();
        tapSubscribe(channel);
        assertEquals(app.getString(R.string.purchasing_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
