/*
 * Pairs a playlist's current name with its new one; the constructor takes the old name first.
 */
package com.minelix.dms500.mpc;

public class RenamePlaylist {
	public String NewPlaylistName;
	public String OldPlaylistName;
	
	public RenamePlaylist(String oldname,String newname){
		NewPlaylistName = newname;
		OldPlaylistName = oldname;
	}
}
