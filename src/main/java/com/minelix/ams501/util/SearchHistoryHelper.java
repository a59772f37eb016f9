/*
 * Holds the search history in memory as a shared instance, newest keyword first. init loads the
 * list through SearchHistoryManager. addHistory, removeHistory and clearHistory change only that
 * list, and saveHistory writes it back. Before init every method does nothing, returning null or
 * -1 where it returns a value.
 */
package com.minelix.ams501.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryHelper {

    public static SearchHistoryManager searchHistoryManager;

    public SearchHistoryList historyList;

    public static SearchHistoryHelper instance;

    public static SearchHistoryHelper getInstance() {
        if (instance == null) {
            instance = new SearchHistoryHelper();
        }
        return instance;
    }

    /**
     * Also clears the manager's shared instance, so the next init reloads the history from
     * storage.
     */
    public static void release() {
        if(searchHistoryManager != null){
            SearchHistoryManager.release();
            searchHistoryManager = null;
        }
        instance = null;
    }

    public SearchHistoryHelper() {
        new ArrayList<>();
    }

    public void init(Context context) {
        searchHistoryManager = SearchHistoryManager.getInstance(context);
        historyList = searchHistoryManager.loadSearchHistory();

    }

    public void addHistory(SearchHistoryItem item) {
        if (historyList == null || historyList.getHistorys() == null) {
            return;
        }
        List<SearchHistoryItem> list = historyList.getHistorys();

        // Moves an existing keyword to the front instead of adding a duplicate: adding b to [a, b,
        // c] gives [b, a, c]. No size limit is applied here.
        int index = indexOfKeyword(item);

        if (index != -1) {
            list.remove(index);
        }
        list.add(0, item);
    }

    public void clearHistory() {
        if (historyList == null || historyList.getHistorys() == null) {
            return;
        }
        List<SearchHistoryItem> list = historyList.getHistorys();

        list.clear();
    }

    /**
     * Keywords match by equals, so case and spaces count, and stored keywords must be non-null.
     */
    public int indexOfKeyword(SearchHistoryItem item) {
        if (historyList == null || historyList.getHistorys() == null) {
            return -1;
        }
        int index = 0;
        List<SearchHistoryItem> list = historyList.getHistorys();
        for (SearchHistoryItem searchHistoryItem : list) {
            if (searchHistoryItem.getKeyword().equals(item.getKeyword())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public List<SearchHistoryItem> getHistoryItems() {
        if (historyList == null || historyList.getHistorys() == null) {
            return null;
        }
        return historyList.getHistorys();
    }

    public void removeHistory(SearchHistoryItem item) {
        if (historyList == null || historyList.getHistorys() == null) {
            return;
        }
        List<SearchHistoryItem> list = historyList.getHistorys();
        for (SearchHistoryItem searchHistoryItem : list) {
            if (searchHistoryItem.getKeyword().equals(item.getKeyword())) {
                historyList.getHistorys().remove(searchHistoryItem);
                // Breaking right after the removal is required, because continuing a for-each over
                // a just-modified ArrayList throws ConcurrentModificationException.
                break;
            }
        }

    }

    public void saveHistory(){
        if (historyList == null || historyList.getHistorys() == null) {
            return;
        }
        searchHistoryManager.saveSearchHistory(historyList);
    }
}
