/*
 * Wraps one ImageFetcher sized from the activity's screen and forwards image loading, pause and
 * cache calls to it. The constructor does all the setup: it computes a target size, turns off
 * fade-in, shows white while an image loads, and attaches a cache named "images" with a
 * memory-cache size percent of 0.5 through the activity's support fragment manager. Every other
 * method only delegates to that fetcher.
 */
package com.lanrarix.android.app.images.ui;

import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.lanrarix.android.app.images.util.ImageCache;
import com.lanrarix.android.app.images.util.ImageFetcher;

public class LanrarixImageFetcher {

	private ImageFetcher imageFetcher;
	
	public LanrarixImageFetcher(FragmentActivity context) {
		
		// Image size
        // Get the screen height and width
        final DisplayMetrics displayMetrics = new DisplayMetrics();
    	context.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
    	int height = displayMetrics.heightPixels;
    	int width = displayMetrics.widthPixels;
    	// Use the largest dimension
    	int longest = (height > width ? height : width) / 2;

        imageFetcher = new ImageFetcher(context, longest);
        imageFetcher.setImageFadeIn(false);
        imageFetcher.setLoadingImage(android.R.color.white);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "images");
        cacheParams.setMemCacheSizePercent(0.5f);
        imageFetcher.addImageCache(context.getSupportFragmentManager(), cacheParams);

	}
	
	public void loadImage(Object data, ImageView imageView) {
		imageFetcher.loadImage(data, imageView);
	}

	
	public void setExitTasksEarly(boolean exitTasksEarly) {
		imageFetcher.setExitTasksEarly(exitTasksEarly);
	}

	public void setPauseWork(boolean pauseWork) {
		imageFetcher.setPauseWork(pauseWork);
	}

	public void flushCache() {
		imageFetcher.flushCache();
	}

	public void closeCache() {
		imageFetcher.closeCache();
	}
	
}
