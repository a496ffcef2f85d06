/*
 * A ThumbnailItemView for TV show rows. It adds lookups for the price and thumbnail views, skips
 * thumbnails on low-memory devices, and opens TvShowActivity for the model id in the item's tag on
 * tap.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.TvShowActivity;
import com.lanrarix.android.app.images.ui.RecyclingImageView;
import com.lanrarix.android.app.util.LanrarixLogger;

import greendroid.widget.item.Item;
import greendroid.widget.item.ThumbnailItem;

public class TvShowItemView extends ThumbnailItemView {
	private final static LanrarixLogger logger = new LanrarixLogger(
			TvShowItemView.class);

	public TvShowItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TvShowItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TvShowItemView(Context context) {
		super(context);
	}

	@Override
	public void prepareItemView() {
		// The parent's lookups run first, then this class finds its own price and thumbnail views.
		super.prepareItemView();
		priceView = (TextView) findViewById(R.id.price);
		thumbnailView = (RecyclingImageView) findViewById(R.id.gd_thumbnail);
	}

	TextView priceView;
	RecyclingImageView thumbnailView;

	public void setObject(Item object) {
		// Should the thumbnail load?
		final ThumbnailItem thumb = (ThumbnailItem) object;
		// On low-memory devices the thumbnail is hidden and the URL is cleared on the item itself
		// before the parent binds it, so no image is requested. The cleared URL stays cleared for
		// later binds, and nothing here makes the thumbnail visible again.
		if (Activities.isLowMemoryDevice(getContext())) {
			thumbnailView.setVisibility(View.GONE);
			thumb.drawableURL = null;
		}
		super.setObject(object);
		// This listener is set after super.setObject, so it replaces any click listener set
		// earlier on this view.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), TvShowActivity.class);
				intent.putExtra("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", "");
				intent.putExtra("com.lanrarix.android.app.MODEL_ID",
						(String) thumb.getTag(R.id.model_id));
				Activities.setSourceBounds(TvShowItemView.this, intent);
				getContext().startActivity(intent);
			}
		});
	}
}
