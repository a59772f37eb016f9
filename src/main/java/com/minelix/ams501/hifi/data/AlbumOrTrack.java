package com.minelix.ams501.hifi.data;

/**
 * An album or a track that InterestAlbumOrTrack lists; nothing reads its fields.
 */
public class AlbumOrTrack {
}
