/*
 * Plays one episode. onCreate builds the player and starts EpisodeTask, which fetches the episode
 * in the background and resolves it to a local file or a stream URI. Its onPostExecute then either
 * hands the episode to a connected cast device from the saved position and closes, or plays it
 * here from that position; in both cases RegisterPlayTask reports the play. PlaybackCallback turns
 * pauses and completion into EpisodeView rows through saveView, so the next play resumes where
 * this one stopped.
 */
package com.lanrarix.android.app.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;

import com.google.ads.interactivemedia.api.player.VideoAdPlayer;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.http.LanrarixClient;
import com.lanrarix.android.app.model.Episode;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.service.DownloadQueue;
import com.lanrarix.android.app.service.LanrarixStore;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;
import com.lanrarix.android.app.videoplayer.LanrarixVideoPlayer;

/**
 * Plays one episode (extra MODEL_ID): on the connected cast device, else the downloaded file when
 * there is one, else the stream.
 * Watch progress is stored as an EpisodeView when playback pauses or completes.
 */
public class VideoPlayerActivity extends Activity {

	private static final LanrarixLogger logger = new LanrarixLogger(VideoPlayerActivity.class);

	private LanrarixClient client;
	private LanrarixDatabase database;
	private LanrarixVideoPlayer player;
	private String episodeId;
	private String showId;
	private Language language;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = LanrarixClient.newInstance(this);
		database = ((LanrarixApplication) getApplication()).getLanrarixDatabase();
		episodeId = getIntent().getStringExtra("com.lanrarix.android.app.MODEL_ID");
		// The episode id must contain a '-': the show id is everything before the last one, so
		// "abc-12" gives "abc".
		showId = episodeId.substring(0, episodeId.lastIndexOf('-'));
		language = Activities.getLanguageEnum(this);

		player = new LanrarixVideoPlayer(this);
		player.setMediaController(new MediaController(this));
		player.addCallback(new PlaybackCallback());
		setContentView(player);

		// Loading runs off the UI thread; the player stays empty until EpisodeTask.onPostExecute
		// gives it a URI.
		Executors.executeAsyncTask(new EpisodeTask(), episodeId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing reaches PlaybackCallback.onPause, which stores the position.
		if (player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	public void onDestroy() {
		// Ends the player's progress polling.
		player.stopAd();
		super.onDestroy();
	}

	private void showErrorAndFinish() {
		Toast.makeText(this, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Upserts by episode, so each episode keeps one row with its latest percentage, position and
	 * save time.
	 */
	private void saveView(int percentage, int position) {
		database.upsertEpisodeView(new EpisodeView(episodeId, showId, percentage, position, System.currentTimeMillis()));
	}

	class PlaybackCallback implements VideoAdPlayer.VideoAdPlayerCallback {

		@Override
		public void onPlay() {
		}

		@Override
		public void onPause() {
			// The duration is 0 or less until the video is prepared, and the guard avoids dividing
			// by it. Example: position 30000 of 120000 stores 25 percent with position 30000.
			long duration = player.getDuration();
			if (duration > 0) {
				int position = (int) player.getCurrentPosition();
				saveView((int) (position * 100 / duration), position);
			}
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onComplete() {
			// Watched to the end; a later play starts from the beginning.
			saveView(100, 0);
		}

		@Override
		public void onError() {
			showErrorAndFinish();
		}

		@Override
		public void onProgress(int currentTime, int duration) {
		}
	}

	/**
	 * Resolves the episode to a playable URI off the UI thread. It keeps episode for
	 * onPostExecute, which needs its media info for casting.
	 */
	class EpisodeTask extends AsyncTask<String, Void, Uri> {
		private Episode episode;

		@Override
		protected Uri doInBackground(String... ids) {
			try {
				episode = client.episode(ids[0]);
				String download = episode.getMp4Download();
				// A downloaded copy wins over streaming; the lookup is keyed by the MP4 download
				// URL.
				if (new DownloadQueue(VideoPlayerActivity.this).isAvailableLocally(download)) {
					return Uri.fromFile(new LanrarixStore(VideoPlayerActivity.this).getFile(download));
				}
				return Uri.parse(episode.toMobileMediaInfo(language).getContentId());
			} catch (Throwable e) {
				logger.e("unable to load episode " + ids[0], e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Uri uri) {
			// The user may have left while the episode loaded, and then nothing is started.
			if (isFinishing()) {
				return;
			}
			if (uri == null) {
				showErrorAndFinish();
				return;
			}
			// The saved view's startIndex is the resume position; with no saved view, playback
			// starts at 0.
			EpisodeView view = database.getEpisodeView(episodeId);
			VideoCastManager castManager = LanrarixApplication.getCastManager(VideoPlayerActivity.this);
			if (castManager.isConnected()) {
				// The TV plays it; the other screens' mini controller shows what is casting.
				castManager.loadMedia(episode.toTvMediaInfo(language), true, view == null ? 0 : view.startIndex);
				finish();
			} else {
				player.setVideoURI(uri);
				if (view != null) {
					player.seekTo(view.startIndex);
				}
				player.start();
			}
			Executors.executeAsyncTask(new RegisterPlayTask(), episodeId);
		}
	}

	/**
	 * Reports the play to the server; failures are only logged, so they never stop playback.
	 */
	class RegisterPlayTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... ids) {
			try {
				client.registerPlay(ids[0]);
			} catch (Throwable e) {
				logger.e("unable to register play " + ids[0], e);
			}
			return null;
		}
	}
}
