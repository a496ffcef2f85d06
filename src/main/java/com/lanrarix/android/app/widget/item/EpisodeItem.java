/*
 * Represents one episode of a TV show as a thumbnail row. The constructor turns the episode into
 * the title, subtitle and image that ThumbnailItem shows, and keeps the episode, show and language
 * so callers can read them back. The paid-for and free-preview flags are stored as given, for
 * callers to query. newView picks an English or Arabic row layout from the language.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Episode;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.service.DownloadQueue;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class EpisodeItem extends ThumbnailItem {

    final DownloadQueue download;
    final Episode episode;
    final TvShow tvshow;
    final Language lang;
    final boolean isPaidFor;
    final boolean isFreePreview;

    public EpisodeItem(Context c, TvShow tvshow, Episode episode, Language lang, boolean hideTitle, boolean isPaidFor, boolean isFreePreview) {
        // With hideTitle set, the row gets an empty title. The subtitle joins the localized
        // duration label, one space and the episode's duration string. The background is the
        // transparent system colour, and the image comes from the episode's thumbnail URL.
        super((hideTitle ? "" : episode.getTitle(lang)) , c.getResources().getString(R.string.duration) + " " +episode.getDurationString(), android.R.color.transparent, episode.getThumbnailUrl());
        // Each item builds its own DownloadQueue from the context it was given.
        this.download = new DownloadQueue(c);
        this.episode = episode;
        this.tvshow = tvshow;
        this.lang = lang;
        this.isPaidFor =  isPaidFor;
        this.isFreePreview = isFreePreview;
    }

    public boolean isPaidFor() {
        return isPaidFor;
    }

    public Episode getEpisode() {
        return this.episode;
    }

    public TvShow getTvShow() {
        return this.tvshow;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // Only Language.EN selects the English layout; any other language value, including null,
        // selects the Arabic layout.
        ItemView itemView = createCellFromXml(context, lang == Language.EN ? R.layout.episode_item_view_en : R.layout.episode_item_view_ar, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }

    public boolean isFreePreview() {
        return isFreePreview;
    }
}
