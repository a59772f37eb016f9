/*
 * Row data for the device search track list, one instance per row: the four-argument constructor
 * fills a track's artist, album and file URL, the no-argument one makes the TOP row, the int one a
 * BOTTOM row with the track total, and the single-string one an INDEX heading.
 */
package com.minelix.ams501.adapter;

public class DeviceSearchTrackListItemInfo extends ComplexListItemInfo
{
  	public DeviceSearchTrackListItemInfo(String strName, String album, String artist,String fileUrl)
    {
        super(strName);
        this.artist = artist;
        this.album = album;
        this.fileUrl = fileUrl;
    }
  	
    public DeviceSearchTrackListItemInfo()
    {
        super(ListItemType.TOP);
    }
    
    public DeviceSearchTrackListItemInfo(int total)
    {
        super(ListItemType.BOTTOM);
        this.total = total;
    }
    
    public DeviceSearchTrackListItemInfo(String strIndex)
    {
        super(strIndex);
        // The type is set after the superclass constructor runs, so it replaces whatever type that
        // constructor gave.
        setType(ListItemType.INDEX);
        mStrIndex = strIndex;
    }
    
    public String artist;
    public String album;
    public String fileUrl;
    public int total;  //只有最后的底栏用到，显示总共有多少首歌
    public String mStrIndex;

}
