/*
 * Wraps an API reply. Error presence is the "error" key. The message is "" when the error object
 * is missing and null when only its "message" is missing. toUser returns null when "data" is
 * absent.
 */
package com.lanrarix.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponse extends Model {

	public GenericResponse(JSONObject j) {
		super(j);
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

	public User toUser() {
		User user = null;
		try {
			user = new User(json.getJSONObject("data"));
		} catch (JSONException e) {
			// no user
		}
		return user;
	}
}
