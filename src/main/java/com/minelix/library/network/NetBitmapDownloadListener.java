package com.minelix.library.network;

/**
 * Told by NetBitmapManager, on its handler's thread, how the download of a NetBitmapInfo goes.
 */
public interface NetBitmapDownloadListener {
	void onNetBitmapDownloadStarted(NetBitmapInfo info);

	void onNetBitmapDownloaded(NetBitmapInfo info);

	void onNetBitmapNotFound(NetBitmapInfo info);
}
