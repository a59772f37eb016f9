/*
 * Drives the two play-URL caches by editing their stored entries directly instead of waiting. For
 * HifiPlayUrlCache, the test moves an entry's expireTime into the past and sets each entry's
 * lastAccess to fix the eviction order. For XiamiPlayUrlCache, it moves an entry's fetchTime back
 * against its lifetime.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.minelix.ams501.hifi.data.SongDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The play URL caches of the Hi-Fi songs and the Xiami songs. Neither takes
 * a clock, so passing time is set on the stored entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayUrlCacheTest {

    @Test
    public void hifiEntriesLastADayAndTheLeastRecentlyUsedGoAtAThousand() {
        HifiPlayUrlCache cache = new HifiPlayUrlCache();
        SongDetail song = song(1);
        long before = System.currentTimeMillis();
        cache.put(1, song);
        // 86_400_000 ms is 24 h. The expiry must fall between one day after the time just before
        // put and one day after the time just after it.
        long expires = cache.cache.get(1L).expireTime;
        assertTrue(expires >= before + 86_400_000L && expires <= System.currentTimeMillis() + 86_400_000L);
        assertSame(song, cache.get(1));

        // Once an entry's expireTime is past, get must return null and also remove the entry.
        cache.cache.get(1L).expireTime = System.currentTimeMillis() - 1;
        assertNull(cache.get(1));
        assertFalse(cache.cache.containsKey(1L));

        // Setting lastAccess to the id makes id 0 the least recently used and id 999 the most
        // recent.
        for (long id = 0; id < 1000; id++) {
            cache.put(id, song(id));
            cache.cache.get(id).lastAccess = id;
        }
        // Refreshing a held id never evicts.
        cache.put(999, song(999));
        assertEquals(1000, cache.cache.size());
        // Set back to 999 so the refreshed entry stays the newest, whatever the refresh wrote.
        cache.cache.get(999L).lastAccess = 999;

        // A new id evicts the 301 least recently used (lastAccess 0..300).
        cache.put(5000, song(5000));
        assertEquals(700, cache.cache.size());
        assertFalse(cache.cache.containsKey(300L));
        assertTrue(cache.cache.containsKey(301L));
        assertTrue(cache.cache.containsKey(5000L));
    }

    @Test
    public void xiamiUrlIsServedInTheFirstHalfOfItsLifeOnly() {
        XiamiPlayUrlCache cache = new XiamiPlayUrlCache();
        cache.put(100101, "http://localhost:9/xiami/a.mp3", 3600);
        assertEquals("http://localhost:9/xiami/a.mp3", cache.get(100101));

        // With a lifetime of 3600, half is 1800. At 1799 elapsed the URL is still served; one more
        // unit reaches 1800, and the entry is refused and removed.
        cache.mCache.get(100101).fetchTime -= 1799;
        assertEquals("http://localhost:9/xiami/a.mp3", cache.get(100101));

        cache.mCache.get(100101).fetchTime -= 1;
        assertNull(cache.get(100101));
        assertFalse(cache.mCache.containsKey(100101));
        // An id that was never stored also gives null.
        assertNull(cache.get(100102));
    }

    private static SongDetail song(long id) {
        SongDetail s = new SongDetail();
        s.setId(id);
        s.setPlayurl("http://127.0.0.1:1/stream/play/" + id);
        return s;
    }
}
