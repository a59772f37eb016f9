/*
 * Package-private holder for one song's id, artist, album, title and album URI, all set once in
 * the constructor.
 */
package com.minelix.dms500.mpc;

public class Songinfo {
	int songid;
	String artist;
	String album;
	String title;
	String albumUri;
	
	    
	public Songinfo(int id,String artist_value,String album_value,String title_value,String albumuri_value){	    	    	
	    songid=id;
		artist=artist_value;
	    album=album_value;
	    title=title_value;
	    albumUri=albumuri_value;
	}
}
