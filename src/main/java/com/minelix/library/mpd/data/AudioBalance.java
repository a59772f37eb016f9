/*
 * Holds two balance values read from key/value pairs. isValid reports whether at least one of the
 * two keys has been seen.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

public class AudioBalance extends MpdResponse {


    public int balancex;
    public int balancey;

    private boolean isValueSetted = false;
    public boolean isValid()
    {
        return isValueSetted;
    }

    public boolean parse(String key, String value)
    {
        if(key==null||key.isEmpty())
            return false;

        // Either recognised key marks the object valid, whatever ValueParser returns for its
        // value.
        if(key.compareTo("balancex")==0)
        {
            balancex= ValueParser.parseInt(value, 0);
        }
        else if(key.compareTo("balancey")==0)
        {
            balancey= ValueParser.parseInt(value, 0);
        }else
        {
            // Other keys return true before the flag is set, so they leave validity unchanged.
            return true;
        }
        isValueSetted = true;
        return true;
    }

    @Override
    public String toString()
    {
        String text="AudioBalance:"+ balancex;
        text+=","+ balancey;
        return text;
    }
}
