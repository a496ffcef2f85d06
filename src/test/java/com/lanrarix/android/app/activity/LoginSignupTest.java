/*
 * Drives the e-mail login and signup forms end to end against the shared server: fields are filled
 * and the button is clicked. Client-side rules are read from EditText errors, server errors from
 * the msg view, and success from the stored account plus a started SplashActivity. Every test runs
 * in English, so the asserted English texts apply.
 */
package com.lanrarix.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.security.Account;
import com.lanrarix.android.app.security.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginSignupTest extends AppTestSupport {

    @Before
    public void english() {
        setLanguage("en");
    }

    /**
     * Sets the text directly, without key events or focus changes.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Null when the field shows no error. The tests pass it through String.valueOf, so a missing
     * error fails the comparison as the text "null".
     */
    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** Waits for the server's error text in msg. */
    private static String serverError(Activity a) {
        TextView msg = a.findViewById(R.id.msg);
        // The server's answer arrives through a background task, so the wait also pumps the main
        // looper that shows it.
        waitFor(() -> msg.getVisibility() == View.VISIBLE && msg.getText().length() > 0);
        return msg.getText().toString();
    }

    private void assertSignedInAs(String email) {
        // Success shows as the start of SplashActivity; waitForStarted pumps the looper until the
        // background request has finished and navigated.
        Intent splash = waitForStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Account account = new AccountStore(app).getAccount();
        assertEquals(email, account.getEmail());
        // Only a non-empty token is required, since its value comes from the server.
        assertTrue(account.getToken().length() > 0);
    }

    @Test
    public void emailLoginStoresAccountThenOpensSplash() {
        // signIn creates the server account and stores it. Clearing it first means an account
        // stored afterwards can only come from this login.
        String email = signIn();
        new AccountStore(app).clearAccount();
        LoginActivity_ login = start(LoginActivity_.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        assertSignedInAs(email);
    }

    @Test
    public void loginRulesAndServerError() {
        LoginActivity_ login = start(LoginActivity_.class);
        View button = login.findViewById(R.id.login);
        // LoginActivity puts the pattern rule first, so a blank e-mail also reads email_invalid
        type(login, R.id.email, "not-an-email");
        button.performClick();
        assertEquals(login.getString(R.string.email_invalid), String.valueOf(error(login, R.id.email)));

        type(login, R.id.email, "a@example.com");
        button.performClick();
        assertEquals(login.getString(R.string.password_blank), String.valueOf(error(login, R.id.password)));

        // A real account with a wrong password reaches the server. signIn's stored account is
        // cleared first, so the final null check proves the failed login stored nothing.
        type(login, R.id.email, signIn());
        new AccountStore(app).clearAccount();
        type(login, R.id.password, "wrong-pass");
        button.performClick();
        assertEquals("Invalid e-mail or password", serverError(login));
        assertNull(new AccountStore(app).getAccount());
    }

    @Test
    public void signupStoresAccountThenOpensSplash() {
        SignupActivity_ signup = start(SignupActivity_.class);
        String email = "new-" + System.nanoTime() + "@example.com";
        type(signup, R.id.firstName, "Sam");
        type(signup, R.id.lastName, "Hill");
        type(signup, R.id.email, email);
        type(signup, R.id.password, "secret1");
        signup.findViewById(R.id.btnCreateAccount).performClick();
        assertSignedInAs(email);
    }

    @Test
    public void signupRulesAndTakenEmail() {
        SignupActivity_ signup = start(SignupActivity_.class);
        View button = signup.findViewById(R.id.btnCreateAccount);
        // With every field blank, the first-name rule is reported first; once the names are
        // filled, the blank e-mail is reported.
        button.performClick();
        assertEquals(signup.getString(R.string.first_name_blank), String.valueOf(error(signup, R.id.firstName)));

        type(signup, R.id.firstName, "Sam");
        type(signup, R.id.lastName, "Hill");
        button.performClick();
        assertEquals(signup.getString(R.string.email_blank), String.valueOf(error(signup, R.id.email)));

        type(signup, R.id.email, "x" + System.nanoTime() + "@example.com");
        type(signup, R.id.password, "abc12");
        button.performClick();
        // "abc12" has 5 characters and is rejected as too short, while the 6-character "abc123"
        // below passes the client rules and reaches the server.
        assertEquals(signup.getString(R.string.password_tooshort), String.valueOf(error(signup, R.id.password)));

        // signIn returns an e-mail that is already registered, so the server refuses this signup
        // and nothing is stored.
        type(signup, R.id.email, signIn());
        new AccountStore(app).clearAccount();
        type(signup, R.id.password, "abc123");
        button.performClick();
        assertEquals("This e-mail is already taken", serverError(signup));
        assertNull(new AccountStore(app).getAccount());
    }

    @Test
    public void providerButtonsStartTheSdksSignIn() {
        LoginActivity_ login = start(LoginActivity_.class);
        // The first provider button starts the SDK's login activity. The second shows a dialog
        // naming Play services and starts nothing, since nextStarted stays null.
        login.findViewById(R.id.btnFacebookLogin).performClick();
        assertEquals("com.facebook.LoginActivity", nextStarted().getComponent().getClassName());

        login.findViewById(R.id.btnGoogleLogin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Google Play services"));
        assertNull(nextStarted());
    }
}
