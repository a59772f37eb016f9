package com.minelix.ams501.util;

import java.io.Serializable;

/**
 * One entry of the search history: the keyword searched for. Stored as JSON inside
 * SearchHistoryList; two entries stand for the same search when their keywords are equal.
 */
public class SearchHistoryItem implements Serializable {
	private String keyword;

	public SearchHistoryItem(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public String toString() {
		return "SearchHistoryItem[keyword:" + keyword + "]";
	}
}
