/*
 * Runs NotificationService under Robolectric and reads what it posts through the
 * NotificationManager shadow. Setup marks the device as online on Wi-Fi. run() starts one pass of
 * the service, waits until it stops itself, and returns everything posted so far. The tests check
 * the alarm the app schedules on start, the title and target of the notification, that the same
 * newest show is not announced twice, and where a signed-out user is sent.
 */
package com.lanrarix.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.HomeActivity;
import com.lanrarix.android.app.activity.LoginSignupActivity_;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NotificationServiceTest extends AppTestSupport {
    private NotificationManager notifications;

    @Before
    public void online() {
        setLanguage("en");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network to anything that asks the ConnectivityManager during
        // the test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the service once and waits until it has stopped itself. */
    private List<Notification> run() {
        // The work finishes after startCommand returns, so the pass is only over once the service
        // has stopped itself.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Returns all notifications posted in this test, not only those from this pass, so callers
        // cancel earlier ones first.
        return shadowOf(notifications).getAllNotifications();
    }

    private static String target(Notification n) {
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        // The pending intent holds a stack of intents, and the last one is the screen shown on
        // top.
        return stack[stack.length - 1].getComponent().getClassName();
    }

    @Test
    public void appStartSchedulesCheckThatNotifiesNewestRecentShowOnce() {
        // No call here schedules it, so the alarm must have been set while the application
        // started.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(NotificationService.class.getName(), scheduled.getComponent().getClassName());

        signIn();
        List<Notification> posted = run();
        assertEquals(1, posted.size());
        // Built from the same plural resource with quantity 1, so the check follows whatever that
        // string says.
        String title = app.getResources().getQuantityString(R.plurals.item_notification, 1, "Journey to the Sea");
        assertEquals(title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HomeActivity.class.getName(), target(posted.get(0)));

        // Cleared so that the second pass's count holds only what that pass posted.
        notifications.cancelAll();
        assertEquals(0, run().size()); // same newest show
    }

    @Test
    public void signedOutNotificationOpensChooser() {
        assertEquals(LoginSignupActivity_.class.getName(), target(run().get(0)));
    }
}
