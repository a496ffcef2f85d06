/*
 * A PromoItemView whose row height is 35 percent of the display height instead of the base 40
 * percent.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImagePromoItemView extends PromoItemView {
	public ImagePromoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImagePromoItemView(Context context) {
		super(context, null);
	}

	@Override
	public float getScreenPercentage() {
		return 0.35f;
	}
}
