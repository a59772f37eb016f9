/*
 * Sorts the entries of a listing response into three lists by key: "file", "playlist" or
 * "directory", each kept in arrival order. Any other non-null key is accepted and dropped.
 */
package com.minelix.library.mpd.data;

import java.util.ArrayList;

import com.minelix.library.mpd.util.MpdResponse;

public class AllList extends MpdResponse {
    public ArrayList<String> files = new ArrayList<String>();
    public ArrayList<String> playlists = new ArrayList<String>();
    public ArrayList<String> directorys = new ArrayList<String>();

    public boolean valid = true;

    public boolean isValid()
    {
        return (directorys.size()>=0||playlists.size()>=0||files.size()>=0);
    }

    public boolean parse(String key, String value)
    {
        if(key==null)
            return false;

        if(key.compareTo("file")==0)
        {
            files.add(value);
        }else if(key.compareTo("playlist")==0)
        {
            playlists.add(value);
        }else if(key.compareTo("directory")==0)
        {
            directorys.add(value);
        }
        // Any non-null key yields true, even when nothing was stored.
        return true;
    }

    @Override
    public String toString()
    {
        String text="";
        text+="AllList=[\n";
        // The size line counts files only, and the text below lists files and playlists but never
        // directories.
        text+="size:"+files.size() + "\n";
        text+="]\n";

        text+="[file=\n";
        for(String name:files)
        {
            text+=name+"\n";
        }
        text+="]\n";

        text+="[playlists=\n";
        for(String name:playlists)
        {
            text+=name+"\n";
        }
        text+="]";

        return text;
    }
}
