/*
 * Login form whose layout is injected by AndroidAnnotations. addValidation wires the inherited
 * validator to the email and password fields once the views exist. The login button calls
 * validate, and only a passing check reaches onValidationSucceeded, which shows the spinner and
 * runs SigninTask with the typed email and password in the background.
 */
package com.lanrarix.android.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Executors;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.login)
public class LoginActivity extends BaseLoginSignupActivity {
    @ViewById
    EditText email;

    @ViewById
    EditText password;

    @Override
    String getActionBarTitle() {
        return getResources().getString(R.string.login);
    }

    @AfterViews
    void addValidation() {
        setSupportProgressBarIndeterminateVisibility(false);
        tracker.trackPageView("/login", "Login");
        validator = new Validator(this);
        validator.setValidationListener(this);
        validator.put(email,
                Rules.regex(getResources().getString(R.string.email_invalid), "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", true));
        validator.put(email, Rules.required(getResources().getString(R.string.email_blank), true));
        validator.put(password, Rules.required(getResources().getString(R.string.password_blank), true));
        email.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Click(R.id.login)
    void btnLogin() {
        validator.validate();
    }

    @Click(R.id.forgot_password)
    void forgotPassword() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Forgotten passwords are handled in the browser, not in the app.
        i.setData(Uri.parse("http://www.streamview.example/ar/users/password/new"));
        startActivity(i);
    }

    @Override
    public void onValidationSucceeded() {
        setSupportProgressBarIndeterminateVisibility(true);
        Executors.executeAsyncTask(new SigninTask(), email.getText().toString(), password.getText().toString());
    }
}
