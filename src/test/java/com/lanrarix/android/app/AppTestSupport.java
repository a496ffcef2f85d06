/*
 * Base class for the Robolectric tests. It resets the static billing user before each test and
 * offers helpers to sign up accounts, start activities, read started intents, and lay out and read
 * view trees. App tasks run on real threads while the test thread only checks results, so waitFor
 * is where their main-thread callbacks get delivered.
 */
package com.lanrarix.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrarix.android.app.billing.OperatorBillingClient;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.Token;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.stub.ApiServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the API stand-in once, and gives the tests ways to wait for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Static and only started while still null, so later test classes in the same run reuse the
     * running server and the data already on it.
     */
    protected static ApiServer server;
    /**
     * Numbers the sign-ups so each one gets a new e-mail; together with nanoTime this keeps new
     * addresses apart from earlier accounts on the shared server.
     */
    private static final AtomicInteger users = new AtomicInteger();
    protected Application app;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = ApiServer.start(8089);
        }
    }

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the billing client's profile is shared by design; each test starts signed out
        Field user = OperatorBillingClient.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(null, null);
    }

    /** Runs the main looper while background tasks finish, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling before each check lets callbacks posted from background threads run,
                // which is why a condition of () -> true serves to drain the looper once.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition, and an interrupted sleep, fail the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    protected void setLanguage(String lang) {
        // commit rather than apply writes synchronously, so the preference is in place before the
        // next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", lang).commit();
    }

    /** Signs up a new user on the stand-in and stores the account as the app does; returns the e-mail. */
    protected String signIn() {
        String email = "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
        // Makes a real signup request on the test thread, so the account exists on the server
        // before the returned token is saved.
        Token token = LanrarixClient.newInstance(app).signup("Ann", "Lee", email, "secret1");
        new AccountStore(app).saveAccount(token.getEmail(), token.getToken());
        return email;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives create, start, post-create, resume and visible, so the returned activity is
        // already showing.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        // Pops the recorded queue: each call returns the next intent, so one started activity can
        // be read only once.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits until the app has started an activity and returns its intent. */
    protected Intent waitForStarted() {
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it popped, because nextStarted
        // consumes it.
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    /** All shown texts under a view, in layout order. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Both INVISIBLE and GONE views are skipped, together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Each text, buttons included since they are TextViews, is followed by '|'; a visible
            // empty TextView adds just '|'.
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Lays out a list so that its rows exist as views. */
    public static void layout(ListView list) {
        layout(list, 4000);
    }

    /** Lays out a list in the given height, so that only the rows that fit exist as views. */
    public static void layout(ListView list, int height) {
        // EXACTLY specs fix the list at 480 by height px whatever its layout params say. layout
        // then places it at the origin, so its rows get created as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }
}
