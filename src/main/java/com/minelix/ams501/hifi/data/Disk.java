package com.minelix.ams501.hifi.data;

import java.io.Serializable;
import java.util.List;

/**
 * One disc of an album: its tracks in order, null when the key is absent.
 */
public class Disk implements Serializable {
	private List<Music> musics;

	public List<Music> getMusics() {
		return musics;
	}
}
