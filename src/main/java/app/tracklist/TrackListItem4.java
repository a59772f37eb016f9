/*
 * Track row data in four forms: a TOP header, a group heading whose type is forced to INDEX after
 * the parent constructor, a track named by its title with genre, artist, album and path, or a
 * BOTTOM footer with a song count.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class TrackListItem4 extends ListItem
{
	public String genre;
	public String artist;
	public String album;
	public String path;
	
	public int songCount;
	
	public TrackListItem4()
	{
		super(ListItemType.TOP);
	}
	
	public TrackListItem4(String groupName)
	{
		super(groupName);
		setType(ListItemType.INDEX);
	}
	
	public TrackListItem4(String title, int id, String genre, String artist, String album, String path)
	{
		super(title);
		this.genre = genre;
		this.artist = artist;
		this.album = album;
		this.path = path;
	}
	
	public TrackListItem4(int songCount)
	{
		super(ListItemType.BOTTOM);
		this.songCount = songCount;
	}
}
