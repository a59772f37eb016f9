/*
 * Serializable holder for one search response: five int counters and a list of SearchResultItem,
 * stored and read through plain accessors with no checks.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class SearchResults implements Serializable{
	
	private int total;
	private int itemnum;
	private int album;
	private int artist;
	private int music;

	/**
	 * Stays null until setList is called; getList returns the stored list object itself, so
	 * changes made through it show up here.
	 */
	private List<SearchResultItem> list;

	public int getAlbum() {
		return album;
	}

	public int getArtist() {
		return artist;
	}

	public int getItemnum() {
		return itemnum;
	}

	public List<SearchResultItem> getList() {
		return list;
	}

	public int getMusic() {
		return music;
	}

	public int getTotal() {
		return total;
	}

	public void setAlbum(int album) {
		this.album = album;
	}

	public void setArtist(int artist) {
		this.artist = artist;
	}

	public void setItemnum(int itemnum) {
		this.itemnum = itemnum;
	}

	public void setList(List<SearchResultItem> list) {
		this.list = list;
	}

	public void setMusic(int music) {
		this.music = music;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
