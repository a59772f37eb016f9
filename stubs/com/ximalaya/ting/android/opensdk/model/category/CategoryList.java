/*
 * Stand-in for the Ximalaya open SDK class com.ximalaya.ting.android.opensdk.model.category.CategoryList (the SDK is not served by Maven Central).
 * Holds only the members the app calls; filled from the SDK stand-in's catalogue by
 * CommonRequest (Gson, lower-case-with-underscores field names).
 */
package com.ximalaya.ting.android.opensdk.model.category;

import java.util.List;

public class CategoryList
{
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public String toString() {
        return "CategoryList[" + "categories:" + categories + "]";
    }
}
