/*
 * Holds one directory entry: its full path, its last path component as a display name, and a
 * modification time string.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;

public class Directory extends MpdResponse {
    public String directory=null;
    public String directoryName;
    public String modeifiedtime=null;

    public Directory(String directory, String directoryName)
    {
        this.directory = directory;
        this.directoryName = directoryName;
    }

    public Directory()
    {
    }

    public boolean parse(String key,String value)
    {
        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("directory")==0)
        {
            directory=value;
            // Takes the text after the last slash, so "music/jazz/live" gives "live". A path with
            // no slash is used whole, because lastIndexOf returns -1.
            directoryName=value.substring(value.lastIndexOf("/")+1);
        }
        else if(key.compareTo("Last-Modified")==0)
        {
            modeifiedtime =value;
        }else
        {
            // Unlike the list types, this class returns false for an unknown key.
            return false;
        }
        return true;
    }
    @Override
    public String toString()
    {
        String text="";
        text+="Directory=";
        text+=directory;
        text+="\n";

        return text;
    }
}
