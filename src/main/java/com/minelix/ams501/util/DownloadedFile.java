package com.minelix.ams501.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One downloaded song as kept in the downloaded-file list: its tags, the address it was played
 * from, its cover address, where it was saved on the phone, its source type, its id at the source
 * (for source type 4, the Hi-Fi track id) and the quality it was fetched at.
 */
public class DownloadedFile implements Serializable {

	@SerializedName("artist")
	private String artist;

	@SerializedName("album")
	private String album;

	@SerializedName("track")
	private String track;

	@SerializedName("play_url")
	private String playUrl;

	@SerializedName("cover_url")
	private String coverUrl;

	@SerializedName("local_path")
	private String localPath;

	@SerializedName("source_type")
	private int sourceType;

	@SerializedName("net_song_id")
	private long netSongId;

	@SerializedName("quality")
	private String quality;

	public DownloadedFile(String artist, String album, String track, String playUrl, String coverUrl,
			String localPath, int sourceType, long netSongId) {
		this.artist = artist;
		this.album = album;
		this.track = track;
		this.playUrl = playUrl;
		this.coverUrl = coverUrl;
		this.localPath = localPath;
		this.sourceType = sourceType;
		this.netSongId = netSongId;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getTrack() {
		return track;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getSourceType() {
		return sourceType;
	}

	public long getNetSongId() {
		return netSongId;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	@Override
	public String toString() {
		return "DownloadedFile[artist=" + artist + ",album=" + album + ",track=" + track
				+ ",playUrl=" + playUrl + ",coverUrl=" + coverUrl + ",localPath=" + localPath
				+ ",sourceType=" + sourceType + ",netSongId=" + netSongId + ",quality=" + quality + "]";
	}
}
