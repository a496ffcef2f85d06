/*
 * Wraps one episode's JSON together with its parent TvShow. It builds titles, duration text and
 * stream URLs from that JSON and turns them into Cast MediaInfo objects. The stream getters throw
 * LanrarixException when their "streams" entries are missing. getMp4Preview picks an HLS URL form
 * by the device API level, and both public MediaInfo methods feed a URL and MIME type into one
 * private builder. That builder adds the long title, the show's description and the thumbnails.
 */
package com.lanrarix.android.app.model;

import android.net.Uri;
import android.os.Build;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.lanrarix.android.app.exception.LanrarixException;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.util.TimeStrings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Episode extends Model {

	private static LanrarixLogger logger = new LanrarixLogger(Episode.class);

	TvShow tvshow;

	public Episode(TvShow tvshow, JSONObject j) {
		super(j);
		this.tvshow = tvshow;
	}

	/**
	 * When the show's count is exactly 1 only the show title is used; any other count, including 0
	 * from a missing key, gives "ShowTitle - EpisodeTitle".
	 */
	public String getLongTitle(Language lang) {
		String title = tvshow.getTitle(lang);
		StringBuilder sb = new StringBuilder();
		sb.append(title);
		if (tvshow.getCount() != 1) {
			sb.append(" - ");
			sb.append(getTitle(lang));
		}
		return sb.toString();
	}

	public int getDuration() {
		return getInt("duration");
	}

	public String getDurationString() {
		// The duration is treated as milliseconds, so 125000 becomes 125 seconds before
		// formatting; a missing value gives 0.
		int totalSecs = getDuration() / 1000;
		return TimeStrings.durationToTimeString(totalSecs);
	}

	public boolean isFree() {
		return getBoolean("is_free");
	}

	// MP4 urls
	public String getMp4Preview() {
		String ret = "";
		// The result is discarded, but the call still throws LanrarixException when
		// streams.mobile_mp4_hq is absent.
		getMp4Hq();
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// hls support
			ret = getHls();
		} else if (currentapiVersion == android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ||
				currentapiVersion == android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

			// honeycomb, 3.1 and 3.2. prefer http URLs to https.
			ret = getHls().replace("https://", "http://");
			
		} else if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {

			// use a real hls player. essentially replace http:// with httplive://
			ret = getHls().replace("http://", "httplive://").replace("https://", "httplive://");
			
		} else {
			// 2.x versions just get the default
			ret = getHls();
		}
		
		logger.d("video url: " + ret);
		return ret;
	}

	public String getMp4Download() {
		return getMp4Hq();
	}

	public String getMp4Hq() {
		try {
			return json.getJSONObject("streams").getJSONObject("mobile_mp4_hq").getString("url");
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	public String getHls() {
		try {
			return json.getJSONObject("streams").getJSONObject("hls").getString("url");
		} catch (JSONException e) {
			throw new LanrarixException(e);
		}
	}

	/**
	 * Below API 14 this is always true whatever the JSON says; otherwise a missing "stream_only"
	 * flag reads as false.
	 */
	public boolean getStreamOnly() {
		// see above - Android 4.0 supports hls
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) return true;
		return getBoolean("stream_only");
	}

	public MediaInfo toTvMediaInfo(Language lang) {
		// The TV form passes the raw HLS URL with the HLS MIME type, while the mobile form passes
		// getMp4Preview's API-dependent URL labelled video/mp4.
		return toTvMediaInfo(getHls(), "application/vnd.apple.mpegurl", lang);
	}

	public MediaInfo toMobileMediaInfo(Language lang) {
		return toTvMediaInfo(getMp4Preview(), "video/mp4", lang);
	}

	private MediaInfo toTvMediaInfo(String url, String mime, Language lang) {
		MediaMetadata videoMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		videoMetadata.putString(MediaMetadata.KEY_TITLE, getLongTitle(lang));
		videoMetadata.putString(MediaMetadata.KEY_SUBTITLE, tvshow.getDescription(lang));
		videoMetadata.putString(MediaMetadata.KEY_STUDIO, "");

		// Throws LanrarixException when "thumbnails" is missing.
		List<Image> images = getThumbnails();
		for (Image i : images) {
			videoMetadata.addImage(new WebImage(Uri.parse(i.getUrl()), i.getWidth(), i.getHeight()));
		}

		// Both public forms end here as a buffered stream whose metadata uses an empty studio.
		MediaInfo mediaInfo = new MediaInfo.Builder(url)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(mime)
				.setMetadata(videoMetadata)
				.build();
		
		logger.d(mediaInfo.toString());
		
		return mediaInfo;
	}
}
