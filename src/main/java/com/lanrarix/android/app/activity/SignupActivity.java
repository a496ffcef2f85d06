/*
 * Collects a first name, last name, email and password, checks them with a Saripaar validator and,
 * when they pass, asks the server to create an account. AndroidAnnotations binds the annotated
 * views and runs addValidation once they exist. A button click triggers validation, and its
 * success callback starts a SignupTask. The returned token either carries an error message, shown
 * in msg with the form scrolled up, or an email and token. In the second case these are stored
 * through AccountStore and the app restarts at SplashActivity on a cleared back stack.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Token;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.signup)
public class SignupActivity extends BaseLoginSignupActivity {
    private static final LanrarixLogger logger = new LanrarixLogger(SignupActivity.class);

    @ViewById(R.id.firstName)
    EditText firstName;

    @ViewById(R.id.lastName)
    EditText lastName;

    @ViewById(R.id.email)
    EditText email;

    @ViewById(R.id.password)
    EditText password;


    @ViewById(R.id.main)
    ScrollView mainScrollView;

    @Override
    String getActionBarTitle() {
        return getResources().getString(R.string.signup);

    }

    /**
     * Runs after the views are injected, so the fields given to the rules are already bound here.
     */
    @AfterViews
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("NewApi")
    void addValidation() {
        tracker.trackPageView("/signup", "Signup");
        setSupportProgressBarIndeterminateVisibility(false);
        validator = new Validator(this);
        validator.setValidationListener(this);
        // The boolean on each required rule selects whether input is trimmed first. Names and
        // email are trimmed, while the password is checked as typed and must be at least 6
        // characters long.
        validator.put(firstName, Rules.required(getResources().getString(R.string.first_name_blank), true));
        validator.put(lastName, Rules.required(getResources().getString(R.string.last_name_blank), true));
        validator.put(email, Rules.required(getResources().getString(R.string.email_blank), true));
        validator.put(password, Rules.required(getResources().getString(R.string.password_blank), false));
        validator.put(password, Rules.minLength(getResources().getString(R.string.password_tooshort), 6, false));
        // Focus goes to the first field, while the always-hidden mode keeps the soft keyboard
        // closed when the screen opens.
        firstName.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Click(R.id.btnCreateAccount)
    void btnCreateAccount() {
        // The outcome comes back through the listener set in addValidation, and
        // onValidationSucceeded starts the signup.
        validator.validate();
    }

    public void onValidationSucceeded() {
        setSupportProgressBarIndeterminateVisibility(true);
        Executors.executeAsyncTask(new SignupTask());
    }

    class SignupTask extends AsyncTask<String, Void, Token> {

        @Override
        protected Token doInBackground(String... id) {
            Token user;
            // Any failure, including network or parsing errors, becomes null. onPostExecute then
            // only hides the spinner and leaves the form as it was.
            try {
                user = client.signup(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString());
            } catch (Throwable e) {
                logger.e("error signing in", e);
                user = null;
            }
            return user;
        }

        @SuppressLint("InlinedApi")
        protected void onPostExecute(Token user) {
            setSupportProgressBarIndeterminateVisibility(false);
            if (user != null) {
                if (user.isError()) {
                    msg.setText(user.getErrorMessage());
                    msg.setVisibility(View.VISIBLE);
                    // focus to error
                    mainScrollView.fullScroll(ScrollView.FOCUS_UP);
                    // After fullScroll moves toward the top, scrollTo(0, 0) pins the exact top
                    // position.
                    mainScrollView.scrollTo(0, 0);
                } else {
                    // save account
                    AccountStore accountStore = new AccountStore(SignupActivity.this);
                    accountStore.saveAccount(user.getEmail(), user.getToken());
                    // CLEAR_TOP with NEW_TASK, plus CLEAR_TASK where the platform has it, starts
                    // the splash screen on an emptied stack, so Back cannot return to the signup
                    // form.
                    Intent i = new Intent(SignupActivity.this, SplashActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, hence the version
                    // check and the InlinedApi suppression.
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
