/*
 * Persists the search history as a single Gson JSON string under the key "SearchHistory" in the
 * "searchHistory" store. Access goes through a lazily created shared instance.
 */
package com.minelix.ams501.util;

import android.content.Context;

import com.minelix.library.file.AppConfigBase;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SearchHistoryConfig extends AppConfigBase {
	private static final String TAG = "SearchHistoryConfig";
	protected static SearchHistoryConfig mAppConfig = null;
	private Gson mGson = new Gson();

	/**
	 * Only the first call's context builds the instance; later contexts are ignored until release
	 * is called.
	 */
	public static SearchHistoryConfig getInstance(Context context) {
		if (mAppConfig == null) {
			mAppConfig = new SearchHistoryConfig(context);
		}
		return mAppConfig;
	}

	/**
	 * Drops the shared instance so the next getInstance builds a new one.
	 */
	public static void release() {
		mAppConfig = null;
	}

	public SearchHistoryConfig(Context context) {
		super(context);
	}

	@Override
	protected String getSaveFileName() {
		return "searchHistory";
	}

	public void setSearchHistory(SearchHistoryList list) {
		setValue("SearchHistory", mGson.toJson(list));
	}

	public SearchHistoryList getSearchHistory() {
		SearchHistoryList list = null;
		try {
			String str = getValue("SearchHistory", "");
			list = mGson.fromJson(str, SearchHistoryList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed parse or a null result yields an empty history with a non-null list.
		if (list == null) {
			list = new SearchHistoryList();
			list.setHistorys(new ArrayList<SearchHistoryItem>());
		}
		return list;
	}
}
