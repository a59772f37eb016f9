/*
 * Holds the data for one device folder list row. The no-argument and boolean constructors build
 * the TOP header, and the flag controls whether its edit button shows. The other constructors pass
 * the name to ListItem and fill in folder data. The song count goes into trackNumber, and coverRes
 * is a resource id.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class DeviceListItem extends ListItem {

    public DeviceListItem()
    {
        super(ListItemType.TOP);
    }
    public DeviceListItem(boolean editable)
    {
        super(ListItemType.TOP);
        this.editable = editable;
    }

    public DeviceListItem(int songs, String name, int coverRes, String path)
    {
        super(name);
        this.path = path;
        this.trackNumber = songs;
        this.coverRes = coverRes;
    }
    public DeviceListItem(int songs, String name, int coverRes, String path, boolean editable)
    {
        super(name);
        this.path = path;
        this.trackNumber = songs;
        this.coverRes = coverRes;
        this.editable = editable;
    }
    public DeviceListItem(int songs, String name, String artist, String album, int coverRes, String path)
    {
        super(name);
        this.path = path;
        this.trackNumber = songs;
        this.artist = artist;
        this.album = album;
        this.coverRes = coverRes;
    }


    public int coverRes;
    public String artist;
    public String album;
    public String path;
    public int trackNumber = 0;
    /**
     * Defaults to true, so a row is editable unless a constructor passes false.
     */
    public boolean editable = true;
}
