/*
 * Wraps a list of AlbumOrTrack entries. Unlike most holders in this package, it does not implement
 * Serializable.
 */
package com.minelix.ams501.hifi.data;

import java.util.List;

public class InterestAlbumOrTrack {
    private List<AlbumOrTrack> albumOrTracks;

    public List<AlbumOrTrack> getAlbumOrTracks() {
        return albumOrTracks;
    }

    public void setAlbumOrTracks(List<AlbumOrTrack> albumOrTracks) {
        this.albumOrTracks = albumOrTracks;
    }
}
