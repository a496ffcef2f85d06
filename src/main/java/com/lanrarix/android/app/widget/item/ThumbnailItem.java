/*
 * Extends greendroid's ThumbnailItem with the same name and is the base for the app's thumbnail
 * rows. By default it uses the library's layout and then applies the custom font.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class ThumbnailItem extends greendroid.widget.item.ThumbnailItem {
    public ThumbnailItem() {
        super();
    }

    public ThumbnailItem(String name, String desc, int thumbnailResourcesId, String thumbnailUrl) {
        super(name, desc, thumbnailResourcesId, thumbnailUrl);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // Subclasses that inflate their own layout skip this method, so each of them calls Fonts
        // itself.
        ItemView itemView = super.newView(context, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
