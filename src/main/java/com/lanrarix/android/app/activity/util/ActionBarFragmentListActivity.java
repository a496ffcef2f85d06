/*
 * Gives an ActionBarActivity the adapter and click hook of ListActivity. setListAdapter finds the
 * list in the content view, routes item clicks to onListItemClick and sets the adapter.
 */
package com.lanrarix.android.app.activity.util;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An ActionBarActivity with the list parts of ListActivity. The list is the content view's
 * android.R.id.list.
 */
public abstract class ActionBarFragmentListActivity extends ActionBarActivity {

    /**
     * Call only after setContentView with a layout that holds android.R.id.list, or findViewById
     * returns null.
     */
    public void setListAdapter(ListAdapter adapter) {
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        listView.setAdapter(adapter);
    }

    protected void onListItemClick(ListView listView, View target, int position, long id) {
    }
}
