/*
 * A two-level image cache. Bitmaps sit in a memory LRU keyed by URL, and the raw downloaded bytes
 * sit in files named by the URL's SHA-1 hex under a cache folder. Disk reads touch each file's
 * modification time, and flush uses those times to delete the least recently used files beyond 10
 * MiB.
 */
package com.lanrarix.android.app.images.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A memory cache of bitmaps by URL, sized in kilobytes as a share of the maximum heap, over a disk
 * cache of the fetched image files in a folder of the device's cache storage, named by the SHA-1
 * hex of the URL.
 */
public class ImageCache {
	private static final LanrarixLogger logger = new LanrarixLogger(ImageCache.class);
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final LruCache<String, Bitmap> memCache;
	private final File diskCacheDir;

	public ImageCache(ImageCacheParams params) {
		// The memory budget in kilobytes. With the default 0.1 and a 64 MiB heap, 0.1 × 67108864 /
		// 1024 rounds to 6554.
		int kilobytes = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		memCache = new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A bitmap's cost in kilobytes, at least 1 so tiny images still count; 800 row
				// bytes × 100 rows gives 78.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
		diskCacheDir = params.diskCacheDir;
	}

	public Bitmap get(String url) {
		return memCache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		memCache.put(url, bitmap);
	}

	/**
	 * The image file fetched before, or null. Marks it as used.
	 */
	public byte[] getFromDisk(String url) {
		File file = diskFile(url);
		if (!file.isFile()) {
			return null;
		}
		try {
			// Touching the file keeps recently used images at the front when flush sorts by this
			// time.
			file.setLastModified(System.currentTimeMillis());
			return Files.toByteArray(file);
		} catch (IOException e) {
			logger.e("Could not read " + url, e);
			return null;
		}
	}

	/**
	 * Written to a temporary file first, so that a reader never sees half an image.
	 */
	public void addToDisk(String url, byte[] bytes) {
		File file = diskFile(url);
		// The thread id in the name keeps two threads writing the same URL from sharing one
		// temporary file.
		File tmp = new File(diskCacheDir, file.getName() + ".tmp" + Thread.currentThread().getId());
		try {
			diskCacheDir.mkdirs();
			Files.write(bytes, tmp);
			// On a failed rename, the temporary copy is dropped.
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (IOException e) {
			logger.e("Could not keep " + url, e);
		}
	}

	/**
	 * Trims the disk cache to its size, deleting the files used longest ago, off the UI thread
	 * (screens call it as they pause).
	 */
	public void flush() {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File[] files = diskCacheDir.listFiles();
				if (files == null) {
					return;
				}
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						// Sorts newest first, so the walk below keeps the most recently used
						// files.
						return b.lastModified() < a.lastModified() ? -1 : b.lastModified() == a.lastModified() ? 0 : 1;
					}
				});
				long total = 0;
				for (File file : files) {
					total += file.length();
					// Once the running total passes the limit, this file and every older one after
					// it are deleted, because the total only grows.
					if (total > DISK_CACHE_SIZE) {
						file.delete();
					}
				}
			}
		});
	}

	/**
	 * Trims the disk cache and empties the memory cache.
	 */
	public void close() {
		flush();
		// The memory cache empties now, while the disk trim runs later on the pool.
		memCache.evictAll();
	}

	private File diskFile(String url) {
		return new File(diskCacheDir, Hashing.sha1().hashString(url, Charsets.UTF_8).toString());
	}

	public static class ImageCacheParams {
		private float memCacheSizePercent = 0.1f;
		private final File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}
}
