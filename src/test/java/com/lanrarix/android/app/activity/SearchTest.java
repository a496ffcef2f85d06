/*
 * Drives both ways into search against the stub API: typing into SearchActivity's search box, and
 * the platform path that finds the app's default searchable activity from manifest metadata and
 * hands it an ACTION_SEARCH intent. Each test reads results through shows, which turns the
 * adapter's rows into show ids so that results compare as plain lists. The stale-answer test
 * depends on its order of steps: an older SearchTask is created, a newer query's answer lands, and
 * only then does the older task run.
 */
package com.lanrarix.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanrarix.android.app.AppTestSupport;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.widget.item.TvShowItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchTest extends AppTestSupport {

    /** The shows listed, by id; "loading" for the progress row. */
    private static List<String> shows(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not TvShowItem count as "loading", so a progress row still in the list
            // keeps it unequal to the expected ids and waitFor keeps waiting.
            ids.add(item instanceof TvShowItem ? ((TvShowItem) item).getTag(R.id.model_id).toString() : "loading");
        }
        return ids;
    }

    @Test
    public void typingListsShowsMatchingEitherLanguage() {
        setLanguage("en");
        SearchActivity search = start(SearchActivity.class);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        ((EditText) search.findViewById(R.id.search_text)).setText("بيت"); // Arabic title of 101
        waitFor(() -> shows(list).equals(List.of("101")));
        // The list must be laid out before its first row view exists and its text can be read.
        layout(list);
        assertTrue(texts(list.getChildAt(0)).startsWith("The Family House"));
    }

    @Test
    public void shortQueryClearsListAndStaleAnswerIsDropped() {
        setLanguage("en");
        SearchActivity search = start(SearchActivity.class);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        EditText text = (EditText) search.findViewById(R.id.search_text);
        text.setText("Sea");
        waitFor(() -> shows(list).equals(List.of("104")));
        // A one-letter query must empty the list rather than keep showing the previous match.
        text.setText("S");
        waitFor(() -> shows(list).isEmpty());

        SearchActivity.SearchTask older = search.new SearchTask(); // started before the next edit
        text.setText("Summer");
        waitFor(() -> shows(list).equals(List.of("102")));
        // The older task runs only after the newer answer is shown, and the list must still hold
        // 102 afterwards, so an answer from a task created before the last edit must be dropped.
        older.execute("Family");
        waitFor(() -> older.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(List.of("102"), shows(list));
    }

    @Test
    public void systemSearchFindsSearchableActivityAndItsIntentListsResults() throws Exception {
        PackageManager pm = app.getPackageManager(); // as the platform's search finds the app's searchable
        // The metadata value is joined straight onto the package name, so it must hold the rest of
        // the activity's class name.
        String name = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, app.getPackageName() + name), PackageManager.GET_META_DATA);
        assertEquals(SearchableActivity.class.getName(), info.name);
        assertEquals(R.string.search_hint, SearchableInfo.getActivityMetaData(app, info, 0).getHintId());

        setLanguage("en");
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchableActivity.class)
                .putExtra(SearchManager.QUERY, "the");
        ListView list = (ListView) start(SearchableActivity.class, intent).findViewById(android.R.id.list);
        // The query "the" must match shows 101, 104 and 105, in that order.
        waitFor(() -> shows(list).equals(List.of("101", "104", "105")));
    }
}
