// Stand-in for devsmart's HorizontalListView (not served by any registry): an adapter's views in a scrolling row, reporting item clicks.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Extends HorizontalScrollView and builds every item into one LinearLayout. devsmart's class
 * instead extends AdapterView, creates only the items in view and recycles the rest.
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    // Refills once per batch of adapter changes.
    private final Runnable refill = new Runnable() {
        public void run() {
            row.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                // convertView is always null here, so every refill builds fresh views, whereas the
                // library passes back recycled ones.
                View child = adapter.getView(i, null, row);
                child.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The parent argument is null in this stub, whereas the library passes the
                        // list view itself.
                        onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                    }
                });
                row.addView(child);
            }
        }
    };

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeCallbacks(refill);
            post(refill);
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
