/*
 * Binds a ThumbnailItem to a row. prepareItemView looks up the title, subtitle and thumbnail views
 * once, and setObject fills them for each item. setObject also asks the hosting activity's image
 * fetcher to load the item's thumbnail URL into the image view.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.util.ImageCacheActvitiy;

import greendroid.widget.item.Item;
import greendroid.widget.item.ThumbnailItem;
import greendroid.widget.itemview.ItemView;

/**
 * A row with a title, a subtitle and a thumbnail loaded by the activity's image fetcher.
 */
public class ThumbnailItemView extends RelativeLayout implements ItemView {
	private TextView textView;
	private TextView subtitleView;
	private ImageView thumbnailView;

	public ThumbnailItemView(Context context) {
		super(context);
	}

	public ThumbnailItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before setObject, which otherwise meets null fields; the inflated layout must
	 * contain the gd_text, gd_subtitle and gd_thumbnail ids.
	 */
	public void prepareItemView() {
		textView = (TextView) findViewById(R.id.gd_text);
		subtitleView = (TextView) findViewById(R.id.gd_subtitle);
		thumbnailView = (ImageView) findViewById(R.id.gd_thumbnail);
	}

	/**
	 * Any Item that is not a ThumbnailItem makes this cast throw. A null or empty drawableURL
	 * skips the image load.
	 */
	public void setObject(Item object) {
		ThumbnailItem item = (ThumbnailItem) object;
		textView.setText(item.text);
		subtitleView.setText(item.subtitle);
		// The context must be an ImageCacheActvitiy, or the cast throws.
		if (!Strings.isNullOrEmpty(item.drawableURL)) {
			((ImageCacheActvitiy) getContext()).getImageFetcher().loadImage(item.drawableURL, thumbnailView);
		}
	}
}
