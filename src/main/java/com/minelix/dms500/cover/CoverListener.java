package com.minelix.dms500.cover;

/**
 * Told about one cover request. CoverManager calls onCoverStart when its worker takes the request
 * up, then onCoverDownloaded (the bitmap is in getBitmaps()) or onCoverFailed, all on the worker
 * thread, so implementations hand the result to their own handler. onAlbumRequested is called by
 * the requester itself when it builds the request, before handing it over.
 */
public interface CoverListener {

	void onAlbumRequested(AlbumInfo albumInfo);

	void onCoverStart(CoverInfo coverInfo);

	void onCoverDownloaded(CoverInfo coverInfo);

	void onCoverFailed(CoverInfo coverInfo);
}
