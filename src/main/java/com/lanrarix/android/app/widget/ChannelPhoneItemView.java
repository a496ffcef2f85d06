/*
 * Simpler phone row that shows only a channel's title in black, with no show strip and no
 * background loading. prepareItemView looks up the title view and must run before setObject, which
 * casts the item to ChannelItem and sets the text.
 */
package com.lanrarix.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.widget.item.ChannelItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ChannelPhoneItemView extends RelativeLayout implements ItemView{
    private TextView title;

    public ChannelPhoneItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChannelPhoneItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelPhoneItemView(Context context) {
        super(context);
    }

    @Override
    public void prepareItemView() {
        title = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setObject(Item object) {
        // Any item of another type fails this cast with a ClassCastException.
        ChannelItem ci = (ChannelItem) object;
        title.setText(ci.getTitle());
        title.setTextColor(getResources().getColor(android.R.color.black));

    }
}
