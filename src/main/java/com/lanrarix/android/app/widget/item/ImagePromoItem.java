/*
 * Represents an image promotion as a thumbnail row. It keeps ThumbnailItem's name, description and
 * image data but inflates its own image_promo_item layout, then applies the app's custom font to
 * it.
 */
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

    public ImagePromoItem(String name, String desc, int thumbnailResourcesId, String thumbnailUrl) {
        super(name, desc, thumbnailResourcesId, thumbnailUrl);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // This calls createCellFromXml directly, not ThumbnailItem.newView, so the font call below
        // is still needed here.
        ItemView itemView = createCellFromXml(context, R.layout.image_promo_item, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
