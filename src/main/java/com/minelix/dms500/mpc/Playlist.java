/*
 * Collects a stored playlist's name and last-modified text from name/value pairs; parse returns
 * false for an empty or unrecognized name so the caller knows the pair was not used.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;

public class Playlist implements Serializable {
    public String playlist = null;
    public String modeifiedtime = null;

    public boolean parse(String n, String v){
        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("playlist") == 0){
            playlist = v;
        }else if(n.compareTo("Last-Modified") == 0){
            modeifiedtime = v;
        }else{
            return false;
        }

        return true;
    }

}
