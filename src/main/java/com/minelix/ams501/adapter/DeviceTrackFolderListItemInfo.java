/*
 * Row data for the device folder list: the four-argument constructor fills a folder's cover image
 * resource, song count and path, the no-argument one makes the TOP row, the int one a BOTTOM row
 * with the folder total, and the single-string one an INDEX heading.
 */
package com.minelix.ams501.adapter;

public class DeviceTrackFolderListItemInfo extends ComplexListItemInfo {
    public DeviceTrackFolderListItemInfo(String strName, int imageResId,int subCounts, String path)
    {
        super(strName);
        this.imageResId = imageResId;
        this.subCounts = subCounts;
        this.path = path;
    }
    
    public DeviceTrackFolderListItemInfo()
    {
        super(ListItemType.TOP);
    }
    
    public DeviceTrackFolderListItemInfo(int total)
    {
        super(ListItemType.BOTTOM);
        this.total = total;
    }
    
    public DeviceTrackFolderListItemInfo(String strIndex)
    {
        super(strIndex);
        // This setting replaces the type given by the superclass string constructor, marking the
        // row as a heading.
        setType(ListItemType.INDEX);
        this.strIndex = strIndex;
    }
    
    public int imageResId;
    public int subCounts;
    public String path;
    public int total;//只有最后的底栏用到，显示总共有多少个文件夹
    public String strIndex;
}
