/*
 * Base list fragment for the app's screens. onAttach stores the host activity in context, and
 * onCreate then uses it to build the fragment's own HTTP client, billing client, database handle
 * and tracker, which relies on the attach-before-create lifecycle order. The item factories tag
 * each row with a target activity class and a model id. onListItemClick reads those tags back to
 * launch that activity with title and id extras. It clears the task stack when the target is the
 * home activity.
 */
package com.lanrarix.android.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.ChannelItem;
import com.lanrarix.android.app.widget.item.PromoItem;
import com.lanrarix.android.app.widget.item.ScrollItem;
import com.lanrarix.android.app.widget.item.SubscribeItem;
import com.lanrarix.android.app.widget.item.TextItem;
import com.lanrarix.android.app.widget.item.TvShowItem;

public abstract class LanrarixFragment extends ListFragment {
  private static final LanrarixLogger logger = new LanrarixLogger(
      LanrarixFragment.class);
  protected BillingClient billing;
  protected LanrarixClient client;
  protected LanrarixDatabase database;

  protected LanrarixTracker tracker;

  /**
   * Null until onAttach runs. Every factory and preference helper depends on it.
   */
  public Activity context;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    context = getActivity();

  }

  /**
   * Reads the same "language" preference as the activity and falls back to "ar" when it is unset.
   */
  public String getLanguage() {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
        "language", "ar");
  }

  public Language getLanguageEnum() {
    return "en".equals(getLanguage()) ? Language.EN : Language.AR;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requires the host activity to be a FragmentActivity.
    FragmentActivity activity = (FragmentActivity) context;
    client =
        LanrarixClient.newInstance(activity.getApplicationContext());
    billing = BillingClientFactory.newBillingClient(activity);
    database =
        ((LanrarixApplication) activity.getApplication()).getLanrarixDatabase();
    tracker = new LanrarixTracker(activity);

  }


  /**
   * Same tagging scheme as the activity's version. The untagged tag holds the class to open and
   * model_id holds the id extra.
   */
  protected TextItem createTextItem(String text, String id, Class<?> klass) {
    TextItem ti = new TextItem(text);
    ti.setTag(klass);
    ti.setTag(R.id.model_id, id);
    return ti;
  }

  /**
   * A show row always opens TvShowActivity with the show's id.
   */
  protected TvShowItem createTvShowItem(TvShow tvShow) {
    TvShowItem ti = new TvShowItem(context, tvShow, getLanguageEnum());
    ti.setTag(TvShowActivity.class);
    ti.setTag(R.id.model_id, tvShow.getId());
    return ti;
  }

  protected ScrollItem createScrollItem(String image, String id, Class<?> klass) {
    // The placeholder resource is transparent, so nothing shows until the image at the given URL
    // loads.
    ScrollItem ti = new ScrollItem(android.R.color.transparent, image);
    ti.setTag(klass);
    ti.setTag(R.id.model_id, id);
    return ti;
  }

  protected PromoItem createPromoItem(String headline, String category,
      String image, String id, Class<?> klass) {
    PromoItem ti =
        new PromoItem(headline, category, android.R.color.transparent, image);
    ti.setTag(klass);
    ti.setTag(R.id.model_id, id);
    return ti;
  }

  protected SubscribeItem createSubscriptionItem() {
    return new SubscribeItem();
  }

  protected ChannelItem createChannelItem(String id, String category,
      boolean forceHorizontal) {
    return new ChannelItem(context, id, category, getLanguageEnum(),
        forceHorizontal);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Inflated without a parent, so layout parameters from the container are not applied to the
    // root view.
    return inflater.inflate(R.layout.list_fragment, null);
  }


  public boolean isLowMemoryDevice() {
    return Activities.isLowMemoryDevice(context);
  }

  
  @SuppressLint("InlinedApi")
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Only greendroid TextItem rows navigate. Rows with a null or empty model id are ignored, and
    // so are rows that are not TextItems.
    Object object = l.getAdapter().getItem(position);
    if (object instanceof greendroid.widget.item.TextItem) {
      greendroid.widget.item.TextItem ti = (greendroid.widget.item.TextItem) object;
      String modelId = (String) ti.getTag(R.id.model_id);
      if (!Strings.isNullOrEmpty(modelId)) {
        Intent intent = new Intent(context, (Class<?>) ti.getTag());
        intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", ti.text);
        intent.putExtra("com.lanrarix.android.app.MODEL_ID", (String) ti.getTag(R.id.model_id));
        // When the target is the home activity, it is launched as a fresh task without animation.
        // From Honeycomb on, CLEAR_TASK also removes the other activities in the task.
        if (ti.getTag().equals(
            ((LanrarixApplication) context.getApplication()).getHomeActivity())) {
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(intent);
      }
    }
  }
  
  /**
   * Read from the grid_columns integer resource, so the value can differ by device configuration.
   * HomeFragment uses it to group promos into rows.
   */
  int getNumberOfColumns() {
    return context.getResources().getInteger(R.integer.grid_columns);
  }
}
