/*
 * Stores the search history as one Gson JSON string under the key SearchHistory in the
 * searchHistory preference store. getInstance creates one shared instance on first use, and
 * release only clears that reference.
 */
package com.minelix.ams501.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import com.minelix.library.util.PreferenceStore;

public class SearchHistoryManager extends PreferenceStore {

    public static SearchHistoryManager instance;

    public Gson gson;

    public static SearchHistoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistoryManager(context);
        }
        return instance;
    }

    public static void release() {
        instance = null;
    }

    public SearchHistoryManager(Context context) {
        init(context);
        gson = new Gson();
    }

    @Override
    public String getPreferenceName() {
        return "searchHistory";
    }

    public SearchHistoryList loadSearchHistory() {
        SearchHistoryList list = null;
        String jsonString = "";
        try {
            jsonString = getString("SearchHistory", "");
            list = gson.fromJson(jsonString, SearchHistoryList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty stored string makes Gson return null, and malformed JSON throws and is caught.
        // Both cases yield an empty list, so callers never get null.
        if (list == null) {
            list = new SearchHistoryList();
            list.setHistorys(new ArrayList<SearchHistoryItem>());
        }
        return list;
    }

    public void saveSearchHistory(SearchHistoryList list) {
        putString("SearchHistory", gson.toJson(list));
    }

}
