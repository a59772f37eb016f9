/*
 * Builds track-list rows: no arguments make the top bar, an int the bottom row with a count, one
 * string an index header, and four strings a track entry.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class TrackListItem3 extends ListItem {
	public TrackListItem3()
	{
		super(ListItemType.TOP);
	}

	public TrackListItem3(int count)
	{
		super(ListItemType.BOTTOM);
		this.count = count;
	}
	
	public TrackListItem3(String indexStr)
	{
		super(indexStr);
		this.setType(ListItemType.INDEX);
	}
	
	public TrackListItem3(String title, String artist, String album, String path){
		super(title);
		this.artist = artist;
		this.album = album;
		this.path = path;
	}
	
	public String artist;
	public String album;
	public String path;
	public int count;
}
