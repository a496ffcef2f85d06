/*
 * Channel only wraps its JSON and relies on Model for its id, title and images.
 */
package com.lanrarix.android.app.model;

import org.json.JSONObject;

public class Channel extends Model {
	public Channel(JSONObject j) {
		super(j);
	}
}
