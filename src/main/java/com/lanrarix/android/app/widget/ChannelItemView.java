/*
 * List row that shows a channel title above a horizontal strip of that channel's TV shows.
 * setObject binds a ChannelItem: it gives the strip a fresh adapter and click handler, styles the
 * title, cancels any earlier load and starts a ChannelTask. The task fetches the channel's shows
 * off the UI thread and appends them to the adapter. prepareItemView must run before setObject to
 * find the child views, and tapping a show opens its detail screen.
 */
package com.lanrarix.android.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.TvShowActivity;
import com.lanrarix.android.app.activity.util.ImageCacheActvitiy;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.images.ui.LanrarixImageFetcher;
import com.lanrarix.android.app.images.ui.RecyclingImageView;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.ChannelItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.List;

@SuppressWarnings("unused")
public class ChannelItemView extends LinearLayout implements ItemView {

    private static final LanrarixLogger logger = new LanrarixLogger(ChannelItemView.class);

    /**
     * Created from the application context while fields initialise, before any constructor body
     * runs.
     */
    LanrarixClient client = LanrarixClient.newInstance(getContext().getApplicationContext());
    TextView title;
    HorizontalListView listview;
    TvShowAdapter adapter;

    /**
     * Read by the adapter while rendering, so show titles and their alignment follow the language
     * of the last bound channel.
     */
    Language lang;
    LanrarixImageFetcher imageFetcher;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ChannelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an ImageCacheActvitiy, and the fetcher it returns loads every
        // thumbnail in the strip.
        imageFetcher = ((ImageCacheActvitiy) context).getImageFetcher();
    }

    public ChannelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageFetcher = ((ImageCacheActvitiy) context).getImageFetcher();
    }

    public ChannelItemView(Context context) {
        super(context);
    }

    @Override
    public void prepareItemView() {
        title = (TextView) findViewById(R.id.title);
        listview = (HorizontalListView) findViewById(R.id.listview);
    }

    @Override
    public void setObject(final Item object) {
        ChannelItem ci = (ChannelItem) object;

        lang = ci.getLanguage();

        // A new adapter is made on every bind, and the list view is switched to it at once.
        adapter = new TvShowAdapter(getContext(), android.R.layout.simple_list_item_1);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View clickedView, int position,
                                    long id) {
                // Reads the adapter field at click time; setObject sets the field and the list's
                // adapter together, so this is the adapter being shown.
                TvShow tvShow = adapter.getItem(position);
                Intent tvShowIntent = new Intent(getContext(), TvShowActivity.class);
                tvShowIntent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", "");
                tvShowIntent.putExtra("com.lanrarix.android.app.MODEL_ID", tvShow.getId());
                Activities.setSourceBounds(clickedView, tvShowIntent);
                getContext().startActivity(tvShowIntent);
            }
        });


        // Arabic channels align right and all other languages left, both at the top.
        int gravity = (ci.getLanguage() == Language.AR ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        title.setGravity(gravity);
        title.setText(ci.getTitle());
        // The channel with id "free" gets its own text colour, and every other channel is black.
        if ("free".equals(ci.getId())) {
            title.setTextColor(getResources().getColor(R.color.free_text_color));
        } else {
            title.setTextColor(getResources().getColor(android.R.color.black));
        }

        View accentView = findViewById(R.id.orange_accent);

        // Not every layout this row is inflated from has the accent view, so it is hidden only
        // when found.
        if (accentView != null) {
            accentView.setVisibility(GONE);
        }


        // Cancels the previous bind's task if it has not finished, so its onPostExecute does not
        // run and append shows to this row.
        cleanupActiveTasks();

        task = new ChannelTask();
        Executors.executeAsyncTask(task, ci.getId());

    }

    /**
     * Needs adapter to be set, so it only works once setObject has created one.
     */
    void cleanupActiveTasks() {
        if (task != null) {
            task.cancel(true);
        }
        adapter.clear();
    }


    ChannelTask task;


    class ChannelTask extends AsyncTask<String, Void, List<TvShow>> {

        @Override
        protected List<TvShow> doInBackground(String... params) {
            // Any failure, including an unchecked one, is logged and yields null, which
            // onPostExecute treats as no shows.
            List<TvShow> result = null;
            try {
                result = client.tvShows(params[0]);
            } catch (Throwable e) {
                logger.e("Error", e);
            }
            return result;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param tvShows The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(List<TvShow> tvShows) {
            if (tvShows != null) {
                for (TvShow tvShow : tvShows) {
                    // Inserting at getCount appends, so the shows keep the order the client
                    // returned.
                    adapter.insert(tvShow, adapter.getCount());
                }
            }
            // Called even when the result is null, so the strip redraws empty after a failed
            // fetch.
            adapter.notifyDataSetChanged();
        }
    }


    class TvShowAdapter extends ArrayAdapter<TvShow> {

        public TvShowAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // Inflates only when no recycled view is offered; a recycled view is refilled below.
            if (result == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.tvshow_hitem_view, null);
            }

            // Runs on every call, for new and recycled views alike.
            Fonts.setCustomFont(result, getContext().getAssets());


            TvShow tvShow = getItem(position);
            if (tvShow != null) {
                TextView title = (TextView) result.findViewById(R.id.title);
                title.setText(tvShow.getDisplayTitle(lang));

                title.setGravity((lang == Language.AR ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);


                RecyclingImageView thumbnail = (RecyclingImageView) result.findViewById(R.id.thumbnail);
                // Gives the thumbnail a white background behind whatever image the fetcher loads
                // into it.
                thumbnail.setBackgroundResource(android.R.color.white);
                imageFetcher.loadImage(tvShow.getLargestImageUrl(), thumbnail);
            }
            return result;
        }
    }

}
