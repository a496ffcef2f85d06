/*
 * Base for the JSON-backed models: it holds a JSONObject and offers two kinds of accessors.
 * Lenient getters fall back to null, 0 or false when a key is missing. Strict getters for
 * localized text and thumbnails throw LanrarixException instead. The three image-URL pickers all
 * build on getThumbnails, so each of them throws when "thumbnails" is missing. Subclasses read the
 * json field directly or go through these helpers.
 */
package com.lanrarix.android.app.model;

import android.util.Log;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.exception.LanrarixException;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Model {

	JSONObject json;

	/**
	 * The given object is kept as is, so changes made to it elsewhere show through every getter.
	 */
	Model(JSONObject json) {
		this.json = json;
	}

	Model(String s) {
		try {
			this.json = new JSONObject(s);
		} catch (JSONException e) {
			// Logs both the error and the raw text before throwing LanrarixException.
			Log.e("Model", "Error parsing data " + e.toString(), e);
			Log.e("Model", "Error parsing data:\n" + s, e);
			throw new LanrarixException(e);
		}
	}

	protected static String getString(JSONObject json, String name) { 
		String val = null;
		try {
			val = json.getString(name);
		} catch (JSONException e) { }
		return val;
	}

	protected int getInt(String name) { 
		return getInt(json, name);
	}

	protected boolean getBoolean(String name) { 
		return getBoolean(json, name);
	}

	protected Date getDate(String name) { 
		return getDate(json, name);
	}

	protected static int getInt(JSONObject json, String name) { 
		int val = 0;
		try {
			val = json.getInt(name);
		} catch (JSONException e) { }
		return val;
	}

	protected static boolean getBoolean(JSONObject json, String name) { 
		boolean val = false;
		try {
			val = json.getBoolean(name);
		} catch (JSONException e) { }
		return val;
	}

	/**
	 * The text must match ISO date-time without milliseconds, such as yyyy-MM-dd'T'HH:mm:ss with a
	 * zone offset. A missing key is logged and gives null, but a malformed string makes Joda throw
	 * IllegalArgumentException, which is not caught here.
	 */
	protected static Date getDate(JSONObject json, String name) { 
		Date date = null;
		try {
			DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
			String datestr = json.getString(name);
			DateTime dt = fmt.parseDateTime(datestr);
			date = dt.toDate();
		} catch (JSONException e) {
			Log.e("Model", "Error parsing date " + e.toString(), e);
		}
		return date;
	}

	protected String getString(String name) { 
		return Model.getString(json, name);
	}

	protected String getLocalized(String name, Language lang) {
		try {
			JSONObject j = json.getJSONObject(name);
			// A missing language key gives "", but a missing object throws LanrarixException.
			String text = getString(j, lang == Language.EN ? "en" : "ar");
			if (text == null) text = "";
			return text;
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	public String getId() {
		return getString("id");
	}

	public String getTitle(Language lang) {
		return getLocalized("title", lang);
	}

	public String getDescription(Language lang) {
		return getLocalized("description", lang);
	}

	/**
	 * The narrowest image at least 100 wide is chosen: widths 80, 150, 120 give the 120 one, and
	 * ties keep the first. If no image is wide enough the result is null.
	 */
	public String getThumbnailUrl() {
		List<Image> images = getThumbnails();
		Image ret = null;
		for (Image i : images) {
			// try to find the smallest image over 100 pixels
			if (i.getWidth() >= 100) {
				if (ret == null) {
					ret = i;
				} else if (ret.getWidth() > i.getWidth()) {
					ret = i;
				}
			}
		}
		return ret == null ? null : ret.getUrl();
	}

	/**
	 * The widest image at most 300 wide is chosen: widths 80, 150, 400 give the 150 one. If none
	 * qualifies the result is null.
	 */
	public String getMediumImageUrl() {
		List<Image> images = getThumbnails();
		Image ret = null;
		for (Image i : images) {
			// find the medium sized
			if (i.getWidth() <= 300) {
				if (ret == null) {
					ret = i;
				} else if (ret.getWidth() < i.getWidth()) {
					ret = i;
				}
			}
		}
		return ret == null ? null : ret.getUrl();
	}

	/**
	 * The widest image overall is chosen, with ties keeping the first; an empty array gives null.
	 */
	public String getLargestImageUrl() {
		List<Image> images = getThumbnails();
		Image ret = null;
		for (Image i : images) {
			// find the largest
			if (ret == null) {
				ret = i;
			} else if (ret.getWidth() < i.getWidth()) {
				ret = i;
			}
		}
		return ret == null ? null : ret.getUrl();
	}

	/**
	 * Builds new Image wrappers on every call. A missing array or an element that is not an object
	 * throws LanrarixException.
	 */
	public List<Image> getThumbnails() {
		try {
			List<Image> ret = Lists.newArrayList();
			JSONArray i = json.getJSONArray("thumbnails");
			for (int c=0; c < i.length(); c++) {
				ret.add(new Image(i.getJSONObject(c)));
			}
			return ret;
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	public String getJson() {
		return json.toString();
	}
}
