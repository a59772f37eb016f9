/*
 * Builds one track record from the name/value pairs of a song listing like the sample below, one
 * parse call per pair. Each known name sets one field and parse returns false for any other name.
 * A repeated "file" pair, which in the sample starts the next song, would simply overwrite this
 * record's fields, so splitting songs is left to the caller. getTitle falls back to the file's
 * base name when no title pair was seen.
 */
package com.minelix.dms500.mpc;

import android.text.TextUtils;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

/*
file: track/00.Intro.flac
Last-Modified: 2012-05-30T11:46:18Z
Time: 219
Artist: Guster
Album: Easy Wonderful
Title: Intro
Track: 0
Genre: Rock
Id: 1
Pos: 0
file: track/01.Amsterdam.flac
 */

public class Song implements Serializable {

    /**
     * Each constant is compared exactly and case-sensitively against the pair name in parse.
     */
    static final String DIRECTORY = "directory";
    static final String FILE_PREFIX = "file";
    static final String DURATION_PREFIX = "Time";
    static final String POS_PREFIX = "Pos";
    static final String ID_PREFIX = "Id";
    static final String LAST_MODIFIED_PREFIX = "Last-Modified";
    static final String ARTIST_PREFIX = "Artist";
    static final String ALBUM_PREFIX = "Album";
    static final String TITLE_PREFIX = "Title";
    static final String GENRE_PREFIX = "Genre";
    static final String TRACK_PREFIX = "Track";
    static final String COMPOSER_PREFIX = "Composer";
    static final String DATE_PREFIX = "Date";
    static final String SUFFIX = "Suffix";

    public boolean valid = true;
    public String file = null;
    public String fileName = null;
    public int duration = 0;
    public int pos = 0;
    public int id = 0;
    public String lastModified = null;
    public String artist = null;
    public String album = null;
    public String title = null;
    public int track = 0;
    public String genre = null;
    public String composer = null;
    public String date = null;
    public String filePostfix;
    public String AlbumUri = null;

    public boolean parse(String n, String v){
        if(n == null){
            return false;
        }
        if(n.compareTo(FILE_PREFIX) == 0){
            file = v;
            // lastIndexOf gives -1 when there is no slash or dot, so the +1 yields the whole
            // string: "track/00.Intro.flac" gives fileName "00.Intro.flac" and filePostfix "flac",
            // while a name without a dot gets the full name as its postfix.
            fileName = file.substring(file.lastIndexOf("/") + 1);
            filePostfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        }else if(n.compareTo(DURATION_PREFIX) == 0){
            // Time passes -1 as its fallback, while Pos, Id and Track pass 0.
            duration = ValueParser.parseInt(v, -1);
        }else if(n.compareTo(POS_PREFIX) == 0){
            pos = ValueParser.parseInt(v, 0);
        }else if(n.compareTo(ID_PREFIX) == 0){
            id = ValueParser.parseInt(v, 0);
        }else if(n.compareTo(LAST_MODIFIED_PREFIX) == 0){
            lastModified = v;
        }else if(n.compareTo(ARTIST_PREFIX) == 0){
            artist = v;
        }else if(n.compareTo(ALBUM_PREFIX) == 0){
            album = v;
        }else if(n.compareTo(TITLE_PREFIX) == 0){
            title = v;
        }else if(n.compareTo(TRACK_PREFIX) == 0){
            track = ValueParser.parseInt(v, 0);
        }else if(n.compareTo(GENRE_PREFIX) == 0){
            genre = v;
        }else if(n.compareTo(COMPOSER_PREFIX) == 0){
            composer = v;
        }else if(n.compareTo(DATE_PREFIX) == 0){
            date = v;
        }else if(n.compareTo(SUFFIX) == 0){
            // A Suffix pair replaces the extension taken from file, and is itself replaced if a
            // file pair comes later.
            filePostfix = v;
        }else if(n.compareTo("AlbumUri") == 0){
            AlbumUri = v;
        }else{
            return false;
        }
        return true;
    }

    public String getTitle(){
        // TextUtils.isEmpty treats both null and "" as empty.
        if(TextUtils.isEmpty(title)){
            return fileName;
        }else{
            return title;
        }
    }
}
