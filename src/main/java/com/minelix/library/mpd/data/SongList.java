/*
 * Builds lists of songs, directories and playlist names from a listing reply, one line per parse
 * call. A "file", "directory" or "playlist" line decides where the following lines go. Every line
 * is then handed to both the current Song and the current Directory. isComplete is only a flag,
 * set from outside through setIsComplete.
 */
package com.minelix.library.mpd.data;

import java.util.ArrayList;

import com.minelix.library.mpd.util.MpdResponse;

/**
 * 歌曲列表解析类。
 * 
 */
public class SongList extends MpdResponse {
	@Override
	public boolean isValid() {
		if (list.size() >= 0)
			return true;
		if (mDirectorylist.size() >= 0)
			return true;
		return false;
	}

	public ArrayList<Song> list = new ArrayList<Song>();
	public ArrayList<Directory> mDirectorylist = new ArrayList<Directory>();
	public ArrayList<String> playlists = new ArrayList<String>();

	public boolean valid = true;

	private boolean isComplete = false;

	private Song mCurrentSongParser = new Song();
	private Directory mCurrentDirectoryParser = new Directory();

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null)
			return false;

		// A file line starts a new Song that is listed before parsing, so the file line itself and
		// the tags after it fill that song.
		if (parameter.compareTo("file") == 0) {
			mCurrentSongParser = new Song();
			list.add(mCurrentSongParser);
		}
		if (parameter.compareTo("directory") == 0) {
			mCurrentDirectoryParser = new Directory();
			mDirectorylist.add(mCurrentDirectoryParser);
			// A fresh, unlisted Song takes over so that tags after a directory or playlist line no
			// longer change the previous song.
			mCurrentSongParser = new Song();
		}
		if (parameter.compareTo("playlist") == 0) {
			playlists.add(value);
			mCurrentSongParser = new Song();
		}

		// Lines before the first file line go to the initial Song, which is never listed.
		boolean parsed = mCurrentSongParser.parse(parameter, value);
		// The result is true if either parser accepts the line.
		parsed |= mCurrentDirectoryParser.parse(parameter, value);

		return parsed;
	}

	
	public void setIsComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	public boolean isComplete() {
		return isComplete;
	}

	@Override
	public String toString() {
		String listString = "SongList=[\n";
		listString = listString + "size:" + list.size() + "\n";
		listString = listString + "]\n";
		listString = listString + "[";
		for (Song song : list) {
			listString = listString +   song.file + "\n";
		}
		listString = listString + "]\n";
		listString = listString + "DirectoryList=[\n";
		for (Directory dir : mDirectorylist) {
			listString = listString +   dir.directory + "\n";
		}
		listString = listString + "]";
		return listString;
	}

	public ArrayList<Directory> getDirectorylist() {
		return mDirectorylist;
	}
	

}
