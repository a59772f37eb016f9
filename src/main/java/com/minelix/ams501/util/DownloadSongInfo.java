/*
 * Holds one song's metadata, its download and cover URLs and its file paths while it is being
 * downloaded. The constructor fills the descriptive fields and derives fileTemp once from the
 * app-wide download manager. The file, localCoverPath, lyrics, sampleRate and bitrate fields are
 * left for later assignment.
 */
package com.minelix.ams501.util;

import com.minelix.dms500.AppContext;

public class DownloadSongInfo {
    public String artist;
    public String album;
    public String track;
    public String downloadUrl;
    public String coverUrl;
    public String lyrics;
    public String localCoverPath;

    public long fileSize;
    /**
     * Stays null until it is assigned after construction, so getFile and toString report null
     * before then.
     */
    public String file;
    public String fileTemp;
    public int songId;
    public int sampleRate;
    public int bitrate;

    public DownloadSongInfo(String artist, String album, String track, String downloadUrl, String coverUrl, int songId,
                            long fileSize) {
        this.album = album;
        this.artist = artist;
        this.track = track;
        this.downloadUrl = downloadUrl;
        this.coverUrl = coverUrl;
        this.songId = songId;
        this.fileSize = fileSize;
        // fileTemp is computed only here, from the constructor arguments, so changing artist,
        // album or track afterwards does not move it.
        this.fileTemp = AppContext.getInstance().mDownloadSongManager.buildTempFilePath(artist, album,
                track);
    }

    public String getFileTemp() {
        return fileTemp;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getTrack() {
        return track;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFile() {
        return file;
    }

    public String getLocalCoverPath() {
        return localCoverPath;
    }

    public void setLocalCoverPath(String localCoverPath) {
        this.localCoverPath = localCoverPath;
    }

    @Override
    public String toString() {
        // Only the name, URL and path fields are printed; songId, fileSize, sampleRate, bitrate
        // and lyrics are left out.
        return "DownloadSongInfo={artist:" + this.artist + ",album:" + this.album + ",track:" + this.track
                + ",downloadUrl:" + this.downloadUrl + " ,coverUrl:" + this.coverUrl
                + " ,file:" + this.file + ",fileTemp:" + this.fileTemp + ",}";
    }
}
