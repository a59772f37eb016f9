/*
 * Takes a device key from a "sticker" value shaped devicekey=..., trimming whitespace around the
 * name and the value before comparing and storing.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;

public class HifiDeviceKey  extends MpdResponse {

    public String deviceKey;

    private boolean isValueSetted=false;

    public boolean isValid()
    {
        return isValueSetted;
    }

    public boolean parse(String key, String value)
    {
        // sticker 值形如 devicekey=xxx
        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("sticker")==0)
        {
            String []v=value.split("=");
            // A sticker with a different name marks the object valid without setting deviceKey.
            // Only the part between the first and second '=' is kept, so "devicekey=k=z" gives
            // "k".
            if(v !=null && v.length>=2&&v[0].trim().compareTo("devicekey")==0)
            {
                deviceKey=v[1].trim();
            }
            isValueSetted=true;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "HifiDeviceKey:"+ deviceKey;
    }
}
