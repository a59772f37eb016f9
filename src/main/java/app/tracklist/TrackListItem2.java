/*
 * Track row model whose constructors pick the row kind: four strings give a content row, an int a
 * bottom row, one title an index row, and no arguments a top row.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class TrackListItem2 extends ListItem {
	public String subtitle;
	public String detail;
	public String footer;
	public int index;
	public TrackListItem2(String title, String subtitle, String detail, String footer) {
		super(title);
		this.subtitle =subtitle;
		this.detail = detail;
		this.footer = footer;
	}
	
	// bottom
	public TrackListItem2(int index) {
		super(ListItemType.BOTTOM);
		this.index = index;
	}
	public TrackListItem2(String title) {
		// index
		super(title);
		// Replaces the type assigned by super(title) with INDEX.
		this.setType(ListItemType.INDEX);
	}
	public TrackListItem2() {
		//top
		super(ListItemType.TOP);
	}
}
