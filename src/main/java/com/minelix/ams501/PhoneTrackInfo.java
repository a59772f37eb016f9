/*
 * Plain holder for one phone track: artist, album and track strings, an int duration and a file
 * string, all public and filled by the constructor.
 */
package com.minelix.ams501;

public class PhoneTrackInfo
{
	public String artist;
	public String album;
	public String track;
	public int    duration;
	public String file;
	
	public PhoneTrackInfo(String artist, String album, String track, int duration, String file)
	{
		this.artist   = artist;
		this.album    = album;
		this.track    = track;
		this.duration = duration;
		this.file     = file;
	}
}
