/*
 * Fills one network-neighbor record from name/value pairs fed one at a time through parse, which
 * returns false for an empty or unrecognized name so the caller can tell the pair was not used.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;

public class Neighbor implements Serializable{
    public String neighbor = null;
    public String neighborname = null;
    public String icon_url = null;
    public NeighborType neighboxtype = NeighborType.NONE;

    public enum NeighborType{
        NONE,
        SMB,
        UPNP
    }

    public boolean parse(String n, String v){
        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("neighbor") == 0){
            neighbor = v;
            // The type comes from the URI prefix; any other prefix leaves the type as it was, NONE
            // unless an earlier pair set it.
            if(v.startsWith("smb")){
                neighboxtype = NeighborType.SMB;
            }else if(v.startsWith("upnp")){
                neighboxtype = NeighborType.UPNP;
            }
        }else if(n.compareTo("name") == 0){
            neighborname = v;
        }else if(n.compareTo("icon_url") == 0){
            icon_url = v;
        }else{
            return false;
        }

        return true;
    }
}
