/*
 * Records once whether the Cast button's first-use hint has been shown. The flag starts false, and
 * setFtuShown only ever sets it to true.
 */
package com.lanrarix.android.app.chromecast;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether the first-use hint for the Cast button has been shown, kept in the default preferences.
 */
public class CastPreference {
    private static final String FTU_SHOWN = "cast_ftu_shown";

    public static boolean isFtuShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FTU_SHOWN, false);
    }

    public static void setFtuShown(Context context) {
        // commit writes synchronously, so a read right after sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FTU_SHOWN, true).commit();
    }
}
