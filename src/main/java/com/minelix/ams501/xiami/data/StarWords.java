/*
 * Gson fills keyword, name, desc and logo by name and logo_160 through SerializedName. The class
 * has no getters, so toString is the only reader.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One recommended category of search.hot-words.
 */
public class StarWords implements Serializable
{
    @SerializedName("logo_160")
    private String logo160;
    private String desc;
    private String logo;
    private String keyword;
    private String name;

    @Override
    public String toString() {
        // logo160 is not printed.
        return "name:"+name+",keyword:"+keyword+",desc:"+desc+",logo:"+logo;
    }
}
