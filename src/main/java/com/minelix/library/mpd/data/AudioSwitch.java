/*
 * Reads an on/off flag from the "linein" key. isValid stays false until that key arrives, and
 * other keys are accepted with no effect.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

public class AudioSwitch extends MpdResponse {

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

        if(key.compareTo("linein")==0)
        {
            // Any nonzero parsed number turns it on, so "1" or "2" means on and "0" means off.
            isOn= ValueParser.parseInt(value, 0)!=0;
            isValueSetted = true;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "AudioSwitch:"+isOn;
    }
}
