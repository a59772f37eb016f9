/*
 * Serializable holder for one track: ids, album and artist references, play and test URLs, price,
 * state, track number and a list of AudioFile entries. Each accessor reads or writes one field
 * directly. getAudioFileList returns the stored list object, so a caller that edits it changes
 * this Music.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

public class Music implements Serializable {
	/**
	 * albumid, artistid, kwid and productid are Strings here, while id is a long, and
	 * MusicListDetails keeps kwid and productid as ints, so moving values between them needs
	 * parsing.
	 */
	private String albumid;
	private String albumimg;
	private String albumname;
	private String artist;
	private String artistid;
	/**
	 * Null unless it has been set, so callers that loop over it must handle that case.
	 */
	private List<AudioFile> audioFileList;
	private long id;
	private int isFlac;
	private String kwid;
	private String name;
	/**
	 * playurl and testurl are separate Strings, and nothing here falls back from one to the other.
	 */
	private String playurl;
	/**
	 * A float; it reads 0.0 when it was never set, the same as an explicit zero.
	 */
	private float price;
	private String productid;
	private int state;
	private String tafid;
	private String testurl;
	/**
	 * Kept as a string, so any arithmetic on the duration needs the caller to parse it first.
	 */
	private String totaltime;
	private int trackno;

	public String getAlbumid() {
		return albumid;
	}

	public String getAlbumimg() {
		return albumimg;
	}

	public String getAlbumname() {
		return albumname;
	}

	public String getArtist() {
		return artist;
	}

	public String getArtistid() {
		return artistid;
	}

	public List<AudioFile> getAudioFileList() {
		return audioFileList;
	}

	public long getId() {
		return id;
	}

	public int getIsFlac() {
		return isFlac;
	}

	public String getKwid() {
		return kwid;
	}

	public String getName() {
		return name;
	}

	public String getPlayurl() {
		return playurl;
	}

	public float getPrice() {
		return price;
	}

	public String getProductid() {
		return productid;
	}

	public int getState() {
		return state;
	}

	public String getTafid() {
		return tafid;
	}

	public String getTesturl() {
		return testurl;
	}

	public String getTotaltime() {
		return totaltime;
	}

	public int getTrackno() {
		return trackno;
	}

	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}

	public void setAlbumimg(String albumimg) {
		this.albumimg = albumimg;
	}

	public void setAlbumname(String albumname) {
		this.albumname = albumname;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setArtistid(String artistid) {
		this.artistid = artistid;
	}

	public void setAudioFileList(List<AudioFile> audioFileList) {
		this.audioFileList = audioFileList;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIsFlac(int isFlac) {
		this.isFlac = isFlac;
	}

	public void setKwid(String kwid) {
		this.kwid = kwid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPlayurl(String playurl) {
		this.playurl = playurl;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setProductid(String productid) {
		this.productid = productid;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTafid(String tafid) {
		this.tafid = tafid;
	}

	public void setTesturl(String testurl) {
		this.testurl = testurl;
	}

	public void setTotaltime(String totaltime) {
		this.totaltime = totaltime;
	}

	public void setTrackno(int trackno) {
		this.trackno = trackno;
	}
}
