package com.lanrarix.android.app.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.common.collect.Lists;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.HomeActivity;
import com.lanrarix.android.app.activity.LoginSignupActivity_;
import com.lanrarix.android.app.activity.TvShowActivity;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.security.Account;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * a service that checks if there are new contents available and shows a notification.
 */
public class NotificationService extends Service {

    // ---------------------------------------------------------------------------------------------
    // properties
    // ---------------------------------------------------------------------------------------------
    private static final LanrarixLogger logger = new LanrarixLogger(NotificationService.class);
    /**
     * Held from handleIntent until onDestroy, so the CPU stays awake while the poll and image
     * download run.
     */
    private PowerManager.WakeLock wakeLock;
    private LanrarixClient client;
    private NotificationManager notificationMgr;

    // ---------------------------------------------------------------------------------------------
    // service methods
    // ---------------------------------------------------------------------------------------------
    /**
     * Service methods
     * @return IBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
	/**
	 * @return the id of the last notified tv show, or null
	 */
	public String getLastShowId() {
		// Null until the first poll that returns shows, so the first such poll always notifies.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("notification_last_tvshowid", null);
	}
	
	/**
	 * save the id of the last notified tv show
	 */
	public void saveLastShowId(String id) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("notification_last_tvshowid", id);
		// commit writes synchronously; it is called from doInBackground, so it runs off the main
		// thread.
		editor.commit();
	}
	
    
    /**
     * get language
     * @return String
     */
    public String getLanguage() {
    		return PreferenceManager.getDefaultSharedPreferences(this).getString("language", "ar");
    }
    
    
    /**
     * get language enum
     * @return Language
     */
    public Language getLanguageEnum() {
    		// Any stored value other than "en" maps to AR, including the default "ar".
    		return ("en".equals(this.getLanguage()))?Language.EN:Language.AR;
    }

    // ---------------------------------------------------------------------------------------------
    // private methods
    // ---------------------------------------------------------------------------------------------
    /**
     * handle intent
     * @param intent Intent
     */
    private void handleIntent(Intent intent) {
		// Acquired before the network check because every path below ends in stopSelf, and
		// onDestroy releases the lock.
		// One lock, not counted, serves every start, so the one release in onDestroy frees it.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (this.wakeLock == null) {
			this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationService");
			this.wakeLock.setReferenceCounted(false);
		}
		this.wakeLock.acquire();

		// check network availability
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active, available network the service stops without polling.
		if (manager == null || manager.getActiveNetworkInfo() == null || !manager.getActiveNetworkInfo().isAvailable()) {
			stopSelf();
		} else {
			 // create client
	        this.client = LanrarixClient.newInstance(this);
	        // create notification manager
	        this.notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        
	        // in case of not single show
	        if (!Activities.isSingleShow(this.getApplicationContext())) {
	        		// The task calls stopSelf in onPostExecute, so the service and its wake lock
	        		// live until the result is handled.
	        		new PollTask().execute();
	        } else {
	        		// nothing to poll, release the service and its wake lock
	        		stopSelf();
	        }
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		// Both the old and the new start callbacks share handleIntent.
		handleIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		handleIntent(intent);
		// If the process is killed, the service is not restarted until it is started explicitly
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.wakeLock != null)
			this.wakeLock.release();
	}

    // ---------------------------------------------------------------------------------------------
    // inner classes
    // ---------------------------------------------------------------------------------------------
	private class PollTask extends AsyncTask<Void, Void, PollResult> {

		/**
		 * Only the first show of the "recent" list is compared, so at most one show is returned.
		 * Its id is saved even when unchanged; an empty or null list saves nothing.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected PollResult doInBackground(Void... arg0) {
			// list of the new tv shows
            List<TvShow> newShows = Lists.newArrayList();
            // download last tv show list
            List<TvShow> tvshows = client.tvShows("recent");
            
            // check last id
            if ((tvshows != null) && (tvshows.size()>0)) {
            			// get last id
            			String id = getLastShowId();
            			// in case of new id
            			if ((id == null) ||  (!tvshows.get(0).getId().equals(id))) {
            				newShows.add(tvshows.get(0));
            			}
            			// save last id
            			saveLastShowId(tvshows.get(0).getId());
            }
            
            // preload image
            Bitmap icon = null;
			// The image is fetched only when a new show was found.
			if (newShows.size() == 1) {
				String url = newShows.get(0).getMediumImageUrl();
				logger.d("downloading url: " + url);
				try {
					// Any Throwable is caught, so a failed download or decode only means the
					// notification has no large icon.
					InputStream in = (InputStream) new URL(url).getContent();
					try {
						icon = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Resources res = getResources();
						int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
						int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
			
						// Cropped to the platform's large-icon size; before Honeycomb the bitmap
						// is used at its downloaded size.
						icon = ThumbnailUtils.extractThumbnail(icon, width, height);
					}

				} catch (Throwable e) {
					logger.e("unable to retrive url: " + url, e);
				}
			}
            return new PollResult(newShows, icon);
		}

		@Override
		protected void onPostExecute(PollResult pollresult) {
			List<TvShow> result = pollresult.shows;
			// display notification if required
			if ((result != null) && (result.size() > 0)) {
				AccountStore accountStore = new AccountStore(NotificationService.this);
				Account account = accountStore.getAccount();

				Intent resultIntent;
				// Without a stored account, tapping the notification opens login/signup instead of
				// home.
				if (account == null) {
					resultIntent = new Intent(NotificationService.this, LoginSignupActivity_.class);
				} else {
					resultIntent = new Intent(NotificationService.this, HomeActivity.class);
				}

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(NotificationService.this);
				// Adds the back stack
				stackBuilder.addParentStack(TvShowActivity.class);
				// Adds the Intent to the top of the stack
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT means a later notification updates the
				// existing pending intent rather than adding another.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,	PendingIntent.FLAG_UPDATE_CURRENT);

				// The plural form is chosen by the show count, and the first show's title in the
				// current language fills the format.
				String contentTitle = getResources().getQuantityString(R.plurals.item_notification, result.size(),
						result.get(0).getTitle(getLanguageEnum()));
				CharSequence contentText = getResources().getText(R.string.item_notification_c2a);

				NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(NotificationService.this)
						.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(R.drawable.ic_icon)
						.setContentIntent(resultPendingIntent);

				logger.d("poll results thumbnail: " + pollresult.thumbnail);
				if (pollresult.thumbnail != null) {
					logger.d("setting poll result to: " + pollresult.thumbnail);
					nBuilder.setLargeIcon(pollresult.thumbnail);
				}

				// Fixed id 0, so each new notification replaces the previous one instead of
				// stacking.
				notificationMgr.notify(0, nBuilder.build());
			}
			// stop it
			stopSelf();

		}

	}

	/**
	 * utilies class to transport both tv shows and poster
	 */
	private static class PollResult {

		List<TvShow> shows;
		Bitmap thumbnail;
		
		public PollResult(List<TvShow> shows, Bitmap thumbnail) {
			this.shows = shows;
			this.thumbnail = thumbnail;
		}
		
	}
	
}
