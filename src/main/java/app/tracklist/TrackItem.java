/*
 * Holds one track list row, and the constructor used sets its type: no arguments gives TOP, a
 * label gives INDEX, and an int gives BOTTOM with that index. The detail constructor leaves the
 * type to ListItem.
 */
package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

public class TrackItem extends ListItem {
	
    public int index;

	public String title;
	public String artist;
	public String album;
	public String coverUrl;
	public long createdTime;
	public int trackNumber;
	public long sizeBytes;
	
	public TrackItem() {
    	super(ListItemType.TOP);
	}
	
	public TrackItem(String label) {
    	super(label);
    	setType(ListItemType.INDEX);
	}
	
	public TrackItem(int index) {
    	super(ListItemType.BOTTOM);
        this.index = index;
	}
	
	public TrackItem(String name, String title, String artist, String album, String coverUrl,
			int trackNumber, String createdTime,long sizeBytes) {
		super(name);
		this.title=title;
		this.artist=artist;
		this.album=album;
		this.coverUrl=coverUrl;
		this.trackNumber=trackNumber;
		this.sizeBytes=sizeBytes;
	}
}
