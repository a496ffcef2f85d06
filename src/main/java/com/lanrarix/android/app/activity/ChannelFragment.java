/*
 * Fragment form of the channel list, opened from the drawer with the model id in its arguments.
 * onActivityCreated puts a loading row in the adapter, attaches the host's scroll listener, turns
 * on the host's indeterminate progress indicator and starts ChannelTask. The task's onPostExecute
 * turns the indicator off and fills the list. Unless the device is low on memory, it groups shows
 * into multi-column rows.
 */
package com.lanrarix.android.app.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.widget.item.MultiColumnItem;
import com.lanrarix.android.app.widget.item.ProgressItem;
import com.lanrarix.android.app.widget.item.PromoItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.List;

public class ChannelFragment extends LanrarixFragment {
	private ProgressItem progressItem;
	private ItemAdapter adapter;
	private List<Item> items = Lists.newArrayList();
	private String id;
	
	@Override	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressItem = new ProgressItem(getResources().getString(R.string.loading), true);			
		items.add(progressItem);
		// On low-memory devices the adapter reports every row as disabled, so the list does not
		// treat taps on rows as clicks.
		adapter = new ItemAdapter(context, items) {			
			@Override
			public boolean areAllItemsEnabled() {
				return !isLowMemoryDevice();
			}
			
			@Override
			public boolean isEnabled(int position) {
				return !isLowMemoryDevice();
			}
		};
		setListAdapter(adapter);
		// context is cast to LanrarixActivity here and in the task, so the fragment must be hosted
		// by such an activity.
		getListView().setOnScrollListener(((LanrarixActivity) context).getOnScrollListener());
		id = getArguments().getString("com.lanrarix.android.app.MODEL_ID");
		tracker.trackPageView("/channel/" + id, "Channel: " + id);	
		((LanrarixActivity) context).setSupportProgressBarIndeterminateVisibility(true);
		Executors.executeAsyncTask(new ChannelTask(), id);
	}
	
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
			((LanrarixActivity) context).setSupportProgressBarIndeterminateVisibility(false);
			
			if (items == null) {
				adapter.insert(createTextItem(getResources().getString(R.string.unable_to_connect), "", HomeActivity.class), adapter.getCount());
			} else {		
				if (!billing.isSubscribed()) {
					adapter.insert(createSubscriptionItem(), adapter.getCount());
				}
				
				// "purchased" shows the no-purchases text; other ids show the connection text.
				if (items.size() == 0) {				
					adapter.insert(createTextItem("purchased".equals(id) ? getResources().getString(R.string.no_purchases) : getResources().getString(R.string.unable_to_connect), "", ((LanrarixApplication) context.getApplication()).getHomeActivity()), adapter.getCount());
				}
				
				List<PromoItem> promoItems = Lists.newArrayList();
				boolean isLowMemoryDevice = Activities.isLowMemoryDevice(context);
				
				// On low-memory devices each show gets its own row. Otherwise shows are batched
				// into MultiColumnItem rows of getNumberOfColumns() items. For example, with 3
				// columns and 7 shows, the loop adds two rows of 3 and the check after it adds the
				// last show.
				for (TvShow item : items) {											
					if (isLowMemoryDevice) {
						adapter.insert(createTvShowItem(item), adapter.getCount());	
					} else {
						PromoItem promoItem = createPromoItem(item.getTitle(getLanguageEnum()), item.getChannelsString(getLanguageEnum()), isLowMemoryDevice() ? item.getMediumImageUrl() : item.getLargestImageUrl(), item.getId(), TvShowActivity.class);
						promoItems.add(promoItem);
						if (promoItems.size() == getNumberOfColumns()) {
							adapter.insert(new MultiColumnItem(promoItems), adapter.getCount());	
							// A new list collects the next row's items.
							promoItems = Lists.newArrayList();
						}					
					}															
				}
				
				// Flushes a partly filled last row. It is skipped when the count divides evenly,
				// or on low-memory devices, where this list is never filled.
				if (promoItems.size() > 0) {
					adapter.insert(new MultiColumnItem(promoItems), adapter.getCount());	
				}
			}										
			
			adapter.remove(progressItem);
			adapter.notifyDataSetChanged();
		}		
	}
}
