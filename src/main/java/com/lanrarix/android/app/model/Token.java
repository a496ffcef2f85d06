/*
 * Reads a login reply. The token and email come from its "data" object and are null when absent.
 * Errors are detected by the "error" key, and the error message is "" without an error object or
 * null without a "message" inside it.
 */
package com.lanrarix.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Token extends Model {
	public Token(JSONObject j) {
		super(j);
	}

	public String getToken() {
		String token = null;
		try {
			token = json.getJSONObject("data").getString("token");
		} catch (JSONException e) { }
		return token;
	}

	public String getEmail() {
		String email = null;
		try {
			email = json.getJSONObject("data").getString("email");
		} catch (JSONException e) { }
		return email;
	}

	public boolean isError() {
		return json.has("error");
	}

	public String getErrorMessage() {
		String msg = "";
		try {
			msg = getString(json.getJSONObject("error"), "message");
		} catch (JSONException e) {
			// no message
		}
		return msg;
	}

}
