/*
 * Saves, reads and clears the signed-in account as two entries in the default shared preferences.
 */
package com.lanrarix.android.app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the signed-in account in the default shared preferences.
 */
public class AccountStore {
    private static final String EMAIL = "account_email";
    private static final String TOKEN = "account_token";

    private final SharedPreferences prefs;

    public AccountStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null when no account is stored.
     */
    public Account getAccount() {
        // The token alone decides whether an account exists; the e-mail may still be null.
        String token = prefs.getString(TOKEN, null);
        return token == null ? null : new Account(prefs.getString(EMAIL, null), token);
    }

    public void saveAccount(String email, String token) {
        // commit writes synchronously, so a getAccount call right after returns the new values.
        prefs.edit().putString(EMAIL, email).putString(TOKEN, token).commit();
    }

    public void clearAccount() {
        prefs.edit().remove(EMAIL).remove(TOKEN).commit();
    }
}
