/*
 * Tests FavoriteManager on the real application context, so favourites persist through
 * FavoriteConfig from one manager instance to the next. The tests cover saving and reloading,
 * including a corrupt stored string read back as an empty list. They also cover the rules
 * addFavorite uses to skip incomplete or duplicate tracks, which listeners it notifies, and
 * removeFavorite taking out one matching entry.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favourites: FavoriteManager's add/contains/remove rules and FavoriteConfig's JSON
 * store, on the app's own files.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Source type 2 track with id 0, identified by its play URL.
     */
    private static FavoriteTrack online(String url) {
        return new FavoriteTrack("Aurora Lane", "First Light", "Morning Road", url, "http://h/c.jpg", 2, 0);
    }

    /**
     * Source type 4 track with the given id and no URL; id 0 counts as having no song id.
     */
    private static FavoriteTrack hifi(long id) {
        return new FavoriteTrack("Miles Corner", "Blue Hours", "Blue Hour", null, null, 4, id);
    }

    @Test
    public void favouritesAreSavedAndLoadedBack() {
        FavoriteManager m = new FavoriteManager(app);
        // A URL with an ampersand and angle brackets checks that the JSON store keeps such
        // characters unchanged.
        m.addFavorite(online("http://h/a.mp3?k=1&sig=<x>"), null);
        m.addFavorite(hifi(77), null);
        m.saveFavorites();

        // A new manager reads the saved JSON back.
        FavoriteManager again = new FavoriteManager(app);
        List<FavoriteTrack> f = again.getFavorites();
        assertEquals(2, f.size());
        assertEquals("http://h/a.mp3?k=1&sig=<x>", f.get(0).getPlayUrl());
        assertEquals("Morning Road", f.get(0).getTrack());
        assertEquals(4, f.get(1).getSourceType());
        assertTrue(again.containsFavorite(hifi(77)));

        // unreadable stored data gives an empty list, not null
        new FavoriteConfig(app).putString("Favorite", "{\"favorites\":[{");
        assertTrue(new FavoriteManager(app).getFavorites().isEmpty());
    }

    @Test
    public void addIgnoresIncompleteAndDuplicateTracksAndTellsTheOtherListeners() {
        FavoriteManager m = new FavoriteManager(app);
        int[] calls = new int[2];
        // Each listener counts its own calls in one slot of calls.
        FavoriteManager.FavoriteChangeListener list = () -> calls[0]++;
        FavoriteManager.FavoriteChangeListener player = () -> calls[1]++;
        m.addListener(list);
        m.addListener(player);

        // The second argument names the listener that made the change; it is left out of
        // notifications, which is why player's count stays 0.
        m.addFavorite(hifi(0), player);                          // type 4 needs a song id
        m.addFavorite(online(null), player);                     // others need a play URL
        m.addFavorite(online("http://h/a.mp3?t=1"), player);
        m.addFavorite(online("http://h/a.mp3?t=2"), player);     // same song, other query
        m.addFavorite(hifi(9), player);
        m.addFavorite(hifi(9), player);

        assertEquals(2, m.getFavorites().size());
        // Only two adds succeed, and each tells list once; player, named as the source each time,
        // is never told.
        assertArrayEquals(new int[]{2, 0}, calls);
        // A URL without a query matches the entry stored with one.
        assertTrue(m.containsFavorite(online("http://h/a.mp3")));
        assertFalse(m.containsFavorite(online("http://h/b.mp3")));
        FavoriteTrack sameIdOtherUrl = hifi(9);
        sameIdOtherUrl.setPlayUrl("http://h/other.flac");
        // For type 4 the id decides and the URL is ignored.
        assertTrue(m.containsFavorite(sameIdOtherUrl));
        // Id 0 never matches, even though hifi(0) was offered earlier and rejected.
        assertFalse(m.containsFavorite(hifi(0)));
    }

    @Test
    public void removeTakesOnlyTheFirstMatch() {
        FavoriteManager m = new FavoriteManager(app);
        // stored favourites may hold the same song under unfiltered URLs
        m.getFavorites().add(online("http://h/a.mp3?t=1"));
        // Both URLs go in because getFavorites returns the live list, so direct adds skip
        // addFavorite's duplicate check.
        m.getFavorites().add(online("http://h/a.mp3?t=2"));
        m.getFavorites().add(hifi(9));
        int[] calls = {0};
        m.addListener(() -> calls[0]++);

        // Removes only the t=1 entry, the first match, and notifies the listener once.
        m.removeFavorite(online("http://h/a.mp3"), null);
        m.removeFavorite(hifi(5), null);                          // no match: nobody is told

        assertEquals(2, m.getFavorites().size());
        assertEquals("http://h/a.mp3?t=2", m.getFavorites().get(0).getPlayUrl());
        assertEquals(1, calls[0]);
        // Type 4 removal matches by id.
        m.removeFavorite(hifi(9), null);
        assertEquals(1, m.getFavorites().size());
    }
}
