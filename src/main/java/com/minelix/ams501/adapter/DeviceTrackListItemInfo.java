/*
 * Holds the data for one device track row, with the constructor used choosing its kind: no
 * arguments for the TOP header, an int total for the BOTTOM row, one String for an INDEX label.
 */
package com.minelix.ams501.adapter;

public class DeviceTrackListItemInfo extends ComplexListItemInfo {

	public DeviceTrackListItemInfo(String name, int duration, String file, String artist, String album, String coverUrl) {
		super(name);

		this.duration = duration;
		this.file = file;
		this.artist = artist;
		this.album = album;
		this.coverUrl = coverUrl;
	}
	
	public DeviceTrackListItemInfo() {
		super(ListItemType.TOP);
	}
	
	public DeviceTrackListItemInfo(int total) {
		super(ListItemType.BOTTOM);

		this.total = total;
	}
	
	public DeviceTrackListItemInfo(String index) {
		super(index);
		
		// Runs after the String constructor shared with named rows, so this form ends up typed
		// INDEX and also keeps the label in strIndex.
		super.setType(ListItemType.INDEX);
		this.strIndex = index;
	}
	

	public int duration;
	public String file;
	public String artist;
	public String album;
	public String coverUrl;

	public int total;
	
	public String strIndex;
	
}
