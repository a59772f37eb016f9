/*
 * Gson fills categories from the data object's categories array, keeping the order the server
 * sent.
 */
package com.minelix.ams501.xiami.data;

import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * radio.categories: all radio categories.
 */
public class CategorieList extends BaseResponse
{
    private List<Category> categories;

    /**
     * Null if the categories key is absent.
     */
    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public String toString() {
        return "CategorieList[categories:"+categories+"]";
    }
}
