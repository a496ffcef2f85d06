/*
 * A list row that prompts the user to subscribe. The text and button label are fixed resources,
 * and the bound item is never read. Both the button and the whole row start a subscription
 * purchase through ActivityExt, which needs the context to be an Activity.
 */
package com.lanrarix.android.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.ActivityExt;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class SubscribeItemView extends RelativeLayout implements ItemView {
	Button buyButton;
	TextView msg;

	public SubscribeItemView(Context context) {
		this(context, null);
	}

	public SubscribeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void prepareItemView() {
		buyButton = (Button) findViewById(R.id.buy_button);
		msg = (TextView) findViewById(R.id.gd_text);
		// Until setObject replaces it, this no-op listener makes row taps do nothing.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	public void setObject(Item object) {
		msg.setText(R.string.subscribe);
		buyButton.setText(R.string.subscribe_c2a);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast to Activity throws if the view was built from a context that is not an
				// Activity.
				new ActivityExt((Activity) getContext())
						.requestSubscriptionPurchase();
			}
		});
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ActivityExt((Activity) getContext())
						.requestSubscriptionPurchase();
			}
		});
	}
}
