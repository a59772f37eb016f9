/*
 * Wraps a list of SearchKeyword entries. getList returns the stored list itself, or null until it
 * is set.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

public  class HotSearchKeyword implements Serializable {

    private List<SearchKeyword> list;
    public List<SearchKeyword> getList() {
        return this.list;
    }

    public void setList(List<SearchKeyword> list) {
        this.list = list;
    }
}
