/*
 * Gathers SongId entries from one reply by passing every line to the current entry. An "Id" line
 * closes that entry and opens a new one. A "Pos" line must therefore come before its "Id" line to
 * land in the same entry.
 */
package com.minelix.library.mpd.data;

import java.util.ArrayList;

import com.minelix.library.mpd.util.MpdResponse;

/**
 * SongId 列表解析类。
 * 
 */
public class SongIdList extends MpdResponse {

	public ArrayList<SongId> list = new ArrayList<SongId>();
	public boolean valid = true;

	@Override
	public boolean isValid() {
		if (list.size() > 0)
			return true;
		return false;
	}

	private SongId mCurrentSongIdParser = new SongId();

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null)
			return false;
		// Example: Pos 3, Id 17, Pos 4, Id 18 gives two entries, (3,17) and (4,18). Lines after
		// the last Id go to an entry that is never added to the list.
		boolean parsed = mCurrentSongIdParser.parse(parameter, value);

		// an "Id" line completes the current entry
		if (parameter.compareTo("Id") == 0) {
			list.add(mCurrentSongIdParser);
			mCurrentSongIdParser = new SongId();
		}

		return parsed;
	}

	@Override
	public String toString() {
		String listString = "SongList=[\n";
		listString = listString + "size:" + list.size() + "\n";
		listString = listString + "]\n";
		listString = listString + "[";
		for (SongId song : list) {
			listString = listString +   song.getSongId() + "\n";
		}
		listString = listString + "]";
		return listString;
	}

}
