/*
 * Holds one album's full detail record, read through getters and filled either by setters or by
 * Gson, which sets the private fields directly. Under Gson's default naming, each field matches
 * the JSON key with the same name. The one exception is cnName, which the annotation binds to
 * cn_name. A key missing from the JSON leaves its field at the Java default: null for String and
 * List, 0 for the numeric fields.
 */
package com.minelix.ams501.hifi.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumDetails {
	private long aafid;
	private String artists;
	private String bigimg;
	/**
	 * bitDepth and size are Strings here, while AudioFile keeps bitDepth as an int and size as a
	 * double, so moving values between them needs parsing.
	 */
	private String bitDepth;
	/**
	 * Without this annotation Gson would look for a key named cnName, and this field would stay
	 * null.
	 */
	@SerializedName("cn_name")
	private String cnName;
	private String companyName;
	/**
	 * getDisks returns this same list object, so any change a caller makes to it is seen by
	 * everyone who holds this AlbumDetails.
	 */
	private List<Disk> disks;
	private long id;
	private String introduction;
	/**
	 * Kept as an int rather than a boolean, so any integer the source sends is stored as it is.
	 */
	private int isfullflac;
	/**
	 * An int here, while AlbumListItem keeps kwid as a long and Music keeps it as a String, so
	 * copying it between them needs a conversion.
	 */
	private int kwid;
	private String language;
	private int musiccount;
	private String name;
	private String playtime;
	/**
	 * price and score are floats. A missing key gives 0.0, which callers cannot tell apart from a
	 * real zero.
	 */
	private float price;
	private int productid;
	private String publishtime;
	private String quality;
	private String reference;
	private float score;
	private String size;
	private String smallimg;
	private int state;
	private String technology;

	public long getAafid() {
		return aafid;
	}

	public String getArtists() {
		return artists;
	}

	public String getBigimg() {
		return bigimg;
	}

	public String getBitDepth() {
		return bitDepth;
	}

	public String getCnName() {
		return cnName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public List<Disk> getDisks() {
		return disks;
	}

	public long getId() {
		return id;
	}

	public String getIntroduction() {
		return introduction;
	}

	public int getIsfullflac() {
		return isfullflac;
	}

	public int getKwid() {
		return kwid;
	}

	public String getLanguage() {
		return language;
	}

	public int getMusiccount() {
		return musiccount;
	}

	public String getName() {
		return name;
	}

	public String getPlaytime() {
		return playtime;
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

	public String getQuality() {
		return quality;
	}

	public String getReference() {
		return reference;
	}

	public float getScore() {
		return score;
	}

	public String getSize() {
		return size;
	}

	public String getSmallimg() {
		return smallimg;
	}

	public int getState() {
		return state;
	}

	public String getTechnology() {
		return technology;
	}

	public void setAafid(long aafid) {
		this.aafid = aafid;
	}

	public void setArtists(String artists) {
		this.artists = artists;
	}

	public void setBigimg(String bigimg) {
		this.bigimg = bigimg;
	}

	public void setBitDepth(String bitDepth) {
		this.bitDepth = bitDepth;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setDisks(List<Disk> disks) {
		this.disks = disks;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setIsfullflac(int isfullflac) {
		this.isfullflac = isfullflac;
	}

	public void setKwid(int kwid) {
		this.kwid = kwid;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setMusiccount(int musiccount) {
		this.musiccount = musiccount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPlaytime(String playtime) {
		this.playtime = playtime;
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

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setSmallimg(String smallimg) {
		this.smallimg = smallimg;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTechnology(String technology) {
		this.technology = technology;
	}
}
