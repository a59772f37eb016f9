/*
 * Album row for the cover lists: the no-arg and count constructors give top and bottom rows, and
 * the titled one gives a content row.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class AlbumItem3 extends CoverItem {
	public long albumId;
	public String artistName;
	public int songCount;
	public boolean local;

	public AlbumItem3() {
		super();
	}

	public AlbumItem3(int count) {
		super(count);
	}

	public AlbumItem3(String title, Drawable cover, long albumId, int songCount) {
		super(title, cover);
		this.albumId = albumId;
		this.songCount = songCount;
	}
}
