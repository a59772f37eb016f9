package com.minelix.dms500.mpc;

import java.io.Serializable;

/**
 * An album of one artist, for finding or adding its songs.
 */
public class ArtistAlbum implements Serializable {
	public String artist;
	public String album;
}
