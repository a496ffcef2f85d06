/*
 * Represents a fixed subscribe row built on the app's TextItem with no text of its own. It
 * inflates subscribe_item_view with the custom font.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class SubscribeItem extends TextItem {


    public SubscribeItem() {
        super();
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // The layout comes from XML, so any label the row shows is set there rather than by this
        // item.
        ItemView itemView = createCellFromXml(context, R.layout.subscribe_item_view, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
