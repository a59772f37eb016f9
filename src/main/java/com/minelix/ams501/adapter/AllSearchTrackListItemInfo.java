/*
 * Carries the data for one row of the all-search track list, and the constructor used decides the
 * row type: a track row (CONTENT), the header (TOP), the footer with a count (BOTTOM), or a
 * divider (INDEX).
 */
package com.minelix.ams501.adapter;

/**
 * 列表项目保存的数据
 * 
 */
public class AllSearchTrackListItemInfo extends ComplexListItemInfo
{
	public int src_type; 			//来源类型
	public int duration;			//持续时间
	public int xiaMiSongId;			//虾米id
	public String artistName;		//艺术家
	public String albumName;		//专辑名
	public String playUrl;			//在线播放地址
	public int srcImagId;			//来源图标Id
	public String coverUrl;
	public boolean isAlreadyDownloaded;
	
	/**
	 * Count shown by BOTTOM rows and passed to the adapter's getBottomText.
	 */
	public int total;
	public String strIndex;
	
	/**
	 * A CONTENT row, since the superclass string constructor sets that type; coverUrl,
	 * isAlreadyDownloaded, total and strIndex keep their defaults.
	 */
	public AllSearchTrackListItemInfo(String strName, int xiaMiSongId, int duration, String artistName, String playUrl, String albumName, int resId, int source_type)
	{
		super(strName);
		
		this.duration = duration;
		this.xiaMiSongId = xiaMiSongId;
		this.artistName = artistName;
		this.albumName = albumName;
		this.playUrl = playUrl;
		this.src_type = source_type;
		this.srcImagId = resId;
	}
	
	/**
	 * The header row, which carries no track data.
	 */
	public AllSearchTrackListItemInfo()
	{
		super(ListItemType.TOP);
	}
	
	public AllSearchTrackListItemInfo(int total)
	{
		super(ListItemType.BOTTOM);
		
		this.total = total;
	}
	
	/**
	 * Passes the label through the superclass string constructor, which sets CONTENT, then changes
	 * the type to INDEX.
	 */
	public AllSearchTrackListItemInfo(String strIndex)
	{
		super(strIndex);
		this.setType(ListItemType.INDEX);
	}
}
