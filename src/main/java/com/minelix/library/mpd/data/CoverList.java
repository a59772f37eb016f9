/*
 * Groups the pairs of a multi-picture response into Cover objects. Each "Type" key starts a new
 * Cover, and every other key is passed to the most recent one along with the stream.
 */
package com.minelix.library.mpd.data;

import java.io.InputStream;
import java.util.ArrayList;

import com.minelix.library.mpd.util.MpdResponse;

public class CoverList extends MpdResponse {
    private static final String TAG = "CoverList";
    public ArrayList<Cover> mList = new ArrayList<Cover>();

    public boolean parse(String key,String value,InputStream inputStream)
    {
        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("Type")==0)
        {
            Cover cover=new Cover();
            if(cover.parse(key,value,inputStream)) {
                mList.add(cover);
            } else {
                return false;
            }
            return true;
        }
        // A key that arrives before any Type creates an untyped Cover to receive it.
        if(mList.size()==0)
            mList.add(new Cover());

        // A false result from the current Cover is returned unchanged.
        return mList.get(mList.size()-1).parse(key,value,inputStream);
    }
}
