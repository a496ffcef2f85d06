package com.lanrarix.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lanrarix.android.app.AppTestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartFlowTest extends AppTestSupport {

    @Test
    public void firstRunStoresChosenLanguageThenOpensChooser() {
        start(LanguageActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        assertEquals(LoginSignupActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deepLinkToEpisodeOpensItsShowWhenSignedIn() {
        setLanguage("en");
        signIn();
        start(LanguageActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tvshows.example/en/episodes/102-3")));
        Intent show = nextStarted();
        assertEquals(TvShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("102", show.getStringExtra("com.lanrarix.android.app.MODEL_ID"));
    }
}
