package com.lanrarix.android.app.model;

import com.lanrarix.android.app.exception.LanrarixException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promo with its image and show; each getter throws LanrarixException when its key is missing and
 * builds a new wrapper every call.
 */
public class Promo extends Model {

	public Promo(JSONObject o) {
		super(o);
	}

	public Image getImage() {
		try {
			return new Image(json.getJSONObject("image"));
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	public TvShow getTvShow() {
		try {
			return new TvShow(json.getJSONObject("tv_show"));
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}
}
