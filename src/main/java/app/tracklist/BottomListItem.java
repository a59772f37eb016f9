/*
 * List entry typed BOTTOM when built without a name, otherwise built from a group name.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class BottomListItem extends ListItem
{
	public BottomListItem()
	{
		super(ListItemType.BOTTOM);
	}
	public BottomListItem(String groupName)
	{
		super(groupName);
	}
}
