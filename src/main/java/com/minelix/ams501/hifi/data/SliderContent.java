/*
 * Serializable record for one slider entry: content id, titles, image and link URLs, a price, a
 * display order and a type string, all kept as given by plain getters and setters.
 */
package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape; adding
 * or renaming fields makes older serialized copies unreadable.
 */
@SuppressWarnings("serial")
public class SliderContent implements Serializable{

	private String albumName;
	private String artistName;
	private long contentId;
	private String contentTitle;
	/**
	 * Kept as given; nothing here sorts entries by it.
	 */
	private int displayOrder;
	private String imgUrl;
	private String linkUrl;
	private float price;
	/**
	 * Holds one of the TYPE_ constants below as a plain string, so callers must compare with
	 * equals, not ==; an unknown or null value is stored without complaint.
	 */
	private String type;	// "album"	专辑
								// "track"	单曲
								// "musiclist"	音乐精选
								// "url"	URL 链接
								// "broadcast"	电台
								// "goods"	商品实体
	

	public static final String TYPE_Album = "album";
	public static final String TYPE_Track = "track";
	public static final String TYPE_MusicList = "musiclist";
	public static final String TYPE_Url = "url";
	public static final String TYPE_Broadcast = "broadcast";
	public static final String TYPE_Goods = "goods";
	public String getAlbumName() {
		return albumName;
	}
	public String getArtistName() {
		return artistName;
	}
	public long getContentId() {
		return contentId;
	}
	public String getContentTitle() {
		return contentTitle;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public float getPrice() {
		return price;
	}
	public String getType() {
		return type;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
	public void setContentId(long contentId) {
		this.contentId = contentId;
	}
	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public void setType(String type) {
		this.type = type;
	}
}
