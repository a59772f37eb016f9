package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

/**
 * Pairs a list of ArtistListItem entries with an int total. The two are stored separately, so
 * total can differ from list.size(), and neither is worked out from the other.
 */
public class ArtistList implements Serializable {
    private List<ArtistListItem> list;
    private int total;


    public List<ArtistListItem> getList() {
        return this.list;
    }

    public int getTotal() {
        return this.total;
    }

    public void setList(List<ArtistListItem> list) {
        this.list = list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
