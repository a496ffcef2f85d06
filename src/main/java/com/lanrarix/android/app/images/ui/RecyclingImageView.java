/*
 * A plain ImageView subclass with the two constructors needed to build it in code or from a
 * layout.
 */
package com.lanrarix.android.app.images.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView the image fetcher loads into.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
