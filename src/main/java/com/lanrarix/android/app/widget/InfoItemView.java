/*
 * Shows a title and a subtitle that switches between two lines and up to 100 lines each time the
 * row is tapped. prepareItemView finds the views, applies the current state and installs the
 * toggle. setObject fills the text, hides both the toggle icon and the subtitle when there is no
 * subtitle, and puts the icon on the right for English and on the left otherwise. The expanded
 * flag lives in the view and is not reset in setObject, so a recycled row keeps its state for the
 * next item.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.widget.item.InfoItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class InfoItemView extends LinearLayout implements ItemView {
	private boolean expanded = false;
	private TextView textView;
	private GradientTextView subtitleView;
	private ImageView expandCollapseView;

	public InfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfoItemView(Context context) {
		this(context, null);
	}

	public void prepareItemView() {
		setOrientation(VERTICAL);
		textView = (TextView) findViewById(R.id.gd_text);
		subtitleView = (GradientTextView) findViewById(R.id.gd_subtitle);
		expandCollapseView = (ImageView) findViewById(R.id.expand_collapse);
		setupViews(expanded);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setupViews is given the new state before the flag flips. Both sides use
				// !expanded, so the view and the flag end up matching.
				setupViews(!expanded);
				expanded = !expanded;
			}
		});
	}

	private void setupViews(boolean expanded) {
		if (expanded) {
			expandCollapseView.setImageResource(R.drawable.ic_action_collapse);
			// Expanded shows up to 100 lines with a black end color. Collapsed shows 2 lines with
			// a white end color on the GradientTextView.
			subtitleView.setMaxLines(100);
			subtitleView.setEndColor(Color.BLACK);
		} else {
			expandCollapseView.setImageResource(R.drawable.ic_action_expand);
			subtitleView.setMaxLines(2);
			subtitleView.setEndColor(Color.WHITE);
		}
	}

	public void setObject(Item object) {
		final InfoItem item = (InfoItem) object;
		textView.setText(item.text);
		subtitleView.setText(item.subtitle);
		if (Strings.isNullOrEmpty(item.subtitle)) {
			expandCollapseView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.GONE);
		} else {
			expandCollapseView.setVisibility(View.VISIBLE);
			subtitleView.setVisibility(View.VISIBLE);
		}
		// The gravity is changed on the existing layout params object, and nothing here requests a
		// new layout.
		LayoutParams params = (LayoutParams) expandCollapseView
				.getLayoutParams();
		if (Activities.getLanguageEnum(getContext()) == Language.EN) {
			params.gravity = Gravity.RIGHT;
		} else {
			params.gravity = Gravity.LEFT;
		}
	}
}
