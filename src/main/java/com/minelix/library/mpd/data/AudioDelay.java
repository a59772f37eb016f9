/*
 * Holds four per-channel delay values parsed from key/value pairs. isValid turns true once any one
 * of the four keys has been parsed, so a response carrying only delayfl is valid while the other
 * three stay at 0.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

public class AudioDelay extends MpdResponse {


    public int delayfl;
    public int delayfr;
    public int delayrl;
    public int delayrr;

    private boolean isValueSetted = false;
    public boolean isValid()
    {
        return isValueSetted;
    }

    public boolean parse(String key, String value)
    {
        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("delayfl")==0)
        {
            delayfl= ValueParser.parseInt(value, 0);
        }
        else if(key.compareTo("delayfr")==0)
        {
            delayfr= ValueParser.parseInt(value, 0);
        }
        else if(key.compareTo("delayrl")==0)
        {
            delayrl= ValueParser.parseInt(value, 0);
        }
        else if(key.compareTo("delayrr")==0)
        {
            delayrr= ValueParser.parseInt(value, 0);
        }
        else
        {
            // Unrecognised keys are accepted without marking the object valid.
            return true;
        }
        isValueSetted = true;
        return true;
    }

    @Override
    public String toString()
    {
        // Prints the values comma-separated in the order fl, fr, rl, rr, for example
        // AudioDelay:10,10,0,0.
        String text="AudioDelay:"+ delayfl;
        text+=","+ delayfr;
        text+=","+ delayrl;
        text+=","+ delayrr;
        return text;
    }
}
