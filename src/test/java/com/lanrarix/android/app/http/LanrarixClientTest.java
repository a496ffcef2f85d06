/*
 * Exercises LanrarixClient and LanrarixCache on the application set up by AppTestSupport. Two
 * tests swap one API base string for a local address, either a throwaway HTTP server that is later
 * stopped or a port nobody listens on. This shows which base a request uses and that a stored
 * answer outlives the network. The other tests build the "watching" list from episode views
 * written straight into the app's database. They also check that the cache reads memory before the
 * store and writes through to it.
 */
package com.lanrarix.android.app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.res.Resources;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.cache.LanrarixCache;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.exception.LanrarixException;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.Language;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.service.LanrarixStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LanrarixClientTest extends AppTestSupport {

    /** A client built on a context whose API base of the given id is another address. */
    private LanrarixClient clientWithBase(int baseId, String base) {
        // Only getString for the chosen id is changed; every other resource, including the other
        // bases, still comes from the app's own Resources. The wrapper hands these resources to
        // newInstance in place of the app's.
        Resources appRes = app.getResources();
        Resources res = new Resources(appRes.getAssets(), appRes.getDisplayMetrics(), appRes.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == baseId ? base : super.getString(id);
            }
        };
        return LanrarixClient.newInstance(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
    }

    /**
     * The API base is a resource, so the client's public base points at a one-off server of this
     * test; stopping that server is the network failing for the same URL.
     */
    @Test
    public void getAnswerIsKeptAndServedWhenTheNetworkFails() throws Exception {
        setLanguage("en");
        byte[] answer = "{\"data\":{\"items\":[{\"id\":\"901\",\"title\":{\"en\":\"Kept Show\"}}]}}"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the base.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same answer, so whatever URL the search builds is served while the
        // server runs.
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        http.start();
        // The {locale} placeholder is left in for the client to fill from the language set above.
        LanrarixClient client = clientWithBase(R.string.api_public_base, "http://127.0.0.1:" + http.getAddress().getPort() + "/{locale}/");
        assertEquals("Kept Show", client.search("kept").get(0).getTitle(Language.EN));
        // stop(0) closes the server at once, so any later request to the same URL fails to
        // connect.
        http.stop(0);

        ((LanrarixApplication) app).onLowMemory(); // only the stored copy is left
        // With the memory copy gone and the server stopped, only the stored copy of this exact
        // query can give this answer.
        assertEquals("Kept Show", client.search("kept").get(0).getTitle(Language.EN));
        try {
            // A query never asked before has no stored copy, so the failure must come out as
            // LanrarixException.
            client.search("never asked");
            fail("an answer never kept must fail");
        } catch (LanrarixException expected) {
        }
    }

    /** The signed-in user's profile carries the auth token, so it goes to the secure base only. */
    @Test
    public void profileIsAskedOfTheSecureBase() throws Exception {
        setLanguage("en");
        signIn();
        int closed;
        // The socket is bound to a free port and closed at once, leaving a port nothing listens
        // on. A profile request sent to the http base would therefore fail, so getting the name
        // back shows the request went elsewhere.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertEquals("Ann Lee", clientWithBase(R.string.api_base_http, "http://127.0.0.1:" + closed + "/{locale}/").profile().getName());
    }

    @Test
    public void watchingListsShowsOfEpisodeViewsNewestFirstOnce() {
        setLanguage("en");
        LanrarixDatabase db = ((LanrarixApplication) app).getLanrarixDatabase();
        // Each show has two views: 101 at 3000 and 500, and 103 at 1000 and 2000. Ordered by each
        // show's newest view, 101 (3000) comes before 103 (2000), and each show appears only once.
        db.upsertEpisodeView(new EpisodeView("103-1", "103", 40, 0, 1000));
        db.upsertEpisodeView(new EpisodeView("101-2", "101", 10, 0, 3000));
        db.upsertEpisodeView(new EpisodeView("103-2", "103", 70, 0, 2000));
        db.upsertEpisodeView(new EpisodeView("101-1", "101", 90, 0, 500));
        List<String> ids = new ArrayList<>();
        for (TvShow show : LanrarixClient.newInstance(app).tvShows("watching")) {
            ids.add(show.getId());
        }
        assertEquals(List.of("101", "103"), ids);
    }

    @Test
    public void cacheReadsMemoryThenStoreAndCachesNoMiss() {
        LanrarixCache cache = ((LanrarixApplication) app).getLanrarixCache();
        LanrarixStore store = new LanrarixStore(app);
        store.store("disk", "from store", false);
        // The key is not in memory yet, so the read falls back to the store.
        assertEquals("from store", cache.get("disk"));
        store.remove("disk");
        // The first read copied the value into memory, so removing it from the store does not
        // affect the cache.
        assertEquals("from store", cache.get("disk")); // refilled into memory

        cache.put("key", "value");
        cache.put("key", null); // ignored
        ((LanrarixApplication) app).onLowMemory();
        // The value outlives onLowMemory and is found in the store, so put wrote it through, and
        // the null put left it unchanged.
        assertEquals("value", cache.get("key"));
        assertEquals("value", store.getString("key"));

        // The miss is not remembered: once the store has the key, the next read finds it.
        assertNull(cache.get("late"));
        store.store("late", "arrived", false);
        assertEquals("arrived", cache.get("late"));
    }
}
