/*
 * Short album entry of the kind AlbumList holds: id, kwid, names, artist and a small image string,
 * with plain accessors. It is Serializable, and every field is either a String or a long, so Java
 * serialization can write it whole.
 */
package com.minelix.ams501.hifi.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AlbumListItem implements Serializable {
	private String artist;
	/**
	 * Gson binds this field to the JSON key cn_name rather than to cnName.
	 */
	@SerializedName("cn_name")
	private String cnName;
	private long id;
	private long kwid;
	private String name;
	private String smallimg;

	public String getArtist() {
		return artist;
	}

	public String getCnName() {
		return cnName;
	}

	public long getId() {
		return id;
	}

	public long getKwid() {
		return kwid;
	}

	public String getName() {
		return name;
	}

	public String getSmallimg() {
		return smallimg;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setKwid(long kwid) {
		this.kwid = kwid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSmallimg(String smallimg) {
		this.smallimg = smallimg;
	}
}
