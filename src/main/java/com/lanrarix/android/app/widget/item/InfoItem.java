/*
 * Represents a text-and-subtitle row using greendroid's SubtitleItem data. It inflates the app's
 * own info_item_view layout and applies the custom font to it.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.item.SubtitleItem;
import greendroid.widget.itemview.ItemView;

public class InfoItem extends SubtitleItem {


    public InfoItem() {
        super();
    }

    public InfoItem(String text, String subtitle) {
        super(text, subtitle);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // The layout replaces SubtitleItem's default, so it must offer the views that
        // SubtitleItem's item view binds the text and subtitle to.
        ItemView itemView = createCellFromXml(context, R.layout.info_item_view, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
