/*
 * Holds how far one episode of a show was watched: the percentage, a start index and a timestamp.
 * Equality and hashing use only episodeId, so two views of the same episode with different
 * progress compare equal and a set keeps just one per episode. A null episodeId makes hashCode and
 * equals throw. toString leaves out when.
 */
package com.lanrarix.android.app.model;

public class EpisodeView {

	public final String episodeId;
	public final String tvshowId;
	public final int percentageViewed;
	public final int startIndex;
	public final long when;

	public EpisodeView(String episodeId, String tvshowId, int percentageViewed, int startIndex, long when) {
		this.episodeId = episodeId;
		this.tvshowId = tvshowId;
		this.percentageViewed = percentageViewed;
		this.startIndex = startIndex;
		this.when = when;
	}

	@Override
	public boolean equals(Object o) {
		boolean b = false;
		if (o instanceof EpisodeView) {
			EpisodeView p = (EpisodeView)o;
			b = p.episodeId.equals(episodeId);
		}
		return b;
	}

	@Override
	public int hashCode() {
		return episodeId.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EpisodeView: episodeId:").append(episodeId);
		sb.append(" tvshowId:").append(tvshowId);
		sb.append(" percentageViewed:").append(percentageViewed);
		sb.append(" startIndex:").append(startIndex);
		return sb.toString();
	}
}
