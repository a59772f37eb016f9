/*
 * Keeps play URLs per song id in memory, along with the time each was fetched and its lifetime in
 * seconds. A URL is handed back only while less than half its lifetime has passed.
 */
package com.minelix.ams501.util;


import java.util.HashMap;

public class XiamiPlayUrlCache {
    private final String TAG = "XiamiPlayUrlCache";

    class PlayUrlData {
        public String playUrl;
        int expire; //过期时间，秒
        long fetchTime;
    }

    HashMap<Integer, PlayUrlData> mCache;

    public XiamiPlayUrlCache() {
        mCache = new HashMap<Integer, PlayUrlData>();
    }

    /**
     * An existing entry for the song is reused, and its URL, lifetime and fetch time are replaced.
     */
    public void put(int songId, String playUrl, int expire) {
        PlayUrlData playUrlData = mCache.get(songId);
        if (playUrlData == null) {
            playUrlData = new PlayUrlData();
        }

        playUrlData.fetchTime = System.currentTimeMillis() / 1000;
        playUrlData.playUrl = playUrl;
        playUrlData.expire = expire;
        AppLog.d(TAG, "put " + songId+ "=" + playUrl+",fetchTime="+playUrlData.fetchTime+",expire="+playUrlData.expire);
        mCache.put(songId, playUrlData);
    }

    public String get(int songId) {
        String playUrl = null;
        PlayUrlData playUrlData = mCache.get(songId);
        if (playUrlData != null) {
            AppLog.d(TAG, "fetchTime="+playUrlData.fetchTime+",expire="+playUrlData.expire);
            long elapseTime = System.currentTimeMillis()/1000 - playUrlData.fetchTime;
            AppLog.d(TAG, "elapseTime="+elapseTime);
            // The limit is half the lifetime, by integer division: with expire 600, a URL 299
            // seconds old is returned, while one 300 seconds old is dropped and null is returned.
            if (elapseTime < playUrlData.expire/2) {
                playUrl = playUrlData.playUrl;
            } else {
                mCache.remove(songId);
            }
        }

        AppLog.d(TAG, "get " + songId+ "=" + playUrl);
        return playUrl;
    }
}
