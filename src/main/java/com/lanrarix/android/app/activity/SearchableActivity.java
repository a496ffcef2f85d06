/*
 * Runs one TV show search for the query carried by a system search intent and lists the results.
 * onCreate puts a loading row into the adapter, then either hands the query to a SearchTask or,
 * with no search intent, removes the row at once. The task calls the client off the main thread.
 * When it completes, it appends one item per show after the loading row and then removes that row.
 */
package com.lanrarix.android.app.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.ProgressItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchableActivity extends LanrarixListActivity {
    private static final LanrarixLogger logger = new LanrarixLogger(SearchableActivity.class);

    private ItemAdapter adapter;
    private ProgressItem progressItem;
    private List<Item> items = Lists.newArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.trackPageView("/search", "Search");

        progressItem = new ProgressItem(getResources().getString(R.string.loading), true);
        // The loading row is the first item, so the list shows a spinner until results arrive or
        // the else branch removes it.
        items.add(progressItem);
        adapter = new ItemAdapter(this, items);
        setListAdapter(adapter);
        Intent intent = getIntent();
        // Only an ACTION_SEARCH intent carries a query; any other launch just shows an empty list.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            try {
                String query = intent.getStringExtra(SearchManager.QUERY);
                tracker.trackEvent("Search", "Search", query, 0L);
                tracker.trackPageView(
                        "/search" + "?q=" + URLEncoder.encode(query, "UTF-8"),
                        "Search: " + query);
                Executors.executeAsyncTask(new SearchTask(), query);
            } catch (UnsupportedEncodingException e) {
                logger.e("unknown error", e);
            }
        } else {
            tracker.trackEvent("Search", "Search", "", 0L);
            tracker.trackPageView(
                    "/search", "Search");
            adapter.remove(progressItem);
            adapter.notifyDataSetChanged();
        }
    }

    class SearchTask extends AsyncTask<String, Void, List<TvShow>> {

        @Override
        protected List<TvShow> doInBackground(String... params) {
            return client.search(params[0]);
        }

        /**
         * There is no stale-result check here, because onCreate starts at most one task. Results
         * are appended to the adapter as they arrive.
         */
        protected void onPostExecute(List<TvShow> result) {
            for (TvShow show : result) {
                adapter.insert(createTvShowItem(show), adapter.getCount());
            }
            // The row is removed after the inserts, so the spinner stays visible until the results
            // are in place. An empty result leaves the list empty.
            adapter.remove(progressItem);
            adapter.notifyDataSetChanged();
        }
    }

}
