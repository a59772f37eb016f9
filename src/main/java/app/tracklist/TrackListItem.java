/*
 * Holds row data for TrackListAdapter3, and the constructor chosen sets the row kind. No arguments
 * gives TOP, an int gives BOTTOM, a name alone gives INDEX, and the full form gives CONTENT
 * through ListItem's name constructor.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class TrackListItem extends ListItem
{
	public TrackListItem()
	{
		super(ListItemType.TOP);
	}

	public TrackListItem(int total)
	{
		super(ListItemType.BOTTOM);
		this.songCount = total;
	}

	public TrackListItem(String name)
	{
		super(name);
		this.setType(ListItemType.INDEX);
	}

	public TrackListItem(String name, String title, String artist, String album, String genre, int songCount, long id, long dateAdded, long dateModified)
	{
		super(name);
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		// The songCount argument is stored in trackCount. The songCount field, shown by the BOTTOM
		// row, is set only by the int constructor.
		this.trackCount = songCount;
		this.id = id;
		this.dateAdded = dateAdded;
		this.dateModified = dateModified;
	}

	public boolean checked;

	public long dateAdded;

	public long dateModified;

	public long id;

	public String album;

	public String artist;

	public String genre;

	public int songCount;

	public int trackCount;

	public String title;

}
