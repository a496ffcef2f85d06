/*
 * Binds one episode row of a list. setObject reads the EpisodeItem and the episode's stored
 * viewing record, then picks which of the play, preview and download controls show, based on
 * whether the item is paid for and on the DownloadQueue state: stored locally, downloading, queued
 * or none. prepareItemView must run before setObject, because setObject uses the text, subtitle
 * and free-preview views found there. Row taps and the play and preview buttons open the player
 * through startVideo. A long press on a locally stored episode offers deletion, and the download
 * button asks for confirmation before queueing.
 */
package com.lanrarix.android.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.activity.Activities;
import com.lanrarix.android.app.activity.VideoPlayerActivity;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.model.Episode;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.service.DownloadQueue;
import com.lanrarix.android.app.service.LanrarixStore;
import com.lanrarix.android.app.util.TimeStrings;
import com.lanrarix.android.app.widget.item.EpisodeItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class EpisodeItemView extends LinearLayout implements ItemView {
	/**
	 * Each row builds its own DownloadQueue from its context. setObject and the listeners ask it
	 * whether an episode's MP4 URL is stored locally, downloading or queued.
	 */
	private final DownloadQueue queue;
	private final LanrarixDatabase database;
	/**
	 * The three buttons are looked up again on every setObject call, not in prepareItemView.
	 */
	private ImageButton downloadBtn;
	private ImageButton playBtn;
	private TextView textView;
	private TextView subtitleView;
	private ImageButton previewBtn;
	private TextView availableOffline;
	private TextView freePreview;

	public EpisodeItemView(Context context) {
		this(context, null);
	}

	public EpisodeItemView(Context context, AttributeSet set) {
		super(context, set);
		queue = new DownloadQueue(context);
		// The application object must be an LanrarixApplication, or this cast fails when the row
		// is built.
		database = ((LanrarixApplication) context.getApplicationContext())
				.getLanrarixDatabase();

	}

	public void prepareItemView() {
		textView = (TextView) findViewById(R.id.gd_text);
		subtitleView = (TextView) findViewById(R.id.gd_subtitle);
		availableOffline = (TextView) findViewById(R.id.available_offline);
		freePreview = (TextView) findViewById(R.id.free_preview);
	}

	/**
	 * The MP4 download URL is the one key used to check local storage, remove the file and queue a
	 * download, so all three go through this method and stay in agreement.
	 */
	private String getVideoUrl(Episode episode) {
		return episode.getMp4Download();
	}

	public void setObject(Item object) {
		final EpisodeItem item = (EpisodeItem) object;
		textView.setText(item.text);
		// A null or empty title collapses the title view with GONE, so it takes no space.
		if (Strings.isNullOrEmpty(item.text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}

		subtitleView.setText(item.subtitle);

		// find all the download/play buttons:
		final Episode episode = item.getEpisode();
		// The lookup result decides, further down, whether the row shows the episode info or a
		// progress bar of how much was watched.
		EpisodeView view = database.getEpisodeView(episode.getId());
		downloadBtn = (ImageButton) findViewById(R.id.btn_download);
		playBtn = (ImageButton) findViewById(R.id.btn_play);
		previewBtn = (ImageButton) findViewById(R.id.btn_preview);

		// All optional controls start as GONE. The branches below only turn things on, so without
		// this reset a recycled row would keep buttons from the episode it showed before.
		previewBtn.setVisibility(View.GONE);
		playBtn.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.GONE);
		freePreview.setVisibility(View.GONE);
		View episodeInfo = findViewById(R.id.epsiode_info);
		View downloadContainer = findViewById(R.id.download_progress_container);
		ProgressBar progress = (ProgressBar) findViewById(R.id.download_progress);
		TextView timeLeft = (TextView) findViewById(R.id.timeLeft);
		episodeInfo.setVisibility(View.VISIBLE);
		// With a viewing record, the progress container replaces the episode info and the
		// time-left text is cleared. For example, percentageViewed 40 fills a default bar with a
		// maximum of 100 to 40 percent.
		if (view == null) {
			downloadContainer.setVisibility(View.GONE);
		} else {
			episodeInfo.setVisibility(View.GONE);
			downloadContainer.setVisibility(View.VISIBLE);
			progress.setProgress(view.percentageViewed);
			timeLeft.setText("");
		}
		// Paid items always get the play button. The download state is checked in this order:
		// local file, active download, queued, otherwise offer a download. The first match wins,
		// so an episode that is both local and queued shows as downloaded.
		if (item.isPaidFor()) {
			playBtn.setVisibility(View.VISIBLE);
			// getStreamOnly episodes get play but no download button.
			if (!episode.getStreamOnly()) {
				downloadBtn.setVisibility(View.VISIBLE);
			}
			if (queue.isAvailableLocally(getVideoUrl(episode))) {
				setDownloadedBtn(episode);
			} else if (queue.isDownloading(episode.getId())) {
				episodeInfo.setVisibility(View.GONE);
				downloadContainer.setVisibility(View.VISIBLE);
				setDownloadingBtn(episode);
				DownloadQueue.DownloadState downloadState = queue.getDownloadState(episode
						.getId());
				if (downloadState != null) {
					progress.setProgress(downloadState.percentage);
					timeLeft.setText(TimeStrings
							.durationToTimeString(downloadState.timeLeft));
				}
			} else if (queue.isQueued(episode.getId())) {
				setQueuedBtn(episode);
			} else {
				setDownloadBtn(episode, item);
			}
			// The free-preview label is only shown on paid items that are marked as a free
			// preview.
			if (item.isFreePreview()) {
				freePreview.setVisibility(View.VISIBLE);
			}
		} else {
			// Unpaid items get only the preview button, and play stays GONE.
			previewBtn.setVisibility(View.VISIBLE);
			setPreviewBtn(episode);
		}
		// The play listener is attached on every bind, even when playBtn is hidden.
		setPlayBtn(episode);
		subtitleView.postInvalidate();

		// A row tap starts the video only when the play or preview button is visible, so it
		// behaves like the visible button.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((playBtn.getVisibility() != View.GONE)
						|| (previewBtn.getVisibility() != View.GONE)) {
					startVideo(episode);
				}
			}
		});
		// One store per bind is captured by the delete dialog below.
		final LanrarixStore store = new LanrarixStore(getContext());
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The long press only acts when the file is stored locally. Otherwise it returns
				// false and leaves the press unhandled.
				if (queue.isAvailableLocally(getVideoUrl(episode))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(getContext(),
									R.style.ThemeHolo));
					builder.setMessage(
							getContext().getResources().getString(
									R.string.delete_dialog))
							.setCancelable(false)
							.setPositiveButton(
									getContext().getResources().getString(
											R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// After the file is removed, the same item is bound
											// again, so the row recomputes its buttons without the
											// local file.
											store.remove(getVideoUrl(episode));
											setObject(item);
										}
									})
							.setNegativeButton(
									getContext().getResources().getString(
											R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					// The press is used up, so the row's tap does not also start the video.
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * The user can tap the download button for an episode to queue the episode
	 * for download
	 * 
	 * Only paying users have this button.
	 */
	private void setDownloadBtn(final Episode episode, final EpisodeItem item) {
		// The language is read when the button is set up. It is used for the long title passed to
		// the queue.
		final Language lang = Activities.getLanguageEnum(getContext());

		availableOffline.setVisibility(View.GONE);
		downloadBtn.setImageResource(R.drawable.ic_download);
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(getContext(),
								R.style.ThemeHolo));
				builder.setMessage(
						getContext().getResources().getString(
								R.string.download_dialog))
						.setCancelable(false)
						.setPositiveButton(
								getContext().getResources().getString(
										R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// On confirmation the icon changes to the schedule icon at
										// once. The row is not bound again, so the other controls
										// only update on the next setObject.
										downloadBtn
												.setImageResource(R.drawable.ic_schedule);
										queue.add(episode.getId(),
												getVideoUrl(episode),
												episode.getLongTitle(lang),
												item.getTvShow().getId());
									}
								})
						.setNegativeButton(
								getContext().getResources().getString(
										R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}

	/**
	 * 
	 * Set the download button to distinguish a queued item. A different
	 * indicator than the episode being actively downloaded
	 */
	private void setQueuedBtn(final Episode episode) {
		availableOffline.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.VISIBLE);
		downloadBtn.setImageResource(R.drawable.ic_schedule);
		// A no-op listener replaces any download listener left over from an earlier bind, so a
		// queued episode cannot be queued twice from this button.
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * If the episode has been fully downloaded, don't allow the user to click
	 * on the button (Play should already be available).
	 */
	private void setDownloadedBtn(final Episode episode) {
		// INVISIBLE keeps the button's space, unlike GONE, so the row layout does not shift once
		// the download finishes.
		downloadBtn.setVisibility(View.INVISIBLE);
		availableOffline.setVisibility(View.VISIBLE);
	}

	/**
	 * If the episode is currently being downloaded for the user, a different
	 * indicator should be displayed
	 */
	private void setDownloadingBtn(Episode episode) {
		downloadBtn.setVisibility(View.VISIBLE);
		availableOffline.setVisibility(View.GONE);
		downloadBtn.setImageResource(R.drawable.ic_transfer);
		// A no-op listener here too, so tapping during a download does nothing.
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * The user can press the play button to start the video
	 */
	private void setPlayBtn(final Episode episode) {
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startVideo(episode);
			}
		});

	}

	private void setPreviewBtn(final Episode episode) {
		availableOffline.setVisibility(View.GONE);
		previewBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startVideo(episode);
			}
		});
	}

	/**
	 * The player receives only the episode id, under the MODEL_ID extra.
	 */
	private void startVideo(Episode episode) {
		Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
		intent.putExtra("com.lanrarix.android.app.MODEL_ID", episode.getId());
		getContext().startActivity(intent);
	}

}
