/*
 * Hosts a navigation drawer, whose list is loaded from the server, and a content frame that shows
 * one fragment at a time. onCreate puts a loading row in the drawer, sets up the drawer toggle,
 * shows LoadingFragment in the content frame and starts ChannelsTask. When channels arrive, fixed
 * entries and one row per channel are appended and the first row is opened. Tapping a row calls
 * selectItem, which swaps in HomeFragment or ChannelFragment with the row's id and title as
 * arguments. onPostCreate may also show a dialog that offers to open a web page.
 */
package com.lanrarix.android.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.model.Channel;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.Fonts;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.widget.item.ChannelItem;
import com.lanrarix.android.app.widget.item.ProgressItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.List;

public class HomeActivity extends LanrarixActivity {
	protected static final LanrarixLogger logger = new LanrarixLogger(HomeActivity.class);
	protected final Handler handler = new Handler();
	protected ProgressItem progressItem;
	protected ItemAdapter adapter;
	protected List<Item> items = Lists.newArrayList();
	protected ListView drawerList; 
	protected boolean firstTime = true;
	/**
	 * Set to true when stored episode views exist and the watching row is added.
	 */
	protected boolean hasCurrentlyWatching = false;
	/**
	 * Subscription state, captured when the channel list loads successfully.
	 */
	protected boolean isSubscribed = false;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
			
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	drawerList = (ListView) findViewById(R.id.drawer_list);
    	drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    	progressItem = new ProgressItem(getResources().getString(R.string.loading), true);
    	items.add(progressItem);
    	
    	// Set the adapter for the list view
    	adapter = new ItemAdapter(this, items);
    	drawerList.setAdapter(adapter);
    	drawerList.setOnItemClickListener(new DrawerItemClickListener());
    	// The drawer icon uses its right-to-left variant when the language is Language.AR.
    	drawerToggle = new ActionBarDrawerToggle(this,	/* Host activity */
    											drawerLayout, /* DrawerLayout object */
    											getLanguageEnum() == Language.AR ? R.drawable.ic_drawer_light_rtl : R.drawable.ic_drawer_light, /* Navigation drawer icon to replace 'Up' caret */
    											R.string.drawer_open, /* "open drawer" description */
												R.string.drawer_close /* "close drawer" description */ 
    										); 
    	drawerToggle.syncState();
    	tracker.trackPageView("/home", "Home");
    	// LoadingFragment fills the content frame until selectItem replaces it with a channel
    	// fragment.
    	setLoading();
    	loadData();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// The toggle is told about configuration changes so its drawer indicator stays in step.
    	drawerToggle.onConfigurationChanged(newConfig);
    }
    
    protected void loadData() {
    	Executors.executeAsyncTask(new ChannelsTask());
    }
    
    class ChannelsTask extends AsyncTask<Void, Void, List<Channel>> {
    	@Override
    	protected List<Channel> doInBackground(Void... none) {
    		List<Channel> channels = null;
    		try {
    			channels = client.channels();
    		} catch (Throwable t) {
    			logger.e("Error", t);
    		}
    		return channels;
    	}
    	
    	@Override
    	protected void onPostExecute(List<Channel> channels) {
    		if (channels == null) {
    			adapter.insert(createTextItem(getResources().getString(R.string.unable_to_connect), "", ((LanrarixApplication) getApplication()).getHomeActivity()), adapter.getCount());
    		} else {		
    			isSubscribed = billing.isSubscribed();
    			adapter.insert(createChannelItem("home", getResources().getString(R.string.home), false), adapter.getCount());
    			
    			// The watching entry appears only when at least one episode view is stored.
    			if (database.getEpisodeViews().size() > 0) { 
    				adapter.insert(createChannelItem("watching", getResources().getString(R.string.currently_watching), false), adapter.getCount());
        			hasCurrentlyWatching = true;
    			}
    			
    			adapter.insert(createChannelItem("recent", getResources().getString(R.string.recent), false), adapter.getCount());
    			adapter.insert(createChannelItem("popular", getResources().getString(R.string.popular), false), adapter.getCount());
    			
    			for (Channel c : channels) {	    				
    				adapter.insert(createChannelItem(c.getId(), c.getTitle(getLanguageEnum()), false), adapter.getCount());
    			}
    		}
    		
    		adapter.remove(progressItem);
    		adapter.notifyDataSetChanged();
    		selectItem(0);
    		
    		// The flag is cleared right after the first automatic opening, whether or not the load
    		// succeeded, so later loads leave the drawer closed.
    		if (getBooleanPref("showDrawer", true)) { // Keep nagging until it's opened at least once
    			drawerLayout.openDrawer(drawerList);
        		setBooleanPref("showDrawer", false);
    		}
    	}
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
            // Every visible title is reset to normal, then the tapped row's title is made bold.
            // getChildCount covers only the views currently laid out.
            Fonts.setCustomFont(parent, getAssets());
            
            for (int i = 0; i < parent.getChildCount(); i++) {
            	View v = parent.getChildAt(i);
            	TextView textView  = (TextView) v.findViewById(R.id.title);
            	if (textView != null) {
                	Fonts.setTextViewFont(textView, Typeface.NORMAL);
            	}
            }
            
            Fonts.setTextViewFont((TextView) view.findViewById(R.id.title), Typeface.BOLD);
        }
    }
    
    private void setLoading() {
    	FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, new LoadingFragment()).commit();
    }
    
    /**
     * Only a ChannelItem with a non-empty id acts; any other row, or an id that is null or empty,
     * leaves the content frame and drawer unchanged.
     */
    private void selectItem(int position) {    	
    	Object item = adapter.getItem(position);
    	if (item instanceof ChannelItem) {   
    		ChannelItem channelItem = (ChannelItem) item;
    		String modelId = channelItem.getId();
    		
    		if (!Strings.isNullOrEmpty(modelId)) {
    	        Fragment fragment;
    	        
    	        if (modelId == "home") {
    	        	fragment = new HomeFragment();
    	        } else {
    	        	fragment = new ChannelFragment();
    	        }	
    	        
    	        // The fragment reads the model id from these arguments; ChannelFragment uses it
    	        // for the fetch and the tracked page path.
    	        Bundle args = new Bundle();
    	        args.putString("com.lanrarix.android.app.MODEL_ID", modelId);
    	        args.putString("com.lanrarix.android.app.ACTION_BAR_TITLE_ID", channelItem.getTitle());
    	        fragment.setArguments(args);
    
    	        // Insert the fragment by replacing any existing fragment
    	        FragmentManager fragmentManager = getSupportFragmentManager();
    	        // commitAllowingStateLoss lets this run from onPostExecute even after the activity
    	        // has saved its state, where commit() would throw IllegalStateException. The
    	        // replacement may then be lost if that state is restored.
    	        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    
    	        // Highlight the selected item, update the title, and close the drawer
    	        drawerList.setItemChecked(position, true);
    	        setTitle(channelItem.getTitle());
    	        drawerLayout.closeDrawer(drawerList);
    		}
    	}
    }
    
    @Override
    public void setTitle(CharSequence title) {   	
        // Titles go to the support action bar, so selectItem's setTitle call labels the bar with
        // the chosen row's title.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing again after onPostCreate matches the indicator to the drawer's restored open or
        // closed state.
        drawerToggle.syncState();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ThemeHolo));
        builder.setTitle("Bituro");
        builder.setIcon(R.drawable.ic_lanrarix_ar);
        
        // isFirstRun clears its flag on the first call, so the dialog never shows on the first
        // launch. From then on it shows each time onPostCreate runs while the package isn't
        // installed. The && skips the package check on the first launch.
        if (!isFirstRun() && !isBituroInstalled()) {
        	builder.setMessage("تطبيق رائع لربح المال والهدايا ورصيد PayPal \nهل تريد تحميل التطبيق؟");
        	// Back presses and outside touches don't dismiss the dialog; the negative button's
        	// null listener just closes it.
        	builder.setCancelable(false);

        	builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	            // ACTION_VIEW with the address leaves the choice of handling app to the
        	            // system.
        	            Intent i = new Intent(Intent.ACTION_VIEW);
        	            i.setData(Uri.parse("http://smarturl.it/bituro"));
        	            startActivity(i);
        	           }
        	       });
        	
        	builder.setNegativeButton("ليس الان", null);
        	AlertDialog bituroDialog = builder.create();
        	bituroDialog.show();
        }
    }   
       
	/**
	 * Reads and clears a flag in this activity's private preferences: it returns true on the first
	 * call and false on every later call, until that data is cleared.
	 */
	public final boolean isFirstRun() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
        
        if (isFirstRun) {            
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstRun", false);
            editor.commit();
        }
                
        return isFirstRun;
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for a package that isn't installed, which
	 * leaves the result false.
	 */
	public final boolean isBituroInstalled() {
		PackageManager pm = getPackageManager();
		boolean isBituroInstalled = false;
		
		try {
		    pm.getApplicationInfo("com.bituro.android.bituro", 0);
		    isBituroInstalled = true;
		} catch (final PackageManager.NameNotFoundException e) {}
		
		return isBituroInstalled;
	}
}
