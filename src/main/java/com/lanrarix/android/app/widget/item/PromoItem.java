/*
 * Represents a promotion as a thumbnail row with name, description and image. It inflates the
 * app's promo layout and applies the custom font.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class PromoItem extends ThumbnailItem {


    public PromoItem() {
        super();
    }

    public PromoItem(String name, String desc, int thumbnailResourcesId, String thumbnailUrl) {
        super(name, desc, thumbnailResourcesId, thumbnailUrl);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // This goes straight to createCellFromXml instead of ThumbnailItem.newView, so the font
        // has to be set here too.
        ItemView itemView = createCellFromXml(context, R.layout.promo, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
