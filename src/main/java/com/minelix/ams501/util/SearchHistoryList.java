/*
 * Wraps the list of search history items and prints them one per line inside a "Historys" bracket
 * block.
 */
package com.minelix.ams501.util;

import java.io.Serializable;
import java.util.List;

public class SearchHistoryList implements Serializable {
	private List<SearchHistoryItem> historys;

	public List<SearchHistoryItem> getHistorys() {
		return historys;
	}

	public void setHistorys(List<SearchHistoryItem> historys) {
		this.historys = historys;
	}

	@Override
	public String toString() {
		String str = "Historys:[\n";
		for(SearchHistoryItem s : historys) {
			str += s + "\n";
		}
		str += "]\n";
		return str;
	}
}
