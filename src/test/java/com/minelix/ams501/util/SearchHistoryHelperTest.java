/*
 * Exercises the SearchHistoryHelper singleton: getInstance plus init(app) gives a usable helper,
 * and addHistory, removeHistory and clearHistory change its list. saveHistory persists the list,
 * and release drops the instance, so the next getInstance and init must reload what was saved.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search history as the search screen uses it: SearchHistoryHelper over
 * SearchHistoryManager's preferences, most recent first.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so each test starts without a singleton and leaves
     * none behind.
     */
    @Before
    @After
    public void release() {
        SearchHistoryHelper.release();
    }

    private SearchHistoryHelper started() {
        SearchHistoryHelper h = SearchHistoryHelper.getInstance();
        h.init(app);
        return h;
    }

    private static List<String> keywords(SearchHistoryHelper h) {
        List<String> k = new ArrayList<>();
        for (SearchHistoryItem i : h.getHistoryItems()) {
            k.add(i.getKeyword());
        }
        return k;
    }

    @Test
    public void historyIsKeptMostRecentFirstAcrossRestarts() {
        SearchHistoryHelper h = started();
        h.addHistory(new SearchHistoryItem("jazz"));
        h.addHistory(new SearchHistoryItem("周杰伦"));
        h.addHistory(new SearchHistoryItem("blue hour"));
        // Trace: jazz; then 周杰伦, jazz; then blue hour, 周杰伦, jazz. Adding jazz again moves it to
        // the front: jazz, blue hour, 周杰伦.
        h.addHistory(new SearchHistoryItem("jazz"));             // a repeat moves to the front
        h.saveHistory();

        // After release, started() builds a new instance, so the list checked next must come from
        // what saveHistory stored.
        SearchHistoryHelper.release();                            // as the app does when it closes
        assertEquals(Arrays.asList("jazz", "blue hour", "周杰伦"), keywords(started()));
    }

    @Test
    public void removeMatchesByKeywordAndClearEmpties() {
        SearchHistoryHelper h = started();
        h.addHistory(new SearchHistoryItem("a"));
        h.addHistory(new SearchHistoryItem("b"));
        h.addHistory(new SearchHistoryItem("c"));

        h.removeHistory(new SearchHistoryItem("b"));
        // Removing a keyword that is not held leaves the list unchanged and raises nothing.
        h.removeHistory(new SearchHistoryItem("x"));
        // Newest first, with b removed, gives c then a.
        assertEquals(Arrays.asList("c", "a"), keywords(h));

        h.clearHistory();
        h.saveHistory();
        // Saved before release, so the reload must bring back the empty list rather than the
        // earlier entries.
        SearchHistoryHelper.release();
        assertEquals(0, started().getHistoryItems().size());
    }
}
