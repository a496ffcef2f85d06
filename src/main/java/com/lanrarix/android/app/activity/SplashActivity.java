/*
 * Shows a splash screen while the profile and the channel data load in parallel background tasks,
 * then opens the home activity exactly once. A profile task and a channels task start together
 * with four fixed channel fetches, and the channels task then queues one fetch for each channel id
 * it gets back. The shared channelIds list shrinks as each fetch finishes, and the two volatile
 * flags record whether the profile and the channel list have arrived. Whichever task finds
 * everything done, or finds more than ten seconds gone, calls startApp. A missing login sends the
 * user to the login screen instead.
 */
package com.lanrarix.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.analytics.LanrarixTracker;
import com.lanrarix.android.app.billing.BillingClient;
import com.lanrarix.android.app.billing.BillingClientFactory;
import com.lanrarix.android.app.exception.LoggedOutException;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.AnonymousUser;
import com.lanrarix.android.app.model.Channel;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.model.User;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	private static final LanrarixLogger logger = new LanrarixLogger(SplashActivity.class);

	protected LanrarixClient client;
	/**
	 * Ids of channel fetches still pending; synchronized because fetches on worker threads remove
	 * from it while the main thread fills it.
	 */
	protected List<String> channelIds = Collections.synchronizedList(new ArrayList<String>());
	protected List<AsyncTask<?, ?, ?>> tasks = Lists.newArrayList();
	protected LanrarixTracker tracker;
	protected BillingClient billing;
	/**
	 * Channel count fixed when the list arrives, and the denominator of the progress percentage in
	 * ChannelTask.
	 */
	protected int totalChannels = 0;
	ProgressBar progressBar;
	long startTime;
	/**
	 * Both flags are written on the main thread in onPostExecute and read by fetches on worker
	 * threads, hence volatile.
	 */
	volatile boolean channelsLoaded = false;
	volatile boolean profileLoaded = false;
	/**
	 * Guarded by the synchronized startApp, so the home activity starts once even if several tasks
	 * finish together.
	 */
	boolean started = false;
	
	public <A, B, C> AsyncTask<A, B, C> trackTask(AsyncTask<A, B, C> task) {
		return task;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Baseline for the minimum splash pause in startApp and for the ten-second cutoff in
		// ChannelTask.
		startTime = System.currentTimeMillis();
		
		billing = BillingClientFactory.newBillingClient(this);
		billing.init();
		
		tracker = new LanrarixTracker(this);
		
		// In single-show mode no layout is set, so progressBar stays null and startApp goes
		// straight to the home activity with no pause.
		if (Activities.isSingleShow(this)) {
			startApp();
		} else {
			
			// When the app is unsupported, only a non-cancelable dialog is shown and its button
			// finishes the activity; nothing is loaded.
			if (!((LanrarixApplication)getApplication()).appFunctional()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ThemeHolo));
				builder.setIcon(R.drawable.ic_logo_ar)
			       .setTitle(" ")
			       .setMessage(getResources().getString(R.string.app_not_supported))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			               SplashActivity.this.finish();
			           }
			       });
				builder.create().show();
			} else {
			
				client = LanrarixClient.newInstance(getApplicationContext());
		
				setContentView(R.layout.splash);
				progressBar = (ProgressBar) findViewById(R.id.activity_splash_progress_bar);
				// Profile
				Executors.executeAsyncTask(trackTask(new ProfileTask()));
				
				// Channels
				Executors.executeAsyncTask(trackTask(new ChannelsTask()));
				
				// These fixed ids are fetched before the channel list exists; unless the list also
				// holds them, finishing removes nothing, but each can still trigger startApp or
				// the ten-second cutoff.
				Executors.executeAsyncTask(trackTask(new ChannelTask()), "featured");
				Executors.executeAsyncTask(trackTask(new ChannelTask()), "free");
				Executors.executeAsyncTask(trackTask(new ChannelTask()), "recent");
				Executors.executeAsyncTask(trackTask(new ChannelTask()), "popular");
			}

		}

	}
	
	@Override
	public void onResume() {
		Activities.onResume(this);
		super.onResume();
	}

	
	class ProfileTask extends AsyncTask<Void, Void, User> {
		@Override
		protected User doInBackground(Void... params) {
			
			User user = null;
			// A LoggedOutException leaves user null, which onPostExecute treats as signed out.
			try {
				user = client.profile();
			} catch (LoggedOutException e) {
				logger.e("Error", e);
			} catch (Throwable e) {
				// a failed request is no sign-out: the app starts without the profile
				logger.e("Error", e);
				user = new AnonymousUser(new JSONObject());
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// if we're not authenticated, go to signup screen
			if (user == null) {
				// Clears the session, then opens the login screen in a fresh task so Back cannot
				// return here; CLEAR_TASK needs API 11 or later.
				Activities.signout(SplashActivity.this);
				Intent i = new Intent(SplashActivity.this, LoginSignupActivity_.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				SplashActivity.this.startActivity(i);
				SplashActivity.this.finish();
			} else {
				tracker.setUser(user);
				profileLoaded = true;
				// Whichever of the profile path and the channel path finishes second starts the
				// app; this is the profile side of that check.
				if (channelsLoaded) {
					startApp();
				}
			}
		}
	}
	
	/**
	 * Launches the home activity only once; it can run on the main thread or on a worker thread.
	 */
	private synchronized void startApp() {
		if (!started) {
			started = true;
			if (progressBar != null) {

				long now = System.currentTimeMillis();
				// the pause is skipped on the main thread, which it would freeze
				if ( now - startTime < 2000 && Looper.myLooper() != Looper.getMainLooper()) { // 2 seconds
					try {
						progressBar.setProgress(98);
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
				
				for (AsyncTask<?, ?, ?> t: tasks) {
					if (!t.isCancelled()) {
						t.cancel(true);							
					}
				}
				progressBar.setProgress(98);
			}
		
			Intent intent = new Intent(SplashActivity.this, ((LanrarixApplication)getApplication()).getHomeActivity());
			intent.putExtra("show_plus", true);
			startActivity(intent);
			finish();
		}
	}
	
	class ChannelsTask extends AsyncTask<Void, Void, List<Channel>> {
		@Override
		protected List<Channel> doInBackground(Void... params) {
			List<Channel> channels = null;
			try {
				channels = client.channels();
				progressBar.setProgress(5);
			} catch (Throwable e) {
				logger.e("Error", e);
				// On failure the app starts at once from this worker thread, and the null return
				// makes onPostExecute do nothing.
				startApp();
			}
			return channels;
		}
	
		@Override
		protected void onPostExecute(List<Channel> channels) {
			if ( channels != null ) {
				
				// add channels
				for (Channel c: channels) {
					channelIds.add(c.getId());
				}
				
				totalChannels = channelIds.size();
				
				// fetch each channel
				for (Channel c: channels) {
					Executors.executeAsyncTask(trackTask(new ChannelTask()), c.getId());
				}
				channelsLoaded = true;
				// with no channel to fetch, no channel task is left to start the app
				if (channelIds.isEmpty() && profileLoaded) {
					startApp();
				}
			}
			
		}
	}

	class ChannelTask extends AsyncTask<String, Void, List<TvShow>> {
		@Override
		protected List<TvShow> doInBackground(String... channels) {
			List<TvShow> tvShows = null;
			try {
				tvShows = client.tvShows(channels[0]);
			} catch (Throwable e) {
				logger.e("Error", e);
			} finally {
				channelIds.remove(channels[0]);
				// Starts the app when the last pending fetch is done and both flags are set, or
				// once ten seconds have passed whatever is pending; repeat calls are absorbed by
				// the started flag.
				if ( ( channelIds.isEmpty() && channelsLoaded && profileLoaded) || (System.currentTimeMillis() - startTime) > 10000 ) {
					startApp();
				} else {
			        // Example: 10 channels with 4 still pending gives 60. Before the list arrives
			        // totalChannels is 0, and 0f/0f is NaN, which casts to 0.
			        int prog = (int)( ((float)(totalChannels - channelIds.size()) / (float)totalChannels) * 100 );
			        progressBar.setProgress(prog);
				}
			}

			return tvShows;
		}

	}
}
