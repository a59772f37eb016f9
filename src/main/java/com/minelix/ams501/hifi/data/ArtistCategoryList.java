package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps a single list of ArtistCategory entries. getList returns the stored list itself, or null
 * if it was never set.
 */
public class ArtistCategoryList implements Serializable{
    private List<ArtistCategory> list;

    public List<ArtistCategory> getList() {
        return list;
    }

    public void setList(List<ArtistCategory> list) {
        this.list = list;
    }
}
