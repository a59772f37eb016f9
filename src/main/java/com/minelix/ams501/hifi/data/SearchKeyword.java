/*
 * Holds one keyword entry as three Strings, abbreviation, chineseChar and searchKey, with the
 * setters listed before the getters. Each accessor reads or writes its field unchanged, and a
 * field that was never set reads as null.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;

public class SearchKeyword  implements Serializable  {
    private String abbreviation;
    private String chineseChar;
    private String searchKey;


    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setChineseChar(String chineseChar) {
        this.chineseChar = chineseChar;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getChineseChar() {
        return chineseChar;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
