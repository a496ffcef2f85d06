/*
 * Represents an image-only thumbnail row used with the app's scroll layout. It inflates that
 * layout and applies the custom font.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class ScrollItem extends ThumbnailItem {


    public ScrollItem() {
        super();
    }

    public ScrollItem(int thumbnailResourcesId, String thumbnailUrl) {
        // The name and description are passed as empty strings, so only the resource id and URL
        // carry data for the row.
        super("", "", thumbnailResourcesId, thumbnailUrl);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        ItemView itemView = createCellFromXml(context, R.layout.scroll, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
