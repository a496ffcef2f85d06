/*
 * Checks LanrarixDatabase under Robolectric: episode views come back newest first, and a repeated
 * upsert replaces the earlier row. Purchase lookups hold up through a repeated miss and a delete,
 * and opening an older file drops data according to its version. Each test opens its own
 * LanrarixDatabase on the shared application context. The upgrade test first leaves an old-schema
 * file behind through a plain SQLiteOpenHelper, so that LanrarixDatabase's own open runs its
 * upgrade path on that file.
 */
package com.lanrarix.android.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrarix.android.app.billing.LanrarixPurchase;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.TvShow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanrarixDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps the order that getEpisodeViews returns, so comparing against a list checks the
     * ordering as well as which ids are present.
     */
    private static List<String> viewedEpisodes(LanrarixDatabase db) {
        List<String> ids = new ArrayList<>();
        for (EpisodeView v : db.getEpisodeViews()) {
            ids.add(v.episodeId);
        }
        return ids;
    }

    @Test
    public void episodeViewsNewestFirstAndPurchaseMisses() {
        LanrarixDatabase db = new LanrarixDatabase(app);
        db.upsertEpisodeView(new EpisodeView("101-1", "101", 10, 0, 1000));
        db.upsertEpisodeView(new EpisodeView("102-1", "102", 20, 0, 3000));
        db.upsertEpisodeView(new EpisodeView("103-1", "103", 30, 0, 2000));
        // The repeat of 101-1 replaces its row instead of adding one. Its last argument, 4000, is
        // now the largest, so ordering by last argument (4000, 3000, 2000) gives 101-1, 102-1,
        // 103-1, and its percentage becomes 90.
        db.upsertEpisodeView(new EpisodeView("101-1", "101", 90, 0, 4000)); // watched again
        assertEquals(List.of("101-1", "102-1", "103-1"), viewedEpisodes(db));
        assertEquals(90, db.getEpisodeView("101-1").percentageViewed);

        assertNull(db.getPurchase("sku1"));
        // Asking twice makes sure that a remembered miss is still reported as null rather than as
        // something stale.
        assertNull(db.getPurchase("sku1")); // the cached miss still reads as none
        db.upsertPurchase(new LanrarixPurchase("sku1", "txn1", "5", 1000L, "sig"));
        assertEquals("txn1", db.getPurchase("sku1").purchaseId);
        db.deletePurchase("sku1");
        // Deleting must also clear whatever the earlier lookups of this sku left behind, or the
        // stored purchase would still be returned.
        assertNull(db.getPurchase("sku1"));
    }

    /** Leaves lanrarix.db at the given version with a show and an old-style episode_views table. */
    private void oldDatabase(int version) {
        // Deleting first makes the helper call onCreate and stamp exactly this version; an
        // existing newer file would instead lead to a downgrade, which SQLiteOpenHelper refuses by
        // default.
        app.deleteDatabase("lanrarix.db");
        SQLiteOpenHelper old = new SQLiteOpenHelper(app, "lanrarix.db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE prices(_id TEXT PRIMARY KEY, _extId TEXT, _price TEXT, _free INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, _extId TEXT, _purdate INTEGER, _price TEXT)");
                db.execSQL("CREATE TABLE tvshows(_id TEXT PRIMARY KEY, _json TEXT)");
                db.execSQL("CREATE TABLE episode_views(_id TEXT PRIMARY KEY, _tvshow TEXT, _percentage INTEGER)");
                db.execSQL("INSERT INTO tvshows VALUES ('101', '{\"id\":\"101\"}')");
                db.execSQL("INSERT INTO purchased VALUES ('sku1', 'txn1', 1000, '5')");
                // The old episode_views row has only an id, a show and a percentage, and the tests
                // below expect it never to survive an upgrade.
                db.execSQL("INSERT INTO episode_views VALUES ('101-1', '101', 50)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening for write is what actually creates and versions the file; closing releases it
        // before LanrarixDatabase opens the same name.
        old.getWritableDatabase();
        old.close();
    }

    @Test
    public void upgradesDropAllFromNineAndOnlyEpisodeViewsFromTenAndEleven() {
        // From version 9 nothing is kept: the show, the purchase and the view all read as missing.
        oldDatabase(9);
        LanrarixDatabase db = new LanrarixDatabase(app);
        assertNull(db.getTvShow("101"));
        assertNull(db.getPurchase("sku1"));
        assertEquals(List.of(), viewedEpisodes(db));
        // Closed before the loop deletes and recreates the file underneath it.
        db.close();

        // From versions 10 and 11 the show and the purchase survive but the view table is emptied,
        // and the new table still accepts a row whose fourth argument is non-zero.
        for (int version : new int[] {10, 11}) {
            oldDatabase(version);
            db = new LanrarixDatabase(app);
            TvShow kept = db.getTvShow("101");
            assertNotNull(kept);
            assertNotNull(db.getPurchase("sku1"));
            assertEquals(List.of(), viewedEpisodes(db));
            db.upsertEpisodeView(new EpisodeView("101-2", "101", 10, 5, 1000));
            assertEquals(List.of("101-2"), viewedEpisodes(db));
            db.close();
        }
    }
}
