/*
 * Returns the album's own path as its single cover location, or an empty array when the path is
 * null.
 */
package com.minelix.dms500.cover.provider;

import com.minelix.dms500.cover.AlbumInfo;

public class InternetSpotifyCover extends AbstractWebCover{

	
	
	@Override
	public String[] getCoverUrl(AlbumInfo info)throws Exception 
	{
		String path = info.getPath();
		
		if(path == null)
		{
			return new String[]{};
		}
		else
		{
			return new String[]{info.getPath()};
		}
		
	}



	@Override
	public String getName() 
	{
		return "DirectCoverUrl";
	}

}
