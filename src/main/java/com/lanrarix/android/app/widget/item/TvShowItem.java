/*
 * Represents a TV show as a thumbnail row. The constructor builds its title from the localized
 * show title plus an item count, the subtitle from the show's channel names, and the image from
 * its thumbnail URL. newView picks an English or Arabic layout from the stored language.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

import java.text.NumberFormat;

public class TvShowItem extends ThumbnailItem {

    final TvShow tvshow;
    final Language lang;

    public TvShowItem(Context c, TvShow tvshow, Language lang) {
        // The count is formatted for the device's default locale. For example, a count of 1234
        // under a US English locale gives a title such as "Name (1,234)".
        super( tvshow.getTitle(lang)
                + " ("+ NumberFormat.getInstance().format(tvshow.getCount()) +")",
                tvshow.getChannelsString(lang),android.R.color.transparent, tvshow.getThumbnailUrl());
        this.tvshow = tvshow;
        this.lang = lang;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // Only Language.EN picks the English layout; every other value, null included, falls to
        // the Arabic one.
        ItemView itemView = createCellFromXml(context, lang == Language.EN ? R.layout.tvshow_item_view_en : R.layout.tvshow_item_view_ar, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
