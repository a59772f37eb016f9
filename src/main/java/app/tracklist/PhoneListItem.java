/*
 * Holds the data for one phone list row. The no-argument constructor makes a TOP header, the int
 * constructor makes a BOTTOM row that stores the count in bottomCount, and the name-only
 * constructor makes an INDEX label; that type is set after ListItem's name constructor has run.
 * The other two constructors build content rows with path, cover image path, song count and
 * subtitle. One of them also sets sortOrder, which otherwise stays 0.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class PhoneListItem extends ListItem {

    public PhoneListItem()
    {
        super(ListItemType.TOP);
    }
    public PhoneListItem(int folderCount)
    {
        super(ListItemType.BOTTOM);
        this.bottomCount = folderCount;
    }
    public PhoneListItem(String name)
    {
        super(name);
        this.setType(ListItemType.INDEX);
    }
    public PhoneListItem(String name, String path, String coverPath, int songs, String titles)
    {
        super(name);
        this.songCount = songs;
        this.path = path;
        this.coverPath = coverPath;
        this.subtitle = titles;
    }

    public PhoneListItem(int sortOrder, String name, String path, String coverPath, int songs, String titles)
    {
        super(name);
        this.songCount = songs;
        this.path = path;
        this.coverPath = coverPath;
        this.sortOrder = sortOrder;
        this.subtitle = titles;
    }


    public String path;
    public String coverPath;
    public String subtitle;
    public int songCount;
    public int sortOrder = 0;
    public int bottomCount;
}
