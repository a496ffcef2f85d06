/*
 * Abstract base for the login and signup screens, holding the shared setup and the Facebook and
 * Google sign-in paths; subclasses supply only the title. A Facebook session that opens while the
 * screen is resumed, or a Google OAuth token fetched after the user picks an account, goes to
 * ProviderSigninTask, which exchanges it with the server for an app token. On success the account
 * is saved and the whole task is replaced by the splash screen. Each lifecycle override forwards
 * to the Facebook UiLifecycleHelper, and request codes 1001 to 1003 are routed to the Google flow
 * instead.
 */
package com.lanrarix.android.app.activity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.Token;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.GoogleAccountUtils;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.util.Arrays;

@EActivity
public abstract class BaseLoginSignupActivity extends ActionBarActivity implements
    Validator.ValidationListener {
  private static final LanrarixLogger logger = new LanrarixLogger(BaseLoginSignupActivity.class);

  Validator validator;
  LanrarixTracker tracker;

  LanrarixClient client;

  UiLifecycleHelper uiHelper;

  @ViewById
  LoginButton btnFacebookLogin;
  @ViewById
  TextView msg;

  // Google user
  String googleAccountEmail;

  @Override
  protected void onStart()
  {
      super.onStart();
      // tracker is created in onCreate, which always runs before onStart.
      tracker.onStart();    
  }

  @Override
  protected void onStop() 
  {
      super.onStop();
      tracker.onStop();  
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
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

    // The callback field is already set here because field initializers run at construction,
    // before onCreate.
    uiHelper = new UiLifecycleHelper(this, callback);

    validator = new Validator(this);
    validator.setValidationListener(this);
  }

  abstract String getActionBarTitle();

  @AfterViews
  void setFacebookBtnPermissions() {
    // The button asks for email and public profile read permissions when used to log in.
    btnFacebookLogin.setReadPermissions(Arrays.asList("email", "public_profile"));
  }

  @AfterViews
  void setupFonts() {
    Fonts.setCustomFont(findViewById(android.R.id.content), getAssets());
  }

  private Session.StatusCallback callback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      onSessionStateChange(session, state, exception);
    }
  };

  private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    String token = session.getAccessToken();
    // Changes arriving while paused are ignored, so a session opening in the background starts no
    // sign-in; only an opened session triggers one.
    if (isResumed) {
      if (state.isOpened()) {
        setSupportProgressBarIndeterminateVisibility(true);
        Executors.executeAsyncTask(new ProviderSigninTask(), "facebook", token);
      } else if (state.isClosed()) {
      }
    }
  }

  /**
   * Set true in onResume and false in onPause; read by onSessionStateChange.
   */
  boolean isResumed = false;

  @Override
  public void onResume() {
    super.onResume();
    Activities.onResume(this);
    uiHelper.onResume();
    isResumed = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    uiHelper.onPause();
    isResumed = false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // 1001 comes from the Play Services error dialog, 1002 from the account picker and 1003 from a
    // recoverable auth error; all three share this handling and fetch a token for the returned
    // account name.
    case 1001:
    case 1002:
    case 1003: {
      if (resultCode == Activity.RESULT_OK) {
        // Receiving a result from the AccountPicker
        googleAccountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        logger.d("Google Account: " + googleAccountEmail);
        Executors.executeAsyncTask(new GoogleTokenTask(), googleAccountEmail);
      }
      break;
    }

    default: {
      // Every other code goes to the Facebook helper so it can finish its login flow.
      uiHelper.onActivityResult(requestCode, resultCode, data);
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }

    }

  }

  class GoogleTokenTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
      String account = params[0];
      GoogleAccountUtils.setAccountName(BaseLoginSignupActivity.this, account);
      String token = null;
      try {
        // The scope string asks for the profile and email scopes on the chosen account.
        token =
            GoogleAuthUtil.getToken(BaseLoginSignupActivity.this, account,
                "oauth2: https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
      } catch (UserRecoverableAuthException e) {
        // Let the user resolve the problem; the result comes back in
        // onActivityResult.
        BaseLoginSignupActivity.this.startActivityForResult(e.getIntent(), 1003);
      } catch (IOException e) {
        token = "error";
        logger.e("google auth error", e);
      } catch (GoogleAuthException e) {
        token = "error";
        logger.e("google auth error", e);
      }
      // Null after a recoverable error, "error" after an I/O or auth failure, otherwise the OAuth
      // token.
      return token;
    }

    @Override
    protected void onPostExecute(String token) {
      // The sentinel shows a toast; null means the user is resolving an auth problem, so nothing
      // happens until onActivityResult; any other value is sent to the server as a Google token.
      if (token == "error") {
        Toast.makeText(BaseLoginSignupActivity.this, "Error signing in", Toast.LENGTH_LONG).show();
      } else if (token != null) {
        setSupportProgressBarIndeterminateVisibility(true);
        // Signin with Google's token
        Executors.executeAsyncTask(new ProviderSigninTask(), "google", token);
      }
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    uiHelper.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    uiHelper.onSaveInstanceState(outState);
  }

  public Intent getUpIntent() {
    Intent i = new Intent();
    // Up always goes to the login/signup chooser, clearing the screens above it.
    i.setClass(this, LoginSignupActivity_.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return i;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      startActivity(getUpIntent());
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onValidationFailed(View failedView, Rule<?> failedRule) {
    String message = failedRule.getFailureMessage();

    if (failedView instanceof EditText) {
      failedView.requestFocus();
      ((EditText) failedView).setError(message);
    } else {
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
  }

  @Click
  void btnGoogleLogin() {
    // Without usable Play Services nothing is launched; checkPlayServices has already shown the
    // dialog or toast.
    if (checkPlayServices()) {
      // Only Google accounts are listed, and the true flag shows the picker even when the device
      // has a single account.
      Intent pickAccountIntent =
          AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true,
              null, null, null, null);
      startActivityForResult(pickAccountIntent, 1002);
    }
  }

  /**
   * Checks that a compatible Google Play Services apk is available. Returns
   * true if it is; otherwise shows an error dialog when the problem can be
   * recovered from, or a toast when it cannot.
   */
  private boolean checkPlayServices() {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    boolean playServicesAvailable;
    if (status != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
        // Recoverable; the result comes back in onActivityResult.
        GooglePlayServicesUtil.getErrorDialog(status, this, 1001).show();
      } else {
        Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
      }
      playServicesAvailable = false;
    } else {
      playServicesAvailable = true;
    }
    return playServicesAvailable;
  }

  /**
   * Sends the two strings to client.signin and handles the reply on the main thread;
   * ProviderSigninTask reuses onPostExecute and changes only the server call.
   */
  @SuppressLint("InlinedApi")
  class SigninTask extends AsyncTask<String, Void, Token> {
    @Override
    protected Token doInBackground(String... ids) {
      Token token = null;
      try {
        token = client.signin(ids[0], ids[1]);
      } catch (Throwable e) {
        logger.e("error signing in", e);
      }
      return token;
    }

    @Override
    protected void onPostExecute(Token token) {
      setSupportProgressBarIndeterminateVisibility(false);

      if (token != null) {
        // An error token shows its message in msg and keeps the user here; otherwise the email and
        // token are saved before leaving.
        if (token.isError()) {
          msg.setText(token.getErrorMessage());
          msg.setVisibility(View.VISIBLE);
        } else {
          AccountStore accountStore = new AccountStore(BaseLoginSignupActivity.this);
          accountStore.saveAccount(token.getEmail(), token.getToken());
          Intent i = new Intent(BaseLoginSignupActivity.this, SplashActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Clearing the task on API 11 and later drops the login screens from the back stack
          // before the splash screen starts.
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

  /**
   * Here the first argument is the provider name, "facebook" or "google", and the second is that
   * provider's token.
   */
  class ProviderSigninTask extends SigninTask {
    @Override
    protected Token doInBackground(String... ids) {
      Token token = null;
      try {
        token = client.providerSignin(ids[0], ids[1]);
      } catch (Throwable e) {
        logger.e("error signing in", e);
      }
      return token;
    }
  }
}
