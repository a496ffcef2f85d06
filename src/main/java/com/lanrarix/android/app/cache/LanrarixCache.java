/*
 * Reads try the in-memory map first and fall back to the store, copying any store hit into memory;
 * writes go to both tiers. The constructor registers the instance for low-memory callbacks, and
 * those callbacks clear only the memory tier.
 */
package com.lanrarix.android.app.cache;

import android.content.Context;

import com.lanrarix.android.app.service.LanrarixStore;

import greendroid.app.GDApplication;
import greendroid.util.GDUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Two tiers: soft references in memory in front of LanrarixStore. Memory entries can vanish under
 * GC or a low-memory flush, and the store copy stays.
 */
public class LanrarixCache implements GDApplication.OnLowMemoryListener {

	private final LanrarixStore store;
	private final HashMap<String, SoftReference<String>> mSoftCache;

	public LanrarixCache(Context context) {
		store = new LanrarixStore(context);
		mSoftCache = new HashMap<String, SoftReference<String>>();
		GDUtils.getGDApplication(context).registerOnLowMemoryListener(this);
	}

	public String get(String id) {
		String rval = getMemory(id);
		if (rval == null) {
			rval = store.getString(id);
			// Only non-null store values are cached, so an id the store lacks is looked up in the
			// store again on every call.
			if (rval != null)
				putMemory(id, rval);
		}
		return rval;
	}

	private String getMemory(String id) {
		SoftReference<String> sref = mSoftCache.get(id);
		if (sref == null) {
			return null;
		}

		String item = sref.get();
		if (item == null) {
			// A cleared referent means the GC reclaimed the string; dropping the key stops dead
			// references from piling up in the map.
			mSoftCache.remove(id);
			return null;
		}
		return item;
	}

	public void put(String id, String val) {
		// A null value is ignored, so put(id, null) leaves any existing entry in place.
		if(val != null) {
			putMemory(id, val);
			store.store(id, val, false);
		}
	}

	/**
	 * Writes memory only, without touching the store.
	 */
	public void putMemory(String id, String val) {
		mSoftCache.put(id, new SoftReference<String>(val));
	}

	public void flush() {
		mSoftCache.clear();
	}

	@Override
	public void onLowMemoryReceived() {
		flush();
	}
}
