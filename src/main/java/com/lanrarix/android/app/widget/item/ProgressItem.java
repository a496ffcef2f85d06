/*
 * Extends greendroid's ProgressItem with the same name. It keeps the library's own row layout and
 * only adds the app's custom font.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class ProgressItem extends greendroid.widget.item.ProgressItem {

    public ProgressItem() {
        super();
    }

    public ProgressItem(String id, boolean checked) {
        super(id, checked);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // The library builds the view first, so the font is applied on top of its default layout.
        ItemView itemView = super.newView(context, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
