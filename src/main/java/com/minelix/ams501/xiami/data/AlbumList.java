package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * One page of albums (artist.albums, search.albums): total count, whether more pages follow,
 * and the albums of this page.
 */
public class AlbumList extends BaseResponse
{
    private int total;
    private boolean more;
    private List<Album> albums;

    public int getTotal() {
        return total;
    }

    public boolean isMore() {
        return more;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    @Override
    public String toString() {
        return "AlbumList[total:"+total+",more:"+more+",albums:"+albums+"]";
    }
}
