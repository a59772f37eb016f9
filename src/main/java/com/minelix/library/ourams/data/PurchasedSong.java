package com.minelix.library.ourams.data;

import java.util.List;

/**
 * Result subtype holding a count and a list of ids typed as Object, so callers must cast each
 * element.
 */
public class PurchasedSong extends Result{
	private long number;
	private List<Object> ids;
	public long getNumber() {
		return number;
	}
	public List<Object> getIds() {
		return ids;
	}
	public void setNumber(long i) {
		this.number = i;
	}
	public void setIds(List<Object> ids) {
		this.ids = ids;
	}
	
}
