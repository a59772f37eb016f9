/*
 * Describes one favorite track: its artist, album and title, where it plays from, a cover image
 * link, an optional local file and a schedule id. Gson's SerializedName maps the multi-word fields
 * to snake_case JSON keys, while the other fields keep their own names as keys. Instances are
 * built either empty or through the seven-argument constructor, then adjusted with setters.
 */
package com.minelix.ams501.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FavoriteTrack implements Serializable {
	/**
	 * Has no SerializedName, so its JSON key is the field name itself, and the constructor leaves
	 * it at 0.
	 */
	private long scheduleId;
	@SerializedName("source_type")
	private int sourceType;
	private String artist;
	private String album;
	private String track;
	/**
	 * A long, so ids beyond int range keep their value.
	 */
	@SerializedName("net_song_id")
	private long netSongId;
	@SerializedName("play_url")
	private String playUrl;
	@SerializedName("cover_url")
	private String coverUrl;
	@SerializedName("local_file")
	private String localFile;

	public FavoriteTrack() {
		super();
	}

	/**
	 * Leaves scheduleId at 0 and localFile null; set them afterwards if needed.
	 */
	public FavoriteTrack(String artist, String album, String track, String playUrl, String coverUrl, int sourceType, long netSongId) {
		this.artist = artist;
		this.album = album;
		this.track = track;
		this.playUrl = playUrl;
		this.coverUrl = coverUrl;
		this.sourceType = sourceType;
		this.netSongId = netSongId;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getLocalFile() {
		return localFile;
	}

	public long getNetSongId() {
		return netSongId;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public long getScheduleId() {
		return scheduleId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public String getTrack() {
		return track;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public void setNetSongId(long netSongId) {
		this.netSongId = netSongId;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	@Override
	public String toString() {
		// scheduleId and localFile are not printed.
		return "FavoriteTrack[artist:" + artist + ",album:" + album + ",track:" + track + ",sourceType:" + sourceType + ",netSongId:" + netSongId + ",playUrl:" + playUrl + ",coverUrl:" + coverUrl + "]";
	}
}
