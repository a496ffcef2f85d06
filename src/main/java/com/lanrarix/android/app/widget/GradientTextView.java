/*
 * Shades the text with a vertical linear gradient from the current text colour at the top edge to
 * endColor at the bottom. The gradient is rebuilt after every layout because its length is the
 * view's height.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text fades from its text colour at the top to the end colour at the bottom.
 */
public class GradientTextView extends TextView {
	private int endColor;

	public GradientTextView(Context context) {
		this(context, null);
	}

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starting with the text colour makes the gradient a single colour until setEndColor is
		// called.
		endColor = getCurrentTextColor();
	}

	public void setEndColor(int endColor) {
		this.endColor = endColor;
		applyGradient();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The height is only known after layout; before that getHeight() is 0.
		applyGradient();
	}

	/**
	 * Reads the text colour at call time, so a later colour change only shows after the next
	 * layout or setEndColor.
	 */
	private void applyGradient() {
		getPaint().setShader(new LinearGradient(0, 0, 0, getHeight(), getCurrentTextColor(), endColor,
				Shader.TileMode.CLAMP));
	}
}
