/*
 * Hotword entry typed BOTTOM when built empty; otherwise it passes its name to the parent
 * constructor.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class HotwordListItem extends ListItem
{
	public HotwordListItem()
	{
		super(ListItemType.BOTTOM);
	}
	public HotwordListItem(String groupName)
	{
		super(groupName);
	}
}
