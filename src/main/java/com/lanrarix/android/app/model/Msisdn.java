package com.lanrarix.android.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response carrying a phone number under "data".
 */
public class Msisdn extends Model {
	
	public Msisdn(JSONObject j) {
		super(j);
	}

	public String getMsisdn() {
		// Null when "data" or "msisdn" is missing.
		String msisdn = null;
		try {
			msisdn = json.getJSONObject("data").getString("msisdn");
		} catch (JSONException e) { }
		return msisdn;
	}
	
	public boolean isError() {
		boolean isError = json.has("error");
		if (isError) {
			isError = true;
			try {
				// When "error" is present, a "data" object replaces the result with the opposite of
				// its "success" flag; a missing or non-boolean flag keeps true.
				if (json.has("data")) {
					isError = !json.getJSONObject("data").getBoolean("success");					
				}
			} catch (JSONException e) { }
		}
		return isError;
	}
}
