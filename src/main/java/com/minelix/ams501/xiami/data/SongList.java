/*
 * Gson maps total, more and songs onto the fields of the same name.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One page of songs (search.songs).
 */
public class SongList extends BaseResponse
{
    private int total;
    private boolean more;
    private List<Song> songs;

    /**
     * The number of matches across all pages, not the size of getSongs().
     */
    public int getTotal() {
        return total;
    }

    /**
     * False when the key is absent, so a paging loop stops.
     */
    public boolean isMore() {
        return more;
    }

    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        return "SongList[total:"+total+",more:"+more+",songs:"+songs+"]";
    }
}
