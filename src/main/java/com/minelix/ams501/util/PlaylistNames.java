/*
 * Copies the playlist names of an AllList into a new list. A null AllList gives an empty list.
 */
package com.minelix.ams501.util;

import com.minelix.library.mpd.data.AllList;

import java.util.ArrayList;

public class PlaylistNames {
    public static ArrayList<String> getPlaylistNames(AllList list) {
        ArrayList<String> names = new ArrayList<String>();
        if (list != null) {
            for (String playlist : list.playlists) {
                names.add(playlist);
            }
        }
        return names;
    }
}
