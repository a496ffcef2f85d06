/*
 * Shows one channel's TV shows as a list. onCreate puts a single loading row in the adapter,
 * records a page view and starts ChannelTask with the model id from the intent. The task fetches
 * the shows off the main thread, then appends result or message rows after the loading row and
 * removes it.
 */
package com.lanrarix.android.app.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.widget.item.ProgressItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.List;

public class ChannelActivity extends LanrarixListActivity {	
	private ProgressItem progressItem;
	private ItemAdapter adapter;
	private List<Item> items = Lists.newArrayList();
	private String id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = LanrarixClient.newInstance(getApplicationContext());
		progressItem = new ProgressItem(getResources().getString(R.string.loading), true);			
		items.add(progressItem);
		adapter = new ItemAdapter(this, items);
		setListAdapter(adapter);
		id = getIntent().getStringExtra("com.lanrarix.android.app.MODEL_ID");
		tracker.trackPageView("/channel/" + id, "Channel: " + id);	
		Executors.executeAsyncTask(new ChannelTask(), id);
	}
	
	/**
	 * doInBackground turns any failure into a null result, which onPostExecute treats as a
	 * connection failure; an empty list instead means the channel returned no shows.
	 */
	class ChannelTask extends AsyncTask<String, Void, List<TvShow>> {
		@Override
		protected List<TvShow> doInBackground(String... id) {
			List<TvShow> model = null;
			try {
				model = client.tvShows(id[0]);
			} catch (Throwable t) {
				Log.e("ChannelActivity", "Error", t);
			}
			return model;
		}
		
		@Override
		protected void onPostExecute(List<TvShow> items) {			
			if (items == null) {
				adapter.insert(createTextItem(getResources().getString(R.string.unable_to_connect), "", HomeActivity.class), adapter.getCount());
			} else {		
				if (!billing.isSubscribed()) {
					adapter.insert(createSubscriptionItem(), adapter.getCount());
				}
				
				if (items.size() == 0) {				
					// The empty-result text depends on the id: "purchased" gets the no-purchases
					// message, and any other channel gets the connection message.
					adapter.insert(createTextItem("purchased".equals(id) ? getResources().getString(R.string.no_purchases) : getResources().getString(R.string.unable_to_connect), "", ((LanrarixApplication) getApplication()).getHomeActivity()), adapter.getCount());
				}
				
				for (TvShow item : items) {
					adapter.insert(createTvShowItem(item), adapter.getCount());
				}
			}										
			
			adapter.remove(progressItem);
			adapter.notifyDataSetChanged();
		}		
	}
}
