/*
 * A promo list row showing a thumbnail with an optional title and subtitle. Its height is a
 * fraction of the display height, taken from getScreenPercentage so subclasses can change it. The
 * constructors require the context to be an ImageCacheActvitiy and use its image fetcher, and
 * setObject also casts the context to Activity. Tapping the row opens TvShowActivity with the
 * model id stored in the item's tag.
 */
package com.lanrarix.android.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.TvShowActivity;
import com.lanrarix.android.app.activity.util.ImageCacheActvitiy;
import com.lanrarix.android.app.images.ui.LanrarixImageFetcher;
import com.lanrarix.android.app.images.ui.RecyclingImageView;

import greendroid.widget.item.Item;
import greendroid.widget.item.ThumbnailItem;
import greendroid.widget.itemview.ItemView;

public class PromoItemView extends FrameLayout implements ItemView {
	private TextView textView;
	private TextView subtitleView;
	private RecyclingImageView thumbnailView;
	private LanrarixImageFetcher imageFetcher;

	public PromoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// If the context does not implement ImageCacheActvitiy, this cast throws and the view
		// cannot be built.
		this.imageFetcher = ((ImageCacheActvitiy) context).getImageFetcher();
	}

	public PromoItemView(Context context) {
		super(context, null);
		this.imageFetcher = ((ImageCacheActvitiy) context).getImageFetcher();
	}

	/**
	 * Allow subclasses to make the PromoItem 40% of the screen as default.
	 */
	public float getScreenPercentage() {
		return 0.4f;
	}

	public void prepareItemView() {
		textView = (TextView) findViewById(R.id.gd_text);
		subtitleView = (TextView) findViewById(R.id.gd_subtitle);
		thumbnailView = (RecyclingImageView) findViewById(R.id.gd_thumbnail);
	}

	public void setObject(Item object) {
		// The height is recomputed on every bind. For example, a 1920 pixel tall display times 0.4
		// gives a 768 pixel row, and the 0.35 subclass gives 672. The float-to-int cast truncates
		// any fraction.
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		int height = (display.getHeight());
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				((int) (height * getScreenPercentage())));
		setLayoutParams(layoutParams);

		final ThumbnailItem item = (ThumbnailItem) object;
		// The null checks let a layout leave out the title, subtitle or thumbnail.
		if (textView != null) {
			textView.setText(item.text);
		}
		if (subtitleView != null) {
			subtitleView.setText(item.subtitle);
		}
		if (thumbnailView != null) {
			// The white background shows behind the thumbnail until the fetched image is set.
			thumbnailView.setBackgroundResource(android.R.color.white);
			imageFetcher.loadImage(item.drawableURL, thumbnailView);
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), TvShowActivity.class);
				// The title extra is empty. The model id comes from the item's tag under
				// R.id.model_id, and the String cast throws if the tag holds another type.
				intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", "");
				intent.putExtra("com.lanrarix.android.app.MODEL_ID",
						(String) item.getTag(R.id.model_id));
				Activities.setSourceBounds(PromoItemView.this, intent);
				getContext().startActivity(intent);
			}
		});
	}
}
