/*
 * Reads the EQ on/off flag from the "eq" key. isValid stays false until that key appears, and any
 * other key is accepted without effect.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

/**
 * Eq开关状态<br>
 */
public class EqSwitch extends MpdResponse {

    public boolean isOn;

    private boolean isValueSetted = false;
    public boolean isValid()
    {
        return isValueSetted;
    }

    public boolean parse(String key, String value)
    {
        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("eq")==0)
        {
            // Any nonzero parsed number means on, and 0 means off.
            isOn= ValueParser.parseInt(value, 0)!=0;
            isValueSetted = true;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "EqSwitch:"+isOn;
    }
}
