/*
 * Represents a single row that holds a list of other items shown as columns. It inflates the
 * tvshow_multirow_item layout with the custom font, and the view reads the column items back
 * through getColumns.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.List;

public class MultiColumnItem extends TextItem {

    /**
     * The list is stored by reference, not copied. Changes the caller makes to it later show up in
     * the columns.
     */
    List<? extends Item> items;

    public MultiColumnItem(List<? extends Item> items) {
        super();
        this.items = items;
    }

    @Override
    public ItemView newView(Context c, ViewGroup parent) {
        ItemView itemView = createCellFromXml(c, R.layout.tvshow_multirow_item, parent);
        Fonts.setCustomFont((View) itemView, c.getAssets());
        return itemView;
    }

    /**
     * Returns the same list object passed to the constructor.
     */
    public List<? extends Item> getColumns() {
        return this.items;
    }


}
