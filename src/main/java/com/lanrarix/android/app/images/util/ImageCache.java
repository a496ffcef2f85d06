package com.lanrarix.android.app.images.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A memory cache of bitmaps by URL, sized in kilobytes as a share of the maximum heap.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> memCache;

	public ImageCache(ImageCacheParams params) {
		int kilobytes = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		memCache = new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public Bitmap get(String url) {
		return memCache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		memCache.put(url, bitmap);
	}

	public void clear() {
		memCache.evictAll();
	}

	public static class ImageCacheParams {
		private float memCacheSizePercent = 0.1f;

		public ImageCacheParams(Context context, String uniqueName) {
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}
}
