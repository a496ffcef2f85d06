/*
 * Fills ImageViews from image URLs. loadImage uses a memory hit at once; otherwise it shows the
 * loading image and starts a BitmapTask. The task waits while work is paused, reads the bytes from
 * the disk cache or the network, and decodes them downsampled toward imageSize. It then stores the
 * bitmap in memory and sets it if the view still wants that URL. Screens steer tasks with
 * setPauseWork and setExitTasksEarly, and trim or close the cache through flushCache and
 * closeCache.
 */
package com.lanrarix.android.app.images.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.google.common.io.ByteStreams;
import com.lanrarix.android.app.util.Executors;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads image URLs into ImageViews off the UI thread, scaled down to about the given size and
 * kept in an ImageCache (memory, and the fetched files on disk).
 */
public class ImageFetcher {
	private static final LanrarixLogger logger = new LanrarixLogger(ImageFetcher.class);

	private final Resources resources;
	private final int imageSize;
	private ImageCache imageCache;
	private int loadingResId;
	private boolean fadeIn = true;
	/**
	 * Volatile because the UI thread sets it while tasks read it in the background.
	 */
	private volatile boolean exitTasksEarly = false;
	/**
	 * Guarded by pauseLock, which tasks wait on while this is true.
	 */
	private boolean pauseWork = false;
	private final Object pauseLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		this.resources = context.getResources();
		this.imageSize = imageSize;
	}

	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	public void loadImage(Object data, ImageView imageView) {
		// Null or empty data leaves the view and its tag unchanged.
		if (data == null || data.toString().length() == 0) {
			return;
		}
		String url = data.toString();
		// The tag marks the URL the view now wants. A task for an older URL sees a different tag
		// and sets nothing, which matters for recycled list rows.
		imageView.setTag(url);
		Bitmap bitmap = imageCache == null ? null : imageCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(loadingResId);
		Executors.executeAsyncTask(new BitmapTask(imageView), url);
	}

	/**
	 * Tasks that have not finished yet set nothing while this is true.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		// Also wakes paused tasks, so when exiting they return at once instead of waiting.
		setPauseWork(false);
	}

	/**
	 * Background work waits while paused.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork) {
				// Wakes every task waiting in doInBackground so it rechecks the flag.
				pauseLock.notifyAll();
			}
		}
	}

	public void flushCache() {
		if (imageCache != null) {
			imageCache.flush();
		}
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.close();
		}
	}

	/**
	 * From the disk cache when it holds the image, else from the network into it.
	 */
	private Bitmap download(String url) throws IOException {
		byte[] bytes = imageCache == null ? null : imageCache.getFromDisk(url);
		if (bytes == null) {
			InputStream in = new URL(url).openStream();
			try {
				bytes = ByteStreams.toByteArray(in);
			} finally {
				in.close();
			}
			if (imageCache != null) {
				imageCache.addToDisk(url, bytes);
			}
		}
		// The first pass reads only the size, without allocating pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		int sampleSize = 1;
		// Doubles the sample size while both halved sides stay at least imageSize. A 1600×1200
		// image at size 300 stops at 4 and decodes to 400×300.
		while (options.outWidth / (sampleSize * 2) >= imageSize
				&& options.outHeight / (sampleSize * 2) >= imageSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private class BitmapTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private String url;

		BitmapTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			synchronized (pauseLock) {
				// The loop rechecks both flags after each wake-up; exiting early ends the wait
				// even while paused.
				while (pauseWork && !exitTasksEarly) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						// An interrupted wait gives up this image.
						return null;
					}
				}
			}
			if (exitTasksEarly) {
				return null;
			}
			try {
				Bitmap bitmap = download(url);
				// Only the memory cache is filled here; download has already written the disk
				// copy.
				if (bitmap != null && imageCache != null) {
					imageCache.put(url, bitmap);
				}
				return bitmap;
			} catch (IOException e) {
				logger.e("Could not load " + url, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null || exitTasksEarly || !url.equals(imageView.getTag())) {
				return;
			}
			if (fadeIn) {
				TransitionDrawable td = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(resources, bitmap) });
				imageView.setImageDrawable(td);
				// Fades from transparent to the image over 200 ms.
				td.startTransition(200);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
