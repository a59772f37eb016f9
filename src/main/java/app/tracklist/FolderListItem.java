/*
 * Builds folder-list rows: no arguments give the top bar, an int gives the bottom row with its
 * folder count, and four arguments give a folder entry.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class FolderListItem extends ListItem {
	public FolderListItem()
	{
		super(ListItemType.TOP);
	}

	public FolderListItem(int count)
	{
		super(ListItemType.BOTTOM);
		this.folderCount = count;
	}

	public FolderListItem(String title, int coverResId, int songCount, String path){
		super(title);
		this.coverResId = coverResId;
		this.songCount = songCount;
		this.path = path;
	}
	
	public int coverResId;
	public int songCount;
	public String path;
	public int folderCount;
}
