package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One page of artists (artist.wordbook, recommend.promotion-artists, search.artists): total
 * count, whether more pages follow, and the artists of this page.
 */
public class ArtistList extends BaseResponse
{
    private int total;
    private boolean more;
    private List<Artist> artists;

    public int getTotal() {
        return total;
    }

    public boolean isMore() {
        return more;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    @Override
    public String toString() {
        return "ArtistList[total:"+total+",more:"+more+",artists:"+artists+"]";
    }
}
