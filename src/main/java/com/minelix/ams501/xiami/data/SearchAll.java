/*
 * Gson fills the four lists by name and the four counts through SerializedName. Each list holds
 * only the first matches, while each count gives the total number of matches, so a caller can show
 * "3 of 120" and page through search.songs and the related methods for the rest.
 */
package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;
import com.minelix.ams501.xiami.base.BaseResponse;

import java.util.List;

/**
 * search.all: the first songs, albums, artists and collects matching a keyword, each with the
 * total number of matches.
 */
public class SearchAll extends BaseResponse
{
    /**
     * Each list is null when its key is absent, so check for null before iterating.
     */
    private List<Song> songs;
    private List<Album> albums;
    private List<Artist> artists;
    private List<Collect> collects;
    /**
     * A total that can exceed the size of the matching list; it is 0 if the key is missing.
     */
    @SerializedName("song_count")
    private int songCount;
    @SerializedName("album_count")
    private int albumCount;
    @SerializedName("artist_count")
    private int artistCount;
    @SerializedName("collect_count")
    private int collectCount;

    public List<Song> getSongs() {
        return songs;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public List<Collect> getCollects() {
        return collects;
    }

    public int getSongCount() {
        return songCount;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public int getArtistCount() {
        return artistCount;
    }

    public int getCollectCount() {
        return collectCount;
    }

    @Override
    public String toString() {
        // Prints only the four counts and leaves out the lists.
        return "SearchAll[songCount:"+songCount+",albumCount:"+albumCount+",artistCount:"+artistCount
                +",collectCount:"+collectCount+"]";
    }
}
