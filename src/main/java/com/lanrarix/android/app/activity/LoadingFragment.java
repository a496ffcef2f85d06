package com.lanrarix.android.app.activity;

import android.os.Bundle;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.ProgressItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.List;

/**
 * Shows a single indeterminate "loading" row and turns on the action bar spinner. The host context
 * must be an LanrarixActivity, or the cast fails.
 */
public class LoadingFragment extends LanrarixFragment {

    public final static LanrarixLogger logger = new LanrarixLogger(LoadingFragment.class);

    private ItemAdapter adapter;
    private ProgressItem progressItem;
    private List<Item> items = Lists.newArrayList();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressItem = new ProgressItem(getResources().getString(R.string.loading), true);
        items.add(progressItem);
        adapter = new ItemAdapter(context, items);
        setListAdapter(adapter);
        ((LanrarixActivity) context).setSupportProgressBarIndeterminateVisibility(true);
    }
}
