/*
 * Loads one web page in a WebView under an action bar with an Up button. The page comes from the
 * intent's data URI unless a non-empty MODEL_ID extra holds a URL. In that case the extra wins,
 * and Up returns to the home activity instead of the preferences screen.
 */
package com.lanrarix.android.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.util.LanrarixLogger;

public class WebViewActivity extends ActionBarActivity {

	private static final LanrarixLogger logger = new LanrarixLogger(WebViewActivity.class);

	boolean isUpToPref = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the compat action bar picks it up.
		setTheme(R.style.Theme_LanrarixAppCompat);
		super.onCreate(savedInstanceState);
		
		LanrarixTracker tracker = new LanrarixTracker(this);
		tracker.onStart();
		
		// Window features must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.webview);
		
		getSupportActionBar().setLogo(R.drawable.ic_icon);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			WebView webView = (WebView)findViewById(R.id.webview);
			
			Uri url = getIntent().getData();	
			String modelUrl = getIntent().getStringExtra("com.lanrarix.android.app.MODEL_ID");
			if (!Strings.isNullOrEmpty(modelUrl)) {
				url = Uri.parse(modelUrl);
				isUpToPref = false;
			}
			
			String title = getIntent().getStringExtra("title");
			if (!Strings.isNullOrEmpty(title)) {
				getSupportActionBar().setTitle(title);
			}
			
			// The path is tracked as both page and title. If neither the data URI nor the extra
			// gives a URL, url is null here and the catch shows a toast instead.
			tracker.trackPageView(url.getPath(), url.getPath());
			
			webView.loadUrl(url.toString());
			
		} catch (Exception e) {
			Toast.makeText(this,  "Unable to load webview: " + e.getMessage(), Toast.LENGTH_LONG).show();
			logger.e("unable to load webview", e);
		}
	}
	
	@Override
	public void onResume() {
		Activities.onResume(this);
		super.onResume();
	}
	
	public Intent getUpIntent() {
		Intent i = new Intent();
		if (!isUpToPref) {
			i.setClass(this, ((LanrarixApplication)getApplication()).getHomeActivity());
		} else {
			i.setClass(this, PrefsActivity.class);
		}
		// CLEAR_TOP returns to an existing instance of the target and drops the activities above
		// it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	startActivity(getUpIntent());
	        return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
}
