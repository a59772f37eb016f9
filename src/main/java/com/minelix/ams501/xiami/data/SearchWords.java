package com.minelix.ams501.xiami.data;

import java.io.Serializable;

/**
 * One hot keyword of search.hot-words: its id and text.
 */
public class SearchWords implements Serializable
{
    private String key;
    private String words;

    @Override
    public String toString() {
        return "key:"+key+",words:"+words;
    }
}
