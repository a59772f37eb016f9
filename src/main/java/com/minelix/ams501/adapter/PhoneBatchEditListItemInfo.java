/*
 * Row model for PhoneBatchEditListAdapter with one constructor per row shape: no arguments for the
 * header, an int for the footer total, a single string for an index label, and four strings for
 * the name, artist, album and url a track row needs.
 */
package com.minelix.ams501.adapter;

public class PhoneBatchEditListItemInfo extends ComplexListItemInfo{
	public String artist;
	public String url;
	public String album;
	public String strIndex;
	public int total;

   public PhoneBatchEditListItemInfo(
	        String strName, String artist, String album, String url )
	    {
	        super(strName);
	        this.artist = artist;
	        this.album = album;
	        this.url = url;
	    }

	public PhoneBatchEditListItemInfo()
    {
        super(ListItemType.TOP);
    }

    public PhoneBatchEditListItemInfo(int total )
    {
        super(ListItemType.BOTTOM);
        this.total = total;
    }

    public PhoneBatchEditListItemInfo( String strIndex )
    {
        super(strIndex);

        // INDEX is set after super(strIndex) so it replaces the type the String superclass
        // constructor gives.
        this.setType(ListItemType.INDEX);
        this.strIndex = strIndex;
    }


}
