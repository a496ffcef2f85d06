/*
 * A banner list row that shows only a thumbnail. Its height follows a 1100 by 350 shape scaled to
 * the display width, capped at half the display height. The constructors require an
 * ImageCacheActvitiy context, and tapping the row opens TvShowActivity with the model id from the
 * item's tag.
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

import com.google.common.base.Strings;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.TvShowActivity;
import com.lanrarix.android.app.activity.util.ImageCacheActvitiy;
import com.lanrarix.android.app.images.ui.LanrarixImageFetcher;
import com.lanrarix.android.app.images.ui.RecyclingImageView;

import greendroid.widget.item.Item;
import greendroid.widget.item.ThumbnailItem;
import greendroid.widget.itemview.ItemView;

public class ScrollItemView extends FrameLayout implements ItemView {
	private RecyclingImageView thumbnailView;
	private LanrarixImageFetcher imageFetcher;

	public ScrollItemView(Context context) {
		super(context, null);
		this.imageFetcher = ((ImageCacheActvitiy) context).getImageFetcher();
	}

	public ScrollItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.imageFetcher = ((ImageCacheActvitiy) context).getImageFetcher();
	}

	public void prepareItemView() {
		thumbnailView = (RecyclingImageView) findViewById(R.id.gd_thumbnail);
	}

	public void setObject(Item object) {
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		int width = (display.getWidth());

		// Example: on a 1080 by 1920 display, 1080 / 1100 * 350 is about 343.6, the cap is 960, so
		// the height is 343. On a 2560 by 1600 display, 814.5 is capped to 800.
		int height = ((int) (Math.min(width / 1100f * 350,
				(int) (display.getHeight() * 0.5f))));
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				height);
		setLayoutParams(layoutParams);

		final ThumbnailItem item = (ThumbnailItem) object;
		// With a null or empty URL, no image load is started for this bind.
		if (thumbnailView != null && !Strings.isNullOrEmpty(item.drawableURL)) {
			imageFetcher.loadImage(item.drawableURL, thumbnailView);
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), TvShowActivity.class);
				intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", "");
				intent.putExtra("com.lanrarix.android.app.MODEL_ID",
						(String) item.getTag(R.id.model_id));
				Activities.setSourceBounds(ScrollItemView.this, intent);
				getContext().startActivity(intent);
			}
		});
	}
}
