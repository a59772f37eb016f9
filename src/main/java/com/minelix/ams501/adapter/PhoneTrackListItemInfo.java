/*
 * Holds one track-list row. The constructor used decides whether it is TOP, BOTTOM, INDEX or a
 * content row carrying artist, album and file strings.
 */
package com.minelix.ams501.adapter;

public class PhoneTrackListItemInfo extends ComplexListItemInfo {
	public PhoneTrackListItemInfo(String strName, String strArtist, String strAlbum, String strFile) {
		super(strName);
		this.artist = strArtist;
		this.album = strAlbum;
		this.file = strFile;
	}
	public PhoneTrackListItemInfo() {
		// TOP 类型对象的构造函数
		super(ListItemType.TOP);
	}
	public PhoneTrackListItemInfo(int total) {
		// BOTTOM 类型对象的构造函数
		super(ListItemType.BOTTOM);
		this.total = total;
	}
	public PhoneTrackListItemInfo(String strIndex) {
		// INDEX 类型对象的构造函数
		super(strIndex);
		// The type is set after the parent constructor runs, so INDEX replaces whatever type the
		// parent assigned.
		setType(ListItemType.INDEX);
	}
	public int total;
	public String strIndex;
	public String artist;
	public String album;
	public String file;
}
