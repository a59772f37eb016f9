/*
 * Stores fifteen band values parsed from a comma-separated eq_value line. The getter returns 0 and
 * the setter does nothing for any index outside 0 to 14. isValid turns true once eq_value has been
 * parsed.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

/**
 * Eq数据，保存EQ信息<br>
 */

public class Eq extends MpdResponse {

    public int[] band=new int[15];

    private boolean isValueSetted = false;

    public Eq(){
        for(int i=0;i<band.length;i++)
            band[i]=0;
        isValueSetted = false;
    }

    public int getBandValue(int index)
    {
        if(index>=0&&index < band.length)
        {
            return band[index];
        }
        return 0;
    }

    public void setBandValue(int index,int value)
    {
        if(index>=0&&index < band.length)
        {
            band[index] = value;
        }
    }
    public boolean isValid()
    {
        return isValueSetted;
    }

    public boolean parse(String key, String value)
    {

        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("eq_value")==0)
        {
            String[] eqValue=value.split(",");

            // Stops at whichever is shorter: ten values fill bands 0 to 9 and leave 10 to 14 as
            // they were, and values past the fifteenth are dropped.
            for(int i=0;i<band.length&&i<eqValue.length;i++)
            {
                band[i]= ValueParser.parseInt(eqValue[i], 0);
            }
            isValueSetted = true;
        }
        return true;
    }

    @Override
    public String toString()
    {
        String text="EQ:";
        for(int i=0;i<band.length;i++)
        {
            text+=" "+ band[i];
            // Adds an extra space after every fourth band to group the output, that is after
            // indexes 3, 7 and 11.
            if(i%4==3)
            {
                text+=" ";
            }
        }
        return text;
    }
}
