package com.lanrarix.android.app.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrarix.android.app.LanrarixApplication;

import java.util.Map;

public class Fonts {

	/**
	 * Loaded once from assets and shared by all views; null until setCustomFont(View,
	 * AssetManager) runs with a non-empty font map.
	 */
	private static Typeface arabic;
	private static Typeface english;

	/**
	 * apply the custom font to the first len children of the group
	 * 
	 * @param v
	 * @param len
	 */
	private static void processViewGroup(ViewGroup v, int len) {
		// Recurses into nested groups, so every TextView in the tree gets the font.
		for (int i = 0; i < len; i++) {
			View c = v.getChildAt(i);
			if (c instanceof TextView) {
				setCustomFont((TextView) c);
			} else if (c instanceof ViewGroup) {
				setCustomFont((ViewGroup) c);
			}
		}
	}

	/**
	 * set font for text view
	 * 
	 * @param c
	 * @param style
	 */
	public static void setTextViewFont(TextView c, int style) {
		// Chosen by the view's resource locale; any language other than Arabic gets the English
		// face.
		if ("ar".equalsIgnoreCase(c.getResources().getConfiguration().locale.getLanguage())) {
			c.setTypeface(arabic, style);
		} else {
			c.setTypeface(english, style);
		}
	}

	/**
	 * @param c
	 */
	private static void setCustomFont(TextView c) {
		// set custom font depending on locale
		if ("ar".equalsIgnoreCase(c.getResources().getConfiguration().locale.getLanguage())) {
			c.setTypeface(arabic);
		} else {
			c.setTypeface(english);
		}
	}

	/**
	 * set custom font resources
	 * 
	 * @param topView
	 * @param assetsManager
	 */
	public static void setCustomFont(View topView, AssetManager assetsManager) {
		if (topView != null) {
			// get config from app
			LanrarixApplication app = (LanrarixApplication) topView.getContext().getApplicationContext();
			Map<String, String> fonts = app.getFonts();

			// check and init in case
			if (!fonts.isEmpty()) {
				boolean res = false;
				// Both faces are reloaded if either is missing; the map must supply asset paths
				// under "ar" and "en".
				if ((arabic == null) || (english == null)) {
					res = true;
				} else {
					res = false;
				}

				// init font in case
				if (res) {
					arabic = Typeface.createFromAsset(assetsManager, fonts.get("ar"));
					english = Typeface.createFromAsset(assetsManager, fonts.get("en"));
				}

				if (topView instanceof ViewGroup) {
					setCustomFont((ViewGroup) topView);
				} else if (topView instanceof TextView) {
					setCustomFont((TextView) topView);
				}
			}
		}
	}

	/**
	 * set custom font
	 * 
	 * @param v
	 */
	private static void setCustomFont(ViewGroup v) {
		int len = v.getChildCount();
		processViewGroup(v, len);
	}

	public static SpannableString toSpannableString(String s) {
		SpannableString st = new SpannableString(s);
		// If fonts have not been loaded, the string is returned without a span.
		if (arabic != null)
			st.setSpan(new CustomTypefaceSpan("", arabic), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return st;
	}

}
