/*
 * Represents one channel as a list row, holding its id, title and language so callers can read
 * them back when a row is picked. newView inflates one of two row layouts, chosen by the
 * forceHorizontal flag given at construction. It then applies the app's custom font to the
 * inflated view.
 */
package com.lanrarix.android.app.widget.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.util.Fonts;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ChannelItem extends Item {
    final String id;
    final String title;
    final boolean forceHorizontal;
    protected final Language language;
    protected final Context context;



    public ChannelItem(Context c, String channelId, String title, Language lang, boolean forceHorizontal) {
        this.context = c;
        this.id = channelId;
        this.title = title;
        this.language = lang;
        this.forceHorizontal = forceHorizontal;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        ItemView itemView;
        // The flag is final, so every view this item inflates uses the same layout. True gives the
        // channel_item_view layout and false gives the phone layout.
        if(forceHorizontal) {
            itemView = createCellFromXml(context, R.layout.channel_item_view, parent);
        }else{
            itemView = createCellFromXml(context, R.layout.channel_phone_item_view, parent);
        }
        // Fonts can only be set once the layout is inflated. The cast relies on the inflated
        // ItemView also being a View.
        Fonts.setCustomFont((View) itemView, context.getAssets());
        return itemView;
    }

    public Language getLanguage() {
        return language;
    }

}
