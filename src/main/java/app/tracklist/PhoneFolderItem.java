/*
 * Holds the data for one phone folder list row: the no-argument constructor builds the TOP header,
 * the int constructor builds a BOTTOM row holding folderCount, and the name constructor builds a
 * folder row with song count, path and cover resource id.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class PhoneFolderItem extends ListItem {

    public PhoneFolderItem()
    {
        super(ListItemType.TOP);
    }
    public PhoneFolderItem(int folderCount)
    {
        super(ListItemType.BOTTOM);
        this.folderCount = folderCount;
    }
    public PhoneFolderItem(String name, int coverRes, int songs, String path)
    {
        super(name);
        this.songCount = songs;
        this.path = path;
        this.coverRes = coverRes;
    }


    public int coverRes;
    public String path;
    public int songCount;
    public int folderCount;
}
