/*
 * Shows TV show search results and runs the search again as the user types. Each query becomes a
 * SearchTask, whether it comes from a system search intent in onCreate or from a change in the
 * text box. The task's constructor takes the next number from the shared txnId counter. The task
 * calls the client off the main thread and, back on it, replaces the adapter's contents only if no
 * newer task has started since. The adapter wraps the items list, which starts with only the
 * loading row; that row goes once results arrive, or at once when the activity opens without a
 * search intent.
 */
package com.lanrarix.android.app.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;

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
import java.util.concurrent.atomic.AtomicInteger;

public class SearchActivity extends LanrarixListActivity {
    private static final LanrarixLogger logger = new LanrarixLogger(SearchActivity.class);

    private ItemAdapter adapter;
    private ProgressItem progressItem;
    private EditText searchText;
    /**
     * Counts the searches started. The newest task's id equals its current value, so comparing
     * against it tells a stale result from a current one.
     */
    private AtomicInteger txnId = new AtomicInteger();
    private List<Item> items = Lists.newArrayList();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    public int getContentView() {
        // Android only accepts window features before the content view is set, so the progress
        // spinner feature is requested here, while the layout id is being supplied.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        return R.layout.search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Numbering restarts at zero each time the activity is created, so the first task gets id
        // 1.
        txnId.set(0);
        this.getSupportActionBar().setTitle(R.string.search);

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(filterTextWatcher);
        tracker.trackPageView("/search", "Search");

        progressItem = new ProgressItem(getResources().getString(R.string.loading), true);
        items.add(progressItem);
        adapter = new ItemAdapter(this, items);
        setListAdapter(adapter);
        Intent intent = getIntent();
        // A system search delivers the query in the intent, so the search starts at once with the
        // loading row still showing.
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
            // With no incoming query nothing is loading, so the placeholder row is dropped and the
            // list stays empty until the user types.
            adapter.remove(progressItem);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a new search on every change to the box, using its whole current text rather than
     * only the changed part. Earlier searches keep running, but the id check discards their
     * results.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setSupportProgressBarIndeterminateVisibility(true);
            Executors.executeAsyncTask(new SearchTask(), s.toString());
        }
    };

    class SearchTask extends AsyncTask<String, Void, List<TvShow>> {
        // Only the most recently started search may update the list
        private final int searchTxnId;

        public SearchTask() {
            // The id is claimed in the constructor, on the UI thread, so it orders tasks by when
            // they were created. Typing "ab" then "abc" gives ids 1 and 2; if task 1 returns last,
            // its id no longer matches and it is skipped.
            searchTxnId = txnId.addAndGet(1);
        }

        @Override
        protected List<TvShow> doInBackground(String... params) {
            List<TvShow> results;
            // Queries of zero or one character skip the server call and yield an empty list, which
            // still clears the current results when applied.
            if (params[0].length() < 2) {
                results = Lists.newArrayList();
            } else {
                // The catch covers only the URL encoding of the tracked page path; the search
                // below runs whether or not tracking succeeded.
                try {
                    logger.d("Searching for: " + params[0]);
                    tracker.trackEvent("Search", "Search", params[0], 0L);
                    tracker.trackPageView(
                            "/search" + "?q=" + URLEncoder.encode(params[0], "UTF-8"),
                            "Search: " + params[0]);
                } catch (UnsupportedEncodingException e) {
                    logger.e("unknown error", e);
                }
                results = client.search(params[0]);
            }
            return results;
        }

        protected void onPostExecute(List<TvShow> result) {
            // This runs on the UI thread, so reading txnId here sees every task created after this
            // one.
            if (searchTxnId == txnId.get()) {
                setSupportProgressBarIndeterminateVisibility(false);
                // Old results are replaced, not merged. Each show is appended at the end, so the
                // order of the returned list is kept.
                adapter.clear();
                for (TvShow show : result) {
                    adapter.insert(createTvShowItem(show), adapter.getCount());
                }
                adapter.remove(progressItem);
                adapter.notifyDataSetChanged();
            } else {
                logger.d("Skipping txn");
            }
        }
    }

}
