/*
 * Base list entry that adds a row kind to SortModel. An entry built from a name alone defaults to
 * CONTENT, and getDefaultMessSortLetters returns "#".
 */
package app.tracklist;

import com.minelix.library.sortlistview.SortModel;

import com.minelix.ams501.adapter.ListItemType;

public class ListItem extends SortModel
{
	public ListItem(ListItemType type)
	{
		setType(type);
	}

	public ListItem(String name)
	{
		setName(name);
		this.setType(ListItemType.CONTENT);
	}

	/** 字母 */
	@Override
	public String getDefaultMessSortLetters()
	{
		return "#";
	}

	public ListItemType type;

	public void setType(ListItemType type)
	{
		this.type = type;
	}
}
