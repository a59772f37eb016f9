/*
 * Describes a top header row: a title, a count, a selectable flag, a sort index and a subtitle.
 * The no-argument constructor marks it as a TOP row.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class TopItem extends ListItem{
    public int count;
    public boolean selectable;
    public String subtitle;
    public int sortIndex;
    public TopItem(String title, boolean selectable, int sortIndex, String subtitle) {
        super(title);
        this.selectable = selectable;
        this.sortIndex = sortIndex;
        this.subtitle = subtitle;
    }

    public TopItem() {
        super(ListItemType.TOP);
    }
}
