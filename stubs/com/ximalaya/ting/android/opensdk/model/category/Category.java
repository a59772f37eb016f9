/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.category.Category (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.category;

public class Category
{
    private long id;
    private String categoryName;

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String toString() {
        return "Category[" + "id:" + id
                + "," + "categoryName:" + categoryName + "]";
    }
}
