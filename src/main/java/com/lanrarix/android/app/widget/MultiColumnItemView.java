/*
 * Puts several item views side by side in one list row of fixed height. Each setObject drops the
 * old children, then creates, prepares and binds a fresh view for each column item, all with equal
 * weight.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.widget.item.MultiColumnItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.List;

public class MultiColumnItemView extends LinearLayout implements ItemView {

	public MultiColumnItemView(Context context) {
		super(context, null);
	}

	public MultiColumnItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiColumnItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void prepareItemView() {
		// The row fills the list's width and has a fixed height from tvshow_thumb_height.
		// AbsListView params are used because the row is a child of a list.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getContext().getResources().getDimensionPixelSize(
						R.dimen.tvshow_thumb_height));
		setLayoutParams(layoutParams);
	}

	public void setObject(Item object) {
		// Child views are never reused, so every bind inflates one new view per column.
		removeAllViews();
		MultiColumnItem item = (MultiColumnItem) object;
		List<? extends Item> items = item.getColumns();
		for (Item i : items) {
			ItemView view = i.newView(getContext(), this);
			view.prepareItemView();
			view.setObject(i);
			// In a horizontal layout, MATCH_PARENT width with weight 1.0 on each child splits the
			// row equally: with three columns, each gets a third of the width.
			addView((View) view, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		}
	}
}
