/*
 * Holds one row of the hi-fi track list: track metadata plus a cover handled by CoverItem. The int
 * constructor builds a row that carries only a total.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class HifiTrackItem extends CoverItem
{
	public HifiTrackItem()
	{
	};

	public HifiTrackItem(int total)
	{
		super(total);
		this.total = total;
	}

	/**
	 * The folder path is stored in url and the file path in path, and id becomes trackId.
	 */
	public HifiTrackItem(String name, long id, Drawable cover, long durationMs, String artist, String folderPath, String albumTitle, String filePath, String subtitle)
	{
		super(name, cover);
		this.durationMs = durationMs;
		this.trackId = id;
		this.artist = artist;
		this.album = albumTitle;
		this.url = folderPath;
		this.path = filePath;
		this.subtitle = subtitle;
	}

	public long durationMs;

	public long trackId;

	public String artist;

	public String album;

	public String url;

	public String path;

	public int total;

	public String subtitle;
}
