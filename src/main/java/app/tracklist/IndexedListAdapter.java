/*
 * Base for the sectioned lists: it maps a section letter to the position to jump to, using the
 * subclass's getCount and getItem.
 */
package app.tracklist;

import app.prefs.BaseSettingsAdapter;

import com.minelix.ams501.adapter.ListItemType;

/*
 * 分拣列表适配器
 */
public abstract class IndexedListAdapter extends BaseSettingsAdapter
{
	/* **********************************************************
	 * 查找分组项目所在位置
	 ************************************************************/
	public int getPositionForSection(int section)
	{
		// 遍历条目
		int last = -1;
		// Returns the first CONTENT or INDEX row whose upper-cased sort key starts with section,
		// else the row after the last smaller one. For example, keys A and D with section 'C'
		// return the D row. An empty list returns -1.
		for (int i = 0; i < getCount(); i++)
		{
			ListItem item = (ListItem)getItem(i);
			if (item.type == ListItemType.CONTENT || item.type == ListItemType.INDEX)
			{
				// 首字母相等
				char ch = item.getSortKey().toUpperCase().charAt(0);
				if (ch < section)
				{
					last = i;
				}
				if (ch == section)
				{
					return i;
				}
			}

		}

		return last + 1 < getCount() ? last + 1 : last;
	};
}
