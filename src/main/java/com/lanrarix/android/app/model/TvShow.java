/*
 * Wraps a show's JSON. Episode and channel lists are rebuilt from it on every call, and each
 * episode points back to this show. Both lists throw LanrarixException when their array is
 * missing. getJson serializes the show without its "episodes" entry.
 */
package com.lanrarix.android.app.model;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.exception.LanrarixException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvShow extends Model {

	public TvShow(JSONObject o) {
		super(o);
	}

	public TvShow(String s) {
		super(s);
	}

	public String getDisplayTitle(Language lang) {
		return getTitle(lang);
	}

	/**
	 * Each episode keeps a reference to this show. A missing "episodes" array throws
	 * LanrarixException.
	 */
	public List<Episode> getEpisodes() {
		try {
			List<Episode> ret = Lists.newArrayList();
			JSONArray i = json.getJSONArray("episodes");
			for (int c=0; c < i.length(); c++) {
				ret.add(new Episode(this, i.getJSONObject(c)));
			}
			return ret;
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	/**
	 * Channel titles are joined by single spaces, so titles A and B give "A B"; no channels gives
	 * "".
	 */
	public String getChannelsString(Language lang) {
		StringBuilder sb = new StringBuilder();
		List<Channel> channels = getChannels();
		for (Channel c : channels) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(c.getTitle(lang));
		}
		return sb.toString();
	}

	public List<Channel> getChannels() {
		try {
			List<Channel> ret = Lists.newArrayList();
			JSONArray i = json.getJSONArray("channels");
			for (int c=0; c < i.length(); c++) {
				ret.add(new Channel(i.getJSONObject(c)));
			}
			return ret;
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	public String getGa() {
		return getString("ga");
	}

	public String getNetwork() {
		return getString("network");
	}

	public int getCount() {
		return getInt("count");
	}

	public String getJson() {

		try {
			// The copy is shallow and made from this object's own keys, so removing "episodes"
			// leaves this show's json untouched while nested values stay shared.
			List<String> names = Lists.newArrayList(json.keys());
			JSONObject j = new JSONObject(json, names.toArray(new String[0]));
			j.remove("episodes");
			return j.toString();
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}
}
