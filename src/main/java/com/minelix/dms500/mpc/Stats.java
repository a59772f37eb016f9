/*
 * Holds the counts and times from a statistics response, one name/value pair per parse call; parse
 * returns false for an empty or unrecognized name.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

public class Stats implements Serializable {
    public int artistsNumber;
    public int albumsNumber;
    public int songsNumber;
    public long updatedTime;
    public long dbPlayTime;
    public long dbUpdateTime = 0;
    public long playedTime;
    /**
     * Starts at -1, the same fallback its parse branch passes, while the other numeric fields
     * start and fall back to 0.
     */
    public int updating_db = -1;

    public boolean parse(String n, String v){
        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("artists") == 0){
            artistsNumber = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("albums") == 0){
            albumsNumber = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("songs") == 0){
            songsNumber = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("uptime") == 0){
            // The uptime pair is stored in updatedTime.
            updatedTime = ValueParser.parseLong(v, 0);
        }else if(n.compareTo("db_playtime") == 0){
            dbPlayTime = ValueParser.parseLong(v, 0);
        }else if(n.compareTo("db_update") == 0){
            dbUpdateTime = ValueParser.parseLong(v, 0);
        }else if(n.compareTo("playtime") == 0){
            playedTime = ValueParser.parseLong(v, 0);
        }else if(n.compareTo("updating_db") == 0){
            updating_db = ValueParser.parseInt(v, -1);
        }else {
            return false;
        }
        return true;
    }
}
