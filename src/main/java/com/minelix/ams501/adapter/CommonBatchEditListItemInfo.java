/*
 * Carries the data for one row of the batch-edit list: track fields, a checked flag and a count.
 * The constructor used decides the row type: track (CONTENT), header (TOP), footer (BOTTOM) or
 * divider (INDEX).
 */
package com.minelix.ams501.adapter;

/**
 * 列表项目保存的数据
 * 
 */
public class CommonBatchEditListItemInfo extends ComplexListItemInfo
{
  public String album;      // 专辑名称
  public String artist;     // 艺术家名字
  public String file;       // 歌曲源文件路径
  public boolean isChecked; // 该歌曲是否被选中
  public String coverUrl;   // 封面
  public int sourceType;    // 来源类型
  public int netSongId;     // 乐库歌曲的ID
  public int songId;        // 我的收藏的歌曲ID
  public int total;         // 总数
  public String strIndex;
  
  /**
   * A CONTENT row; netSongId, isChecked, total and strIndex keep their defaults, so a new row
   * starts unchecked.
   */
  public CommonBatchEditListItemInfo(String strName, String artist, String album, String file, String coverUrl, int sourceType, int songId)
  {
    super(strName);
    this.artist = artist;
    this.album = album;
    this.file = file;
    this.coverUrl = coverUrl;
    this.sourceType = sourceType;
    this.songId = songId;
  }
  
  /**
   * The header row, which carries no track data.
   */
  public CommonBatchEditListItemInfo()
  {
    super(ListItemType.TOP);
  }
  
  /**
   * The footer row; the adapter shows total followed by the songs_unit string.
   */
  public CommonBatchEditListItemInfo(int total)
  {
    super(ListItemType.BOTTOM);
    this.total = total;
  }
  
  /**
   * Goes through the superclass string constructor, which sets CONTENT, then changes the type to
   * INDEX.
   */
  public CommonBatchEditListItemInfo(String strIndex)
  {
    super(strIndex);
    this.setType(ListItemType.INDEX);
  }
}
