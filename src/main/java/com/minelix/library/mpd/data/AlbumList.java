/*
 * Collects, in arrival order, the value of every pair whose key is exactly "Album" into list.
 * Other keys are accepted and ignored, and parse returns false only for a null key.
 */
package com.minelix.library.mpd.data;

import java.util.ArrayList;

import com.minelix.library.mpd.util.MpdResponse;

public class AlbumList extends MpdResponse {
    public ArrayList<String> list = new ArrayList<String>();

    public boolean valid = true;

    public boolean isValid()
    {
        return (list.size()>=0);
    }

    public boolean parse(String key, String value)
    {
        if(key==null)
            return false;

        // compareTo is case-sensitive, so a key such as "album" is skipped.
        if(key.compareTo("Album")==0)
        {
            list.add(value);
        }

        return true;
    }

    @Override
    public String toString()
    {
        String text="";
        text+="AlbumList=[\n";
        text+="size:"+list.size() + "\n";
        text+="]\n";

        return text;
    }
}
