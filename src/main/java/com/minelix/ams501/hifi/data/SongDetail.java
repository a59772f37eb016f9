/*
 * Serializable detail record for one song: album, artist and publisher names, several ids, price,
 * lyrics, availability flags, three separate URL strings and an optional list of AudioFile
 * entries. Every field is read and written through plain accessors with no validation, so the
 * record holds whatever values a caller or a JSON mapper puts in.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

/**
 * 单曲或音乐详情
 *
 */
@SuppressWarnings("serial")
public class SongDetail implements Serializable{
	private String albumname;
	/**
	 * albumid is a long while artistid below is a String, so code joining songs to albums and
	 * artists must handle both id types.
	 */
	private long albumid;
	private String albumimg;
	private String name;
	private String artistname;
	private String artistid;
	private int tafid;//taf id
	private int productid;
	private String companyname;
	private String publishtime;
	/**
	 * Stored as float, so prices with cents may not be exact; round before display or comparison.
	 */
	private float price;
	private String lyrics;
	/**
	 * An int rather than a boolean, as is mp3Avail; this class does not fix which values mean
	 * available, so compare against the values the source sends.
	 */
	private int flacAvail;//flac是否有效
	private String downloadUrl;//下载链接
	/**
	 * Null until setAudioFileList is called; the getter returns the same list object, so changes
	 * made through it show up in this record.
	 */
	private List<AudioFile> audioFileList;//格式化存储的歌曲列表
	
	/**
	 * Kept as a String, so any numeric use needs parsing and a plan for null or non-numeric text.
	 */
	private String playtimes;
	private int size;
	
	private float score;
	
	private int mp3Avail;
	private int kwid;
	/**
	 * playurl, listenurl and downloadUrl are three independent fields; setting one leaves the
	 * others unchanged.
	 */
	private String playurl;
	/**
	 * id, productid, tafid and kwid are four separate numbers; nothing here derives one from
	 * another.
	 */
	private long id;
	
	private String listenurl;
	
	private String technology;
	
	private String state;
	private String language;
	private String smallimg;
	
	
	public long getAlbumid() {
		return albumid;
	}
	public String getAlbumimg() {
		return albumimg;
	}
	public String getAlbumname() {
		return albumname;
	}
	public String getArtistid() {
		return artistid;
	}
	public String getArtistname() {
		return artistname;
	}
	public List<AudioFile> getAudioFileList() {
		return audioFileList;
	}
	public String getCompanyname() {
		return companyname;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public int getFlacAvail() {
		return flacAvail;
	}
	public long getId() {
		return id;
	}
	public int getKwid() {
		return kwid;
	}
	public String getLanguage() {
		return language;
	}
	public String getListenurl() {
		return listenurl;
	}
	public String getLyrics() {
		return lyrics;
	}
	public int getMp3Avail() {
		return mp3Avail;
	}
	public String getName() {
		return name;
	}
	public String getPlaytimes() {
		return playtimes;
	}
	public String getPlayurl() {
		return playurl;
	}
	public float getPrice() {
		return price;
	}
	public int getProductid() {
		return productid;
	}
	public String getPublishtime() {
		return publishtime;
	}
	public float getScore() {
		return score;
	}
	public int getSize() {
		return size;
	}
	public String getSmallimg() {
		return smallimg;
	}
	public String getState() {
		return state;
	}
	public int getTafid() {
		return tafid;
	}
	public String getTechnology() {
		return technology;
	}
	public void setAlbumid(long albumid) {
		this.albumid = albumid;
	}
	public void setAlbumimg(String albumimg) {
		this.albumimg = albumimg;
	}
	public void setAlbumname(String albumname) {
		this.albumname = albumname;
	}
	public void setArtistid(String artistid) {
		this.artistid = artistid;
	}
	public void setArtistname(String artistname) {
		this.artistname = artistname;
	}
	public void setAudioFileList(List<AudioFile> audioFileList) {
		this.audioFileList = audioFileList;
	}
	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setFlacAvail(int flacAvail) {
		this.flacAvail = flacAvail;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setKwid(int kwid) {
		this.kwid = kwid;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setListenurl(String listenurl) {
		this.listenurl = listenurl;
	}
	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}
	public void setMp3Avail(int mp3Avail) {
		this.mp3Avail = mp3Avail;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPlaytimes(String playtimes) {
		this.playtimes = playtimes;
	}
	public void setPlayurl(String playurl) {
		this.playurl = playurl;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public void setProductid(int productid) {
		this.productid = productid;
	}
	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}
	public void setScore(float score) {
		this.score = score;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setSmallimg(String smallimg) {
		this.smallimg = smallimg;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setTafid(int tafid) {
		this.tafid = tafid;
	}
	public void setTechnology(String technology) {
		this.technology = technology;
	}
	
	
}
