package com.minelix.dms500.cover;

import android.graphics.Bitmap;

/**
 * One cover request for CoverManager: the album it is for, the size wanted, whether a cache miss
 * may be downloaded, and the listener to tell. The result is put into getBitmaps().
 */
public class CoverInfo extends AlbumInfo {

	private Bitmap[] bitmaps = new Bitmap[0];
	/**
	 * Wanted width and height in pixels; the decoded bitmap is not much smaller than this. 0 keeps
	 * the full size.
	 */
	private int size = 0;
	private boolean download = true;
	private CoverListener listener;

	/**
	 * Copies the album's fields as they are, keys included.
	 */
	public CoverInfo(AlbumInfo info) {
		this.type = info.type;
		this.artist = info.artist;
		this.artistKey = info.artistKey;
		this.album = info.album;
		this.albumKey = info.albumKey;
		this.track = info.track;
		this.trackKey = info.trackKey;
		this.path = info.path;
		this.filename = info.filename;
	}

	/**
	 * Empty until the cover was found, then one bitmap.
	 */
	public Bitmap[] getBitmaps() {
		return bitmaps;
	}

	public void setBitmaps(Bitmap[] bitmaps) {
		this.bitmaps = bitmaps;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * False limits the request to the local cache.
	 */
	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public CoverListener getListener() {
		return listener;
	}

	public void setListener(CoverListener listener) {
		this.listener = listener;
	}
}
