/*
 * An immutable pair of the signed-in user's e-mail and API token, as AccountStore reads them back.
 */
package com.lanrarix.android.app.security;

/**
 * The signed-in user's e-mail and API token.
 */
public class Account {
    private final String email;
    private final String token;

    public Account(String email, String token) {
        this.email = email;
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
