/*
 * Holds a list of AlbumListItem entries with three int counters, gerentotal, num and total. The
 * counters are stored as given, and nothing here checks that they match the list's size.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

public class AlbumList implements Serializable {
	private List<AlbumListItem> album;
	private int gerentotal;
	private int num;
	private int total;

	public List<AlbumListItem> getAlbum() {
		return album;
	}

	public int getGerentotal() {
		return gerentotal;
	}

	public int getNum() {
		return num;
	}

	public int getTotal() {
		return total;
	}

	public void setAlbum(List<AlbumListItem> album) {
		this.album = album;
	}

	public void setGerentotal(int gerentotal) {
		this.gerentotal = gerentotal;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
