/*
 * Exercises start-up through LanguageActivity: the first-run language dialog, starts with a stored
 * language, and deep links to shows or episodes. Each test checks which activity the run opens
 * next. A link opens a show page only for a signed-in user; otherwise, or when the link names no
 * show, the login/signup chooser opens. The chooser itself sends a signed-in user straight to the
 * splash screen and finishes.
 */
package com.lanrarix.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartFlowTest extends AppTestSupport {

    @Test
    public void firstRunStoresChosenLanguageThenOpensChooser() {
        start(LanguageActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first-run dialog's negative button picks English, which is then stored under the
        // language pref.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        assertEquals(LoginSignupActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deepLinkToEpisodeOpensItsShowWhenSignedIn() {
        setLanguage("en");
        signIn();
        // The show id is the part of the episode id before the dash, so 102-3 opens show 102.
        start(LanguageActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tvshows.example/en/episodes/102-3")));
        Intent show = nextStarted();
        assertEquals(TvShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("102", show.getStringExtra("com.lanrarix.android.app.MODEL_ID"));

        // an episode id without a "-" names no show: the app starts as usual
        start(LanguageActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tvshows.example/en/episodes/102")));
        assertEquals(LoginSignupActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storedLanguageGoesToChooserAndLinksNeedAnAccount() {
        setLanguage("ar");
        start(LanguageActivity.class);
        // When a language is already stored, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LoginSignupActivity_.class.getName(), nextStarted().getComponent().getClassName());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tvshows.example/ar/tv_shows/104"));
        start(LanguageActivity.class, link);
        // While signed out, the same link goes to the chooser instead of the show.
        assertEquals(LoginSignupActivity_.class.getName(), nextStarted().getComponent().getClassName());

        signIn();
        start(LanguageActivity.class, link);
        Intent show = nextStarted();
        assertEquals(TvShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("104", show.getStringExtra("com.lanrarix.android.app.MODEL_ID"));
    }

    @Test
    public void chooserOpensLoginOrSignupAndSkipsToSplashWhenSignedIn() {
        setLanguage("en");
        LoginSignupActivity_ chooser = start(LoginSignupActivity_.class);
        chooser.findViewById(R.id.login).performClick();
        assertEquals(LoginActivity_.class.getName(), nextStarted().getComponent().getClassName());
        chooser.findViewById(R.id.signup).performClick();
        assertEquals(SignupActivity_.class.getName(), nextStarted().getComponent().getClassName());

        signIn();
        chooser = start(LoginSignupActivity_.class);
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Besides opening the splash screen, the chooser finishes itself, so it does not stay on
        // the back stack.
        assertTrue(chooser.isFinishing());
    }
}
