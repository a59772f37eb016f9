/*
 * List entry that is a TOP header when built empty, a named entry carrying an index, or a BOTTOM
 * footer carrying a count.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class SongCountItem extends ListItem
{
	public int index;
	public int count;
		
	public SongCountItem()
	{
		super(ListItemType.TOP);
	}
	
	public SongCountItem(String groupName, int id)
	{
		super(groupName);
		this.index = id;
	}
	
	public SongCountItem(int count)
	{
		super(ListItemType.BOTTOM);
		this.count = count;
	}
}
