/*
 * One thumbnail entry; a missing width or height reads as 0 and a missing url as null.
 */
package com.lanrarix.android.app.model;

import org.json.JSONObject;

public class Image extends Model {
	Image(JSONObject o) {
		super(o);
	}

	public int getHeight() {
		return getInt("height");
	}

	public int getWidth() {
		return getInt("width");
	}

	public String getUrl() {
		return getString("url");
	}
}
