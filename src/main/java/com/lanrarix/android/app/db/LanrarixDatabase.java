/*
 * Keeps purchases, episode views and show JSON in a local SQLite database, with concurrent maps in
 * front of some reads. The helper builds or migrates the schema when the constructor opens the
 * writable database. Upserts write the row and then refresh the matching cache. Reads check the
 * cache, query on a miss and cache what they load. Deletes remove both the row and the cache
 * entry. The transaction methods pass straight through to the same connection, so callers can
 * group several upserts.
 */
package com.lanrarix.android.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanrarix.android.app.billing.LanrarixPurchase;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.TvShow;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

public class LanrarixDatabase {

	private static final String[] PRICES_COLUMNS = { "_id", "_price", "_extId", "_free" };
	private static final String[] PURCHASED_COLUMNS = { "_id", "_price", "_extId", "_purdate" };
	private static final String[] TVSHOWS_COLUMNS = { "_id", "_json" };
	private static final String[] EPISODE_VIEWS_COLUMNS = {"_id", "_tvshow", "_startIndex", "_percentage", "_when"};
	/**
	 * Sentinel cached for ids that have no purchased row, so repeated lookups of an unbought id
	 * skip the query; getPurchase compares against it with equals and returns null instead.
	 */
	private static final LanrarixPurchase NULL_PURCHASE = new LanrarixPurchase("NULL", "NULL", "NULL", 0L, "NULL");

	/**
	 * Purchases sit behind soft references and can be reclaimed, while episode views are held
	 * strongly until deleted.
	 */
	Map<String, SoftReference<LanrarixPurchase>> purchaseCache = Maps.newConcurrentMap();
	Map<String, Object> pricesCache = Maps.newConcurrentMap();
	Map<String, EpisodeView> episodeViewCache = Maps.newConcurrentMap();

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public LanrarixDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening here runs onCreate or onUpgrade on the calling thread if the file is new or
		// older than the helper's version.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Standard Android pattern: begin, do the writes, call setTransactionSuccessful, then
	 * endTransaction; ending without the success call rolls the writes back.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public void upsertTvShow(TvShow tvShow) {
		ContentValues util = new ContentValues();
		util.put("_id", tvShow.getId());
		util.put("_json", tvShow.getJson());
		// replace is INSERT OR REPLACE keyed on the primary key _id, so the whole row is
		// overwritten.
		mDb.replace("tvshows", null, util);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// Raising the version number makes existing installs run onUpgrade on next open.
			super(context, "lanrarix.db", null, 13);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Below 10 every table is dropped and rebuilt, losing all stored data; 10 and 11
			// rebuild only episode_views. An old version of 12 matches neither branch, so its
			// tables stay as they are.
			if (oldVersion < 10) {
				Log.i("LanrarixDatabase", "Database upgrade from old: " + oldVersion + " to: " + newVersion);
				db.execSQL("DROP TABLE IF EXISTS prices");
				db.execSQL("DROP TABLE IF EXISTS purchased");
				db.execSQL("DROP TABLE IF EXISTS tvshows");
				db.execSQL("DROP TABLE IF EXISTS episode_views");
				createTables(db);
			} else if (oldVersion == 10 || oldVersion == 11) {
				db.execSQL("DROP TABLE IF EXISTS episode_views");
				createEpisodeViewsTable(db);
			}
		}

		private void createTables(SQLiteDatabase db) {
			Log.i("LanrarixDatabase", "Creating database");
			db.execSQL("CREATE TABLE prices(_id TEXT PRIMARY KEY, _extId TEXT, _price TEXT, _free INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, _extId TEXT, _purdate INTEGER, _price TEXT)");
			db.execSQL("CREATE TABLE tvshows(_id TEXT PRIMARY KEY, _json TEXT)");
			createEpisodeViewsTable(db);
		}

		private void createEpisodeViewsTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE episode_views(_id TEXT PRIMARY KEY, _tvshow TEXT, _percentage INTEGER, _startIndex INTEGER, _when INTEGER)");
		}
	}

	public TvShow getTvShow(String lanrarixId) {
		TvShow tvShow = null;
		Cursor c = mDb.query("tvshows", TVSHOWS_COLUMNS, "_id=?", new String[] { lanrarixId }, null, null, null);
		// _id is the primary key, so there is at most one row.
		if (c.moveToFirst()) {
			String json = c.getString(c.getColumnIndex("_json"));
			tvShow = new TvShow(json);
		}
		c.close();
		return tvShow;
	}
	
	public void upsertPurchase(LanrarixPurchase purchase) {
		ContentValues util = new ContentValues();
		util.put("_id", purchase.lanrarixId);
		util.put("_extId", purchase.purchaseId);
		util.put("_price", purchase.price);
		util.put("_purdate", purchase.purchaseDate.getTime());
		mDb.replace("purchased", null, util);
		// Overwrites any cached NULL_PURCHASE sentinel for this id, so the next getPurchase sees
		// the new purchase.
		purchaseCache.put(purchase.lanrarixId, new SoftReference<LanrarixPurchase>(purchase));		
	}
	
	public LanrarixPurchase getPurchase(String lanrarixId) {
		SoftReference<LanrarixPurchase> srp = purchaseCache.get(lanrarixId);
		LanrarixPurchase p = null;
		if(srp != null) {
			p = srp.get();
			// The referent was reclaimed; clearing the entry lets the query below run.
			if(p == null)
				purchaseCache.remove(lanrarixId);
		}
		if (p == null) {
			Cursor c = mDb.query("purchased", PURCHASED_COLUMNS, "_id= ?", new String[] { lanrarixId }, null, null, null);
			if (c.moveToFirst()) {
				p = new LanrarixPurchase(c.getString(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("_extId")), c.getString(c.getColumnIndex("_price")),
						c.getLong(c.getColumnIndex("_purdate")), "");
				purchaseCache.put(p.lanrarixId, new SoftReference<LanrarixPurchase>(p));
			}
			else {
				// Remember the miss; it lasts until upsertPurchase, deletePurchase or the GC
				// clears the entry.
				purchaseCache.put(lanrarixId, new SoftReference<LanrarixPurchase>(NULL_PURCHASE));
			}
			c.close();
		}
		if(p != null && p.equals(NULL_PURCHASE))
			p = null;
		return p;
	}

	public void deletePurchase(String sku) {
		mDb.delete("purchased", "_id=?", new String[] {sku});
		// With the entry gone, the next getPurchase queries the table and caches a sentinel.
		purchaseCache.remove(sku);
	}
	
	public void upsertEpisodeView(EpisodeView episodeView) {
		ContentValues util = new ContentValues();
		util.put("_id", episodeView.episodeId);
		util.put("_tvshow", episodeView.tvshowId);
		util.put("_percentage", episodeView.percentageViewed);
		util.put("_startIndex", episodeView.startIndex);
		util.put("_when", episodeView.when);
		mDb.replace("episode_views", null, util);
		// The cache holds the caller's own object, not a copy built from the row.
		episodeViewCache.put(episodeView.episodeId, episodeView);		
	}
	
	public void deleteEpisodeView(String episodeId) {
		mDb.delete("episode_views", "_id=?", new String[] {episodeId});
		episodeViewCache.remove(episodeId);
	}
	
	public List<EpisodeView> getEpisodeViews() {
		List<EpisodeView> episodeViews = Lists.newArrayList();
		// Newest views first by _when; every row read also refreshes its cache entry.
		Cursor c = mDb.query("episode_views", EPISODE_VIEWS_COLUMNS, null, null, null, null, "_when DESC");
		while (c.moveToNext()) {
			EpisodeView p = new EpisodeView(
				c.getString(c.getColumnIndex("_id")), // episodeId
				c.getString(c.getColumnIndex("_tvshow")), // showId
				c.getInt(c.getColumnIndex("_percentage")), // percent
				c.getInt(c.getColumnIndex("_startIndex")), // start
				c.getLong(c.getColumnIndex("_when"))); // when
				episodeViewCache.put(p.episodeId, p);
				episodeViews.add(p);
		} 
		c.close();
		return episodeViews;
	}
	
	public List<EpisodeView> getEpisodeViews(String tvshowId) {
		// No ORDER BY, so rows come back in whatever order SQLite yields.
		Cursor c = mDb.query("episode_views", EPISODE_VIEWS_COLUMNS, "_tvshow= ?", new String[] { tvshowId }, null, null, null);
		List<EpisodeView> episodeViews = Lists.newArrayList();
		try {
			while (c.moveToNext()) {
				EpisodeView p = new EpisodeView(
					c.getString(c.getColumnIndex("_id")), // episodeId
					c.getString(c.getColumnIndex("_tvshow")), // showId
					c.getInt(c.getColumnIndex("_percentage")), // percent
					c.getInt(c.getColumnIndex("_startIndex")), // start
					c.getLong(c.getColumnIndex("_when"))); // when
					episodeViewCache.put(p.episodeId, p);
					episodeViews.add(p);
			} 
		}
		finally {
			c.close();
		}
		return episodeViews;
	}

	public EpisodeView getEpisodeView(String episodeId) {
		EpisodeView episodeView = episodeViewCache.get(episodeId);
		// Absent ids are not cached here, so each lookup of a missing episode queries the table
		// again.
		if (episodeView == null) {
			Cursor c = mDb.query("episode_views", EPISODE_VIEWS_COLUMNS, "_id= ?", new String[] { episodeId }, null, null, null);
			try {
				if (c.moveToFirst()) {
					episodeView = new EpisodeView(
						c.getString(c.getColumnIndex("_id")), // episodeId
						c.getString(c.getColumnIndex("_tvshow")), // showId
						c.getInt(c.getColumnIndex("_percentage")), // percent
						c.getInt(c.getColumnIndex("_startIndex")), // start
						c.getLong(c.getColumnIndex("_when"))); // when
						episodeViewCache.put(episodeView.episodeId, episodeView);
				}
			} finally {
				c.close();
			}
		}
		return episodeView;
	}
}
