package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * One search hit: an album, artist or track (type), contentid being its id in the shop. imgurl may
 * be empty for a track, whose album picture is then albumimg. ids other than contentid are text,
 * as in Music.
 */
public class SearchResultItem implements Serializable {
	private String albumid;
	private String albumimg;
	private String albumname;
	private String artistid;
	private String artistname;
	private long contentid;
	private String imgurl;
	private String kuwoid;
	private String name;
	private int state;
	private String type;

	public String getAlbumid() {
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

	public long getContentid() {
		return contentid;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getKuwoid() {
		return kuwoid;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public String getType() {
		return type;
	}

	public void setAlbumid(String albumid) {
		this.albumid = albumid;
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

	public void setContentid(long contentid) {
		this.contentid = contentid;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public void setKuwoid(String kuwoid) {
		this.kuwoid = kuwoid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}
}
