package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * One artist of a group, with its small picture's URL.
 */
public class ArtistListItem implements Serializable {
	private long id;
	private String name;
	private String smallimg;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSmallimg() {
		return smallimg;
	}
}
