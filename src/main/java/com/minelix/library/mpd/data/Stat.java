/*
 * Fills database and player statistics from a stats reply, one key per parse call. Each known key
 * sets its number, and unknown keys are ignored. Only a songs line marks the object valid, so a
 * reply without one counts as invalid even when other fields are filled.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

/**
 * Stats 解析类。
 * 
 */
public class Stat extends MpdResponse {
	@Override
	public boolean isValid() {
		return isValueSetted;
	}
	private boolean isValueSetted=false;

	public int uptime;
	public int playtime;
	public int artists;
	public int albums;
	public int songs;
	public long db_playtime;
	public long db_update;

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null || parameter.isEmpty())
			return false;

		if (parameter.compareTo("uptime") == 0) {
			uptime = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo("playtime") == 0) {
			playtime = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo("artists") == 0) {
			artists = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo("albums") == 0) {
			albums = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo("songs") == 0) {
			songs = ValueParser.parseInt(value, 0);
			isValueSetted=true;
		} else if (parameter.compareTo("db_playtime") == 0) {
			db_playtime = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo("db_update") == 0) {
			db_update = ValueParser.parseInt(value, 0);
		} 
		return true;
	}

	@Override
	public String toString() {
		// Only songs, artists and albums are printed; the time fields are left out.
		String stat = "Stat[";
		stat = stat + "songs:" + songs + ",";
		stat = stat + "artists:" + artists + ",";
		stat = stat + "albums:" + albums + ",";

		stat = stat + "]";
		return stat;
	}

}
