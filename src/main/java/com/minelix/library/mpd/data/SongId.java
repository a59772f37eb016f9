/*
 * Holds the id and position of one queue entry, read from "Id" and "Pos" lines. A value of -1
 * means that line has not been seen, and the entry counts as valid once an id is set.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;

public class SongId extends MpdResponse {

    private int pos = -1;
    private int songIdValue = -1;

    private String songIdTag = "Id";

    public boolean isValid() {
        return songIdValue != -1;
    }

    public int getPos() {
        return pos;
    }

    @Override
    public boolean parse(String parameter, String value) {
        if (parameter == null)
            return false;

        if (parameter.equals(songIdTag)) {
            // Integer.valueOf throws NumberFormatException for a non-numeric value, so parse ends
            // with that exception instead of a false result.
            setSongId(Integer.valueOf(value));
        } else if (parameter.equals("Pos")) {
            pos = Integer.valueOf(value);
        }
        return true;
    }

    public void setSongId(int songId) {
        songIdValue = songId;
    }

    public int getSongId() {
        return songIdValue;
    }

    @Override
    public String toString() {
        return "SongId[id:" + songIdValue + ",pos:" + pos + "]";
    }
}
