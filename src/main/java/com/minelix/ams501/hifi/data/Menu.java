/*
 * Serializable holder for one entry of FirstPage's menu list: ids, display order, name, type and a
 * list of SliderContent, with plain accessors and a short log dump.
 */
package com.minelix.ams501.hifi.data;

import com.minelix.ams501.util.AppLog;

import java.io.Serializable;
import java.util.List;

public class Menu implements Serializable {
	/**
	 * Uses the same tag as FirstPage, so lines from Menu.print fall under one tag together with
	 * FirstPage.print.
	 */
	private static final String TAG = "FirstPage";
	private int displayOrder;
	private int menuid;
	private String menuname;
	private String menutype;
	private List<SliderContent> sliderContent;
	private int sliderid;
	private int tagid;

	public int getDisplayOrder() {
		return displayOrder;
	}

	public int getMenuid() {
		return menuid;
	}

	public String getMenuname() {
		return menuname;
	}

	public String getMenutype() {
		return menutype;
	}

	public List<SliderContent> getSliderContent() {
		return sliderContent;
	}

	public int getSliderid() {
		return sliderid;
	}

	public int getTagid() {
		return tagid;
	}

	/**
	 * Logs only menuname and sliderid, between the markers Menu[ and \Menu]. A null menuname
	 * prints as the text null, because of string concatenation.
	 */
	public void print() {
        AppLog.log(TAG, "Menu[");
        AppLog.log(TAG, "menuname="+menuname);
        AppLog.log(TAG, "sliderid="+sliderid);
        AppLog.log(TAG, "\\Menu]");
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public void setMenuid(int menuid) {
		this.menuid = menuid;
	}

	public void setMenuname(String menuname) {
		this.menuname = menuname;
	}

	public void setMenutype(String menutype) {
		this.menutype = menutype;
	}

	public void setSliderContent(List<SliderContent> sliderContent) {
		this.sliderContent = sliderContent;
	}

	public void setSliderid(int sliderid) {
		this.sliderid = sliderid;
	}

	public void setTagid(int tagid) {
		this.tagid = tagid;
	}
}
