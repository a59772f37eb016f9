/*
 * Builds one song from the key-value lines of a reply, one parse call per line. Each known key
 * fills its field. The "file" key also derives fileName and filePostfix, and the "Comment" key is
 * decoded from JSON into a SongComment. isValid accepts a song once any of artist, album, title,
 * file or AlbumUri is set, and getTitle falls back to the file name when no title came in.
 */
package com.minelix.library.mpd.data;

import android.text.TextUtils;

import com.google.gson.Gson;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

/**
 * CurrentSong 解析类。
 * 
 */
public class Song extends MpdResponse {
	@Override
	public boolean isValid() {

		if (artist != null)
			return true;
		if (album != null)
			return true;
		if (title != null)
			return true;
		if (file != null)
			return true;
		if (AlbumUri!=null)
			return true;

		return false;
	}

	public String AlbumUri = null;
	public String file = null;
	public String fileName = null;
	public String filePostfix;
	/**
	 * Whole seconds from the "Time" key; the float "duration" key goes separately to durationF.
	 */
	public int duration = 0;
	public float durationF;
	public int pos = 0;
	public int id = 0;
	public String lastModified = null;
	public String range;
	public String comment;
	public String artist = null;
	public String album = null;
	public String title = null;
	public int track = 0;
	public String genre = null;
	public String composer = null;
	public String date = null;

	public SongComment songComment;

	private final String TAG = "Song";
	public boolean valid = true;

	public static final String FILE_PREFIX = "file";
	public static final String TITLE_PREFIX = "Title";
	public static final String ARTIST_PREFIX = "Artist";
	public static final String ALBUM_PREFIX = "Album";
	public static final String ID_PREFIX = "Id";
	public static final String POS_PREFIX = "Pos";
	public static final String DIRECTORY = "directory";
	public static final String LAST_MODIFIED_PREFIX = "Last-Modified";
	public static final String DURATION_PREFIX = "Time";
	public static final String TRACK_PREFIX = "Track";
	public static final String GENRE_PREFIX = "Genre";
	public static final String COMPOSER_PREFIX = "Composer";
	public static final String DATE_PREFIX = "Date";
	
	public static final String SUFFIX = "Suffix";

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null)
			return false;

		if (parameter.compareTo(FILE_PREFIX) == 0) {
			setFile(value);
		} else if (parameter.compareTo(DURATION_PREFIX) == 0) {
			// Passes -1 as the ValueParser fallback, unlike the 0 used for the other integers.
			duration = ValueParser.parseInt(value, -1);
		} else if (parameter.compareTo("duration") == 0) {
			durationF = ValueParser.parseFloat(value, 0);
		} else if (parameter.compareTo(POS_PREFIX) == 0) {
			pos = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo(ID_PREFIX) == 0) {
			id = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo(LAST_MODIFIED_PREFIX) == 0) {
			lastModified = value;
		} else if (parameter.compareTo(ARTIST_PREFIX) == 0) {
			artist = value;
		} else if (parameter.compareTo(ALBUM_PREFIX) == 0) {
			album = value;
		} else if (parameter.compareTo(TITLE_PREFIX) == 0) {
			title = value;
		} else if (parameter.compareTo(TRACK_PREFIX) == 0) {
			track = ValueParser.parseInt(value, 0);
		} else if (parameter.compareTo(GENRE_PREFIX) == 0) {
			genre = value;
		} else if (parameter.compareTo(COMPOSER_PREFIX) == 0) {
			composer = value;
		} else if (parameter.compareTo(DATE_PREFIX) == 0) {
			date = value;
		}else if (parameter.compareTo(SUFFIX) == 0) {
			filePostfix = value;
		}else if (parameter.compareTo("AlbumUri") == 0) {
			AlbumUri = value;
		}else if (parameter.compareTo("Comment") == 0) {
			comment = value;
			// A comment that Gson cannot read as a SongComment is swallowed, leaving songComment
			// as it was, while the raw text stays in comment.
			try {
				songComment = new Gson().fromJson(value,SongComment.class);
			}catch (Exception ignored){}

		} else if (parameter.compareTo("Range") == 0) {
			range = value;
		}
		return true;
	}

	/**
	 * True only when the comment decoded and carried a type, such as SongComment.TYPE_HIFI.
	 */
	public boolean isSongCommentValid() {
		return songComment != null && songComment.getType() != null;
	}

	/**
	 * Splits on the last "/" and then the last ".": "music/a/track.flac" gives fileName
	 * "track.flac" and filePostfix "flac". Without a "/", the whole value is the name; without a
	 * ".", the postfix is the whole name.
	 */
	public void setFile(String value) {
		file = value;
		String name = value.substring(value.lastIndexOf("/") + 1);
		this.fileName = name;
		this.filePostfix = name.substring(name.lastIndexOf(".") + 1);
	}

	@Override
	public String toString() {
		String songString = "Song=[\n";
		songString = songString + "artist:" + artist + "\n";
		songString = songString + "album:" + album + "\n";
		songString = songString + "title:" + title + "\n";
		songString = songString + "file:" + file + "\n";
		songString = songString + "track:" + track + "\n";
		songString = songString + "songComment:" + songComment + "\n";
		songString = songString + "]\n";
		return 	songString;
	}

	/**
	 * Prefers the tag title; an empty or null title falls back to the name derived from the file
	 * path, which is null if no file line was parsed.
	 */
	public String getTitle() {
		if (TextUtils.isEmpty(title)) {
			return fileName;
		} else {
			return title;
		}
	}

}
