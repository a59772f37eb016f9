/*
 * Holds the volume level and its decibel value, 100 and 8.0 until a volume or volume_db pair sets
 * them; parse ignores other names but still returns true, and returns false only for a null or
 * empty name.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

public class Volume implements Serializable {
    public float volume_db = 8.0f;
    public int volume = 100;

    public boolean parse(String n, String v){
        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("volume_db") == 0){
            volume_db = ValueParser.parseFloat(v);
        }else if(n.compareTo("volume") == 0){
            volume = ValueParser.parseInt(v);
        }
        return true;
    }
}
