/*
 * A Gson-parsed category whose snake_case JSON keys reach the fields through SerializedName.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One radio category of radio.categories; its id selects the stations in radio.list.
 */
public class Category implements Serializable
{
    /**
     * An int, so a missing category_id reads as 0 rather than null.
     */
    @SerializedName("category_id")
    private int categoryId;
    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("radio_logo")
    private String radioLogo;

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getRadioLogo() {
        return radioLogo;
    }

    @Override
    public String toString() {
        // Ends with a newline so that a printed list of categories shows one per line.
        return "categoryId:"+categoryId+",categoryName:"+categoryName+",radioLogo:"+radioLogo+"\n";
    }
}
