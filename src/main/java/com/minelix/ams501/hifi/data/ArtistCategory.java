package com.minelix.ams501.hifi.data;

import java.io.Serializable;

/**
 * One artist group: its id selects the group's artists.
 */
public class ArtistCategory implements Serializable {
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
