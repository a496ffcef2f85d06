package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class ImagePromoItem extends ThumbnailItem {


    public ImagePromoItem() {
        super();
    }

    /**
     * channelName and channelId are stored in ThumbnailItem's name and description slots, so the
     * id travels as the description text.
     */
    public ImagePromoItem(String channelName, String channelId, int thumbnailResourcesId, String thumbnailUrl) {
        super(channelName, channelId, thumbnailResourcesId, thumbnailUrl);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // Inflates image_promo_item in place of the parent's default cell, then applies the app
        // font.
        ItemView itemView = createCellFromXml(context, R.layout.image_promo_item, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
