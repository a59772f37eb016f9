/*
 * Callbacks for each stage of a song download, each given the DownloadSongInfo of the song
 * concerned.
 */
package com.minelix.ams501.util;

public interface DownloadSongListener {
    public abstract void onDownloadStart(DownloadSongInfo downloadSongInfo);

    public abstract void onDownloadPaused(DownloadSongInfo downloadSongInfo);

    public abstract void onDownloadResumed(DownloadSongInfo downloadSongInfo);

    public abstract void onDownloadFinished(DownloadSongInfo downloadSongInfo);

    public abstract void onDownloadError(DownloadSongInfo downloadSongInfo);
}
