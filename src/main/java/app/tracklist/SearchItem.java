/*
 * Holds one search-result row: name, track id, artist, album, subtitle, a time SearchListAdapter
 * shows as duration, an icon resource and a sort order.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class SearchItem extends ListItem {
    public String artistName;
    public String albumName;
    public long trackId;
    public String subtitle;
    public long createdTime;
    public int sortOrder;
    public int iconRes;
    public String coverUrl;
    /**
     * SearchListAdapter passes this, not count, to getBottomText for the footer row.
     */
    public int position;

    public SearchItem(String name, long trackId, long createdTime, String artistName, String subtitle, String albumName, int iconRes, int order) {
        super(name);
        this.createdTime = createdTime;
        this.trackId = trackId;
        this.artistName = artistName;
        this.albumName = albumName;
        this.subtitle = subtitle;
        sortOrder = order;
        this.iconRes = iconRes;
    }

    public SearchItem() {
        super(ListItemType.TOP);
    }
}
