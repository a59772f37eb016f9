package com.minelix.dms500.mpc;

import java.io.Serializable;

/**
 * An album of one composer, for finding or adding its songs.
 */
public class ComposerAlbum implements Serializable {
	public String composer;
	public String album;
}
