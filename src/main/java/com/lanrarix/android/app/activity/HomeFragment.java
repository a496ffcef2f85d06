/*
 * Builds the home screen list and fills it from two background tasks started in onActivityCreated.
 * The list starts with a placeholder banner row and a loading row. PromosTask fetches the featured
 * shows once, appends the rows for them, and removes the loading row. ScrollTask lazily loads and
 * shuffles the promo list, then every 10 seconds swaps the banner at position 0 for the next
 * promo. Both tasks write to the shared adapter from their onPostExecute, which runs on the UI
 * thread.
 */
package com.lanrarix.android.app.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Promo;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.MultiColumnItem;
import com.lanrarix.android.app.widget.item.ProgressItem;
import com.lanrarix.android.app.widget.item.PromoItem;
import com.lanrarix.android.app.widget.item.ScrollItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class HomeFragment extends LanrarixFragment {
  public static final LanrarixLogger logger = new LanrarixLogger(HomeFragment.class);

  /**
   * Created in onActivityCreated. Both tasks append to or replace rows in it, and ScrollTask
   * assumes the banner is its first row.
   */
  protected ItemAdapter adapter;

  /**
   * The loading row. PromosTask removes it on both the success path and the failure path.
   */
  protected ProgressItem progressItem;

  /**
   * Schedules the next ScrollTask run. It posts to the looper of the thread that built the
   * fragment.
   */
  protected final Handler handler = new Handler();

  /**
   * Backing list given to the adapter, starting with the banner and loading rows. PromosTask
   * declares a local list with the same name that hides this field.
   */
  protected List<Item> items = Lists.newArrayList();

  protected boolean firstTime = true;

  /**
   * Filled from the billing client only after the featured shows load successfully.
   */
  protected boolean isSubscribed = false;

  /**
   * Null until the first ScrollTask fetches it. Each later run rotates it in place instead of
   * fetching again.
   */
  protected List<Promo> promos;

  /**
   * Picks the next promo in the background and, on the UI thread, swaps it into the banner row.
   * Each run then schedules the next one.
   */
  class ScrollTask extends AsyncTask<Void, Void, Promo> {

    @Override
    protected Promo doInBackground(Void... urls) {
      try {
        // If the fetch throws, the field stays null, so the next scheduled run tries again.
        if (promos == null) {
          promos = client.promos();
          Collections.shuffle(promos, new Random());
        }
        // Rotates head to tail, so runs cycle through the shuffled order. For example, [A,B,C]
        // returns A and leaves [B,C,A]. An empty list throws here, and the catch turns that into a
        // null result.
        Promo p = promos.get(0);
        promos.remove(0);
        promos.add(p);
        return p;
      } catch (Throwable t) {
        logger.e("Error", t);
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Promo promo) {
      // Skips the swap when the fragment is hidden, the fetch failed, or the adapter is empty.
      if (isVisible() && null != promo
          && adapter.getCount() > 0) {
        ScrollItem scrollItem = createScrollItem(promo.getImage().getUrl(),
            promo.getTvShow().getId(), TvShowActivity.class);
        Item currItem = (Item) adapter.getItem(0);
        // Swaps only while the banner is still row 0 and the list is scrolled to the top. That is
        // the only case where getChildAt(0) is the banner's own view.
        if (currItem instanceof ScrollItem
            && getListView().getFirstVisiblePosition() == 0) {
          ItemView view = (ItemView) getListView().getChildAt(0);
          if (null != view) {
            // Binds the new item to the visible view at once. Replacing the entry in the adapter
            // keeps its data in line with what is shown.
            view.setObject(scrollItem);
            adapter.remove(currItem);
            adapter.insert(scrollItem, 0);
          }
        }
      }
      // The next rotation is scheduled even when this run failed or changed nothing, so the banner
      // keeps cycling every 10000 ms while the fragment is added; a removed or destroyed one stops.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            if (isAdded()) {
              Executors.executeAsyncTask(new ScrollTask());
            }
          } catch (Throwable t) {
          }
        }
      }, 10000L);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The placeholder has an empty image and id until the first ScrollTask replaces it.
    items.add(createScrollItem("", "", TvShowActivity.class));
    progressItem = new ProgressItem(getResources().getString(R.string.loading), true);
    items.add(progressItem);
    // On low-memory devices every row is disabled, so no click on them is delivered.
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
    // The activity's listener pauses image loading during flings.
    getListView().setOnScrollListener(((LanrarixActivity) context).getOnScrollListener());

    tracker.trackPageView("/home/", "Home");
    ((LanrarixActivity) context).setSupportProgressBarIndeterminateVisibility(true);

    // The two tasks run independently and may finish in either order. ScrollTask only touches row
    // 0, and PromosTask only appends rows and removes the loading row.
    Executors.executeAsyncTask(new PromosTask());
    Executors.executeAsyncTask(new ScrollTask());
  }

  /**
   * Loads the "featured" shows and appends every row below the banner. A null result means the
   * request threw.
   */
  class PromosTask extends AsyncTask<Void, Void, List<TvShow>> {
    @Override
    protected List<TvShow> doInBackground(Void... urls) {
      try {
        return client.tvShows("featured");
      } catch (Throwable t) {
        logger.e("Error", t);

        return null;
      }
    }

    @Override
    protected void onPostExecute(final List<TvShow> shows) {
      // On failure, a single "unable to connect" text row is appended, tagged with the home
      // activity.
      if (shows == null) {
        adapter.insert(createTextItem(context
            .getResources().getString(R.string.unable_to_connect), "",
            ((LanrarixApplication) context.getApplication()).getHomeActivity()),
            adapter.getCount());
      } else {
        // Non-subscribers get a subscribe row before any content.
        isSubscribed = billing.isSubscribed();
        if (!isSubscribed) {
          adapter.insert(createSubscriptionItem(),
              adapter.getCount());
        }

        // Low-memory devices skip the channel rows and the featured header. The "currently
        // watching" row appears only when the database holds episode views.
        if (!Activities.isLowMemoryDevice(context)) {
          if (database.getEpisodeViews().size() > 0) {
            adapter.insert(createChannelItem("watching",
                context.getResources().getString(R.string.currently_watching),
                true), adapter.getCount());
          }
          adapter.insert(createChannelItem("recent",
              context.getResources().getString(R.string.recent), true),
              adapter.getCount());
          adapter.insert(createTextItem(context
              .getResources().getString(R.string.featured), null, null),
              adapter.getCount());
        }
        List<PromoItem> items = Lists.newArrayList();
        boolean isLowMem = isLowMemoryDevice(); 
        // Low-memory devices get one show row each. Otherwise shows are grouped into rows of
        // getNumberOfColumns() promos. For example, 7 shows with 3 columns give rows of 3 and 3
        // inside the loop, and the remaining 1 is flushed after it.
        for (TvShow s : shows) {
          if(isLowMem) {
            adapter.insert(createTvShowItem(s), adapter.getCount());
          } else {
          PromoItem promoItem =
              createPromoItem(s.getTitle(getLanguageEnum()),
                  s.getChannelsString(getLanguageEnum()), 
                  isLowMem ? s.getMediumImageUrl() : s.getLargestImageUrl(),
                  s.getId(), TvShowActivity.class);
          items.add(promoItem);
          if (items.size() == getNumberOfColumns()) {
            adapter.insert(new MultiColumnItem(items), adapter.getCount());
            items = Lists.newArrayList();
          }
        }
        }
        if (items.size() > 0) {
          adapter.insert(new MultiColumnItem(items), adapter.getCount());
        }
      }
      // Runs on both paths, so the loading row never stays after the task ends.
      adapter.remove(progressItem);
      adapter.notifyDataSetChanged();
    }
  }

}
