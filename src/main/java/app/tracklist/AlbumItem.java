package app.tracklist;

import android.graphics.drawable.Drawable;

/**
 * Row model for TrackAdapter: an album found in one source, with its cover, artist, grade,
 * category and publish time. sourceType tells the source: 0 the phone, 1 the device, 4 hi-fi.
 * The cover comes from imageUrl when it is set; coverFailed marks a cover that could not be had.
 */
public class AlbumItem extends CoverItem {
	public long id;
	public String artist;
	public Integer grade;
	public String category;
	/** Seconds since 1970; -1 when unknown. */
	public long publishTime;
	public String imageUrl;
	/** The icon of the source; shown only when greater than zero. */
	public int imageResId;
	public int sourceType;
	public boolean coverFailed;
	/** The count a BOTTOM row shows. */
	public int index;

	public AlbumItem(String name, Drawable cover, long id, String artist, Integer grade,
			String category, long publishTime, String imageUrl, int imageResId, int sourceType) {
		super(name, cover);
		this.id = id;
		this.artist = artist;
		this.grade = grade;
		this.category = category;
		this.publishTime = publishTime;
		this.imageUrl = imageUrl;
		this.imageResId = imageResId;
		this.sourceType = sourceType;
	}
}
