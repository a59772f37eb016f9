package com.minelix.dms500.mpc;

import java.io.Serializable;

public class Source implements Serializable {
    public enum SOURCE{
        none,
        optical,
        coaxial1,
        coaxial2,
        aesebu,
        bluetooth,
        xmos,
        usb_source,
        usb1,
        usb2,
        usb3,
        sd_source,
        sd,
        internet_source,
        internet_spotify,
        network_source,
        network_smb,
        network_upnp,
        phoneshare;

        /**
         * Several constants share one label, so a label cannot be turned back into a constant;
         * none falls to the default and gives "NONE".
         */
        public static String toName(SOURCE source){
            switch (source){
                case optical:
                    return "Optical";
                case coaxial1:
                    return "Coaxial1";
                case coaxial2:
                    return "Coaxial2";
                case aesebu:
                    return "AES/EBU";
                case bluetooth:
                    return "Bluetooth";
                case xmos:
                    return "XMOS";
                case usb_source:
                case usb1:
                case usb2:
                case usb3:
                case sd:
                case sd_source:
                    return "USB/SD";
                case internet_spotify:
                case internet_source:
                    return "Internet";
                case network_source:
                case network_smb:
                case network_upnp:
                    return "Network";
                case phoneshare:
                    return "PhoneShare";
                case none:
                default:
                    return "NONE";
            }
        }

        /**
         * valueOf is case-sensitive and throws for null or unknown text; both end up as none,
         * which parse then reads as a cue to try the URI prefixes.
         */
        public static SOURCE tocmd(String src){
            try{
                return SOURCE.valueOf(src);
            }catch(Exception e){
                return SOURCE.none;
            }
        }
    }

    public SOURCE source = SOURCE.none;
    public String rate = "";

    public boolean parse(String n, String v){
        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("source") == 0){
            source = SOURCE.tocmd(v);
            // A value that is neither a constant nor one of these URIs leaves source as none and
            // uri unchanged.
            if(source == SOURCE.none){
                if(v.startsWith("smb")){
                    source = SOURCE.network_smb;
                    this.uri = v;
                }else if(v.startsWith("upnp")){
                    source = SOURCE.network_upnp;
                    this.uri = v;
                }else if(v.startsWith("phone://")){
                    source = SOURCE.phoneshare;
                    this.uri = v;
                }
            }
        }else if(n.compareTo("rate") == 0){
            rate = v;
        }else{
            return false;
        }

        return true;
    }

    /**
     * Set only by the URI branches of parse here, and directly by Status when it reads a source
     * pair.
     */
    public String uri;
}
