/*
 * Caches song details by song id in memory, each entry valid for 24 hours from its last put. get
 * refreshes an entry's access time and drops the entry once expired. put adds or refreshes an
 * entry; only for a new id does it first call evictOldest, which trims the map by access time once
 * it holds 1000 entries.
 */
package com.minelix.ams501.util;

import com.minelix.ams501.hifi.data.SongDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.minelix.ams501.util.AppLog;

/**
 * 播放链接缓存
 */
public class HifiPlayUrlCache {

    public HashMap<Long, CacheEntry> cache = new HashMap<>();

    public class CacheEntry
    {
        public SongDetail song;
        public long lastAccess; //最近一次访问时间
        public long expireTime;
    }

    public void evictOldest()
    {
        if (cache.size() >= 1000)
        {
            List<Long> lastAccesList = new ArrayList<>();
            for(Map.Entry<Long, CacheEntry> umap:cache.entrySet()){
                lastAccesList.add(umap.getValue().lastAccess);
            }

            Collections.sort(lastAccesList,new Comparator<Long>() {
                @Override
                public int compare(Long aLong, Long t1) {
                    return aLong.compareTo(t1);
                }
            });

            // 将前30%删除
            int index = 1000*3/10;
            // Sorted ascending, index 300 is the 301st oldest access time. Removing every entry at
            // or below it drops at least 301 of 1000 entries (more when times tie), leaving at
            // most 699 before the new entry.
            long minLastAccess = lastAccesList.get(index);

            for (Iterator<Map.Entry<Long, CacheEntry>> it = cache.entrySet().iterator(); it.hasNext();){
                Map.Entry<Long, CacheEntry> item = it.next();
                if (item.getValue().lastAccess <= minLastAccess) {
                    it.remove();
                }
            }

        }
    }

    //返回NULL表示找不到，或者url过期
    public SongDetail get(long hifisongId)
    {
        CacheEntry entry = cache.get(hifisongId);
        if (entry!=null)
        {
            // Expiry depends only on expireTime, so refreshing the access time here never extends
            // the 24-hour life.
            entry.lastAccess = System.currentTimeMillis();
            if (System.currentTimeMillis() > entry.expireTime) {
                cache.remove(hifisongId);
                entry = null;
            }
        }
        return (entry!=null ? entry.song : null);
    }

    public void put(long hifisongId, SongDetail song)
    {
        CacheEntry entry = cache.get(hifisongId);

        // Eviction runs only for a new id, so refreshing an existing entry never shrinks the map.
        if (entry==null)
        {
            evictOldest();
            entry = new CacheEntry();
        }
        entry.song = song;

        entry.lastAccess = System.currentTimeMillis();
        // 1000*60*60*24 = 86,400,000 ms, i.e. 24 hours from this put.
        entry.expireTime = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
        // song must be non-null, since its play URL is logged here.
        AppLog.debug("HifiPlayUrlCache", "put "+hifisongId+"="+song.getPlayurl());
        cache.put(hifisongId, entry);
    }

}
