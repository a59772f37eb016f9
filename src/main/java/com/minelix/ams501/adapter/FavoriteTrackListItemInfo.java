/*
 * Holds one favorites list row, its kind chosen by the constructor: none for the TOP header, an
 * int total for BOTTOM, one String for an INDEX label, or seven arguments for a track with its
 * source type and local play address.
 */
package com.minelix.ams501.adapter;

public class FavoriteTrackListItemInfo extends ComplexListItemInfo {

	public FavoriteTrackListItemInfo(String name, String artist, String album, String file, String coverUrl, int sourceType, String localPlayUrl) {
		super(name);
		this.artist = artist;
		this.album = album;
		this.file = file;
		this.coverUrl = coverUrl;
		this.sourceType = sourceType;
		this.localPlayUrl = localPlayUrl;
	}
	
	public FavoriteTrackListItemInfo() {
		super(ListItemType.TOP);
	}
	
	public FavoriteTrackListItemInfo(int total) {
		super(ListItemType.BOTTOM);

		this.total = total;
	}
	
	public FavoriteTrackListItemInfo(String index) {
		super(index);
		
		// Called after the String constructor shared with named rows, so this form ends typed
		// INDEX.
		super.setType(ListItemType.INDEX);
		this.strIndex = index;
	}
	

	public String file;
	public String artist;
	public String album;
	public String coverUrl;
	public int sourceType;
	public String localPlayUrl;

	public int total;
	
	public String strIndex;
	
	/**
	 * No constructor sets this, so it stays 0 until assigned directly.
	 */
	public int netSongId;
}
