/*
 * Extends greendroid's TextItem with the same name, so rows built on it get the app's custom font.
 * The library still builds the view, and the font is applied to the result.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.itemview.ItemView;

public class TextItem extends greendroid.widget.item.TextItem {

    public TextItem() {
        super();
    }

    public TextItem(String text) {
        super(text);
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        // The library's default text layout is kept; only the typeface changes.
        ItemView itemView = super.newView(context, parent);
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }
}
