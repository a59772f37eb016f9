/*
 * Holds one on/off flag set by a user_tips pair; parse returns true for every non-empty name,
 * including those it ignores, and false only for a null or empty name.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

public class UserTips implements Serializable {
    public boolean isOn = false;

    public boolean getValue(){
        return isOn;
    }

    public boolean parse(String n, String v){
        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("user_tips") == 0){
            isOn = ValueParser.parseBoolean(v);
        }
        return true;
    }

}
