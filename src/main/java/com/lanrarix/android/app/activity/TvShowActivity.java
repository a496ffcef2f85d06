/*
 * Shows one TV show as a list held in a single item adapter: a promo, an info row, an optional
 * subscription row and one row for each episode. onCreate seeds the list with a placeholder promo
 * in portrait and a loading row. TvShowsTask then fetches the show named by the MODEL_ID extra and
 * replaces the placeholders with real rows. Between onStart and onStop the activity listens to the
 * download queue and redraws an episode's row when that episode's state changes.
 */
package com.lanrarix.android.app.activity;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.images.ui.RecyclingImageView;
import com.lanrarix.android.app.model.Episode;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.service.DownloadQueue;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.EpisodeItemView;
import com.lanrarix.android.app.widget.item.EpisodeItem;
import com.lanrarix.android.app.widget.item.ImagePromoItem;
import com.lanrarix.android.app.widget.item.ProgressItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.List;

public class TvShowActivity extends LanrarixListActivity implements DownloadQueue.OnChangeListener {

	private final LanrarixLogger logger = new LanrarixLogger(TvShowActivity.class);
	
	private ItemAdapter adapter;
	private List<Item> items = Lists.newArrayList();
	private LanrarixDatabase database;
	private DownloadQueue downloadQueue;
	private String showId;
	private ProgressItem progressItem;
	private ListView listView;
	private RecyclingImageView promoImg;

	/**
	 * Read from billing when the show loads, and used to mark each episode row.
	 */
	private boolean isPurchased = false;
	
	@Override
	protected boolean includeSearch() {
		return false;
	}
	@Override
	public int getContentView() {
		return R.layout.tvshow;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logger.d("onResume");
		// Rebinds rows on return, so download state that changed while the activity was stopped
		// shows up.
		touchAll();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		downloadQueue = new DownloadQueue(this);
		database = ((LanrarixApplication)getApplication()).getLanrarixDatabase();
		
		getSupportActionBar().setTitle("");
				
		// Portrait puts the promo inside the list; landscape leaves it to the promoImg view, if
		// the layout has one.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			items.add(createImagePromoItem("", "", "", "", TvShowActivity.class));
		}
		
		progressItem = new ProgressItem(getResources().getString(R.string.loading), true);
		items.add(progressItem);

		listView = (ListView) findViewById(android.R.id.list);
	    promoImg = (RecyclingImageView)findViewById(R.id.promoImg);
		
		adapter = new ItemAdapter(this, items);
		setListAdapter(adapter);
		
		showId = getIntent().getStringExtra("com.lanrarix.android.app.MODEL_ID");
		
		Executors.executeAsyncTask(new TvShowsTask(), showId);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with addListener in onStart, so queue callbacks stop while the activity is not
		// visible.
		downloadQueue.removeListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		downloadQueue.addListener(this);
	}

	@Override
	protected String getShareUrl() {
		// An override URL set on the application replaces the per-show share link.
		String overrideUrl = ((LanrarixApplication)getApplication()).getShareOverrideUrl();
		if (overrideUrl == null) {
			return "http://www.tvshows.example/ar/tv_shows/"+showId;
		} else {
			return overrideUrl;
		}
	}
	
	@Override
	public void onQueueChanged(String episodeId) {

		// Linear scan for the episode's row; it stops at the first match.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof EpisodeItem) {
				EpisodeItem item = (EpisodeItem) o;
				if (episodeId.equals(item.getEpisode().getId())) {
					// Child views exist only for visible rows, so the adapter position minus the
					// first visible position gives the child index; an off-screen row yields null
					// and is skipped.
					EpisodeItemView v = (EpisodeItemView) listView.getChildAt(i - listView.getFirstVisiblePosition());
					if (v != null) {
						v.setObject(item);
					}
					break;
				}
			}
		}
		
	    // Notifying the adapter redraws all rows, even when no visible view was rebound.
	    adapter.notifyDataSetChanged();
	    listView.postInvalidate();
		
	}
	
	// Re-binds the view of the first episode item to its item, then refreshes the list.
	public void touchAll() {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof EpisodeItem) {
				EpisodeItem item = (EpisodeItem) o;
				EpisodeItemView v = (EpisodeItemView) listView.getChildAt(i - listView.getFirstVisiblePosition());
				if (v != null) {
					v.setObject(item);
				}
				break;
			}
		}
		
	    adapter.notifyDataSetChanged();
	    listView.postInvalidate();
	}
	
	class TvShowsTask extends AsyncTask<String, Void, TvShow> {

		@Override
		protected TvShow doInBackground(String... showIds) {
			TvShow tvShow = null;
			try {
				database.getEpisodeViews(showIds[0]);
				tvShow = client.tvShow(showIds[0]);
			} catch (Throwable e) {
				Log.e("TvShowActivity", "Error", e);
			}
			return tvShow;
		}

		@Override
		protected void onPostExecute(TvShow tvShow) {
			if (tvShow == null) {
				// On failure a text row linking to the home activity is appended, and the loading
				// row is removed further down.
				adapter.insert(createTextItem(getResources().getString(R.string.unable_to_connect), "", 
						((LanrarixApplication)getApplication()).getHomeActivity()), adapter.getCount()); 
			} else {
				
				String ga = tvShow.getGa();
				if (!Strings.isNullOrEmpty(ga)) {
					// Starts show-specific tracking only when the show supplies a ga value.
					tracker.onStart(ga);					
				}
			    tracker.trackPageView("/tv_shows/" + tvShow.getId(), tvShow.getTitle(Language.EN));
				
				
				// Drops the portrait placeholder; in landscape index 0 is the loading row, which
				// is not an ImagePromoItem and stays.
				Item currItem = (Item) adapter.getItem(0);
				if (currItem instanceof ImagePromoItem) {
					adapter.remove(currItem);
				}
				
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

					// Appended after the loading row, giving [loading, promo]; once the loading
					// row is removed, the promo comes first.
					adapter.add(createImagePromoItem(tvShow.getTitle(getLanguageEnum()), tvShow.getDescription(getLanguageEnum()), tvShow.getLargestImageUrl(), tvShow.getId(), TvShowActivity.class));
				} else if (promoImg != null) {
					imageFetcher.loadImage(tvShow.getLargestImageUrl(), promoImg);
				}
				
				adapter.add(createInfoItem(tvShow.getTitle(getLanguageEnum()), tvShow.getDescription(getLanguageEnum()), "", TvShowActivity.class));
				
				isPurchased = billing.isSubscribed();
				
				// The subscription row is hidden for subscribers and in single-show mode.
				if (!isPurchased && !Activities.isSingleShow(TvShowActivity.this)) {
			        adapter.insert(createSubscriptionItem(), adapter.getCount());
				}					
			    
				boolean isSingle = false;
				// isSingle is true only when the show reports exactly one episode.
				if (tvShow.getCount() == 1) {
					isSingle = true;
				}
				
				for (Episode episode: tvShow.getEpisodes()) {
					// The fourth argument is true for subscribers or free episodes, the fifth only
					// for a free episode seen by a non-subscriber; a paid episode without a
					// subscription gets false, false.
					adapter.insert(createEpisodeItem(tvShow, episode, isSingle, isPurchased || episode.isFree(), !isPurchased && episode.isFree()), adapter.getCount());
			    }
			}
			
			// Runs on both the success and failure paths, so the loading row never outlives the
			// request.
			adapter.remove(progressItem);
			adapter.notifyDataSetChanged();
		}		
	}
	
}
