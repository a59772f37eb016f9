/*
 * Accumulates the player's state from a status response: each parse call takes one name/value pair
 * and sets the matching field, turning text into numbers, booleans and enum constants through
 * ValueParser and the enum helpers, where the helpers in this file map unmatched text to their
 * unknown constant. Fields keep their defaults, often -1, until a pair arrives, and a repeated
 * pair overwrites the earlier value. The source pair writes straight into the embedded Source
 * object and the audio pair is handed to the AudioFormat object. The getters only return stored
 * fields, the audio ones guarding against a null audio object.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

public class Status implements Serializable {

    public int volume = -1;
    public boolean repeat = false;
    public boolean random = false;
    public boolean single = false;
    public boolean consume = false;
    public int playlist = -1;
    public int playlistlength = -1;
    /**
     * Takes the protocol words play, pause and stop, matched exactly and case-sensitively, so
     * "Play" gives MPD_STATE_UNKNOWN.
     */
    public static PlayState toPlayState(String s){
        if(s == null || s.isEmpty()){
            return PlayState.MPD_STATE_UNKNOWN;
        }
        if(s.compareTo("play") == 0){
            return PlayState.MPD_STATE_PLAY;
        }else if(s.compareTo("pause") == 0){
            return PlayState.MPD_STATE_PAUSE;
        }else if(s.compareTo("stop") == 0){
            return PlayState.MPD_STATE_STOP;
        }else{
            return PlayState.MPD_STATE_UNKNOWN;
        }
    }
    public PlayState state = PlayState.MPD_STATE_UNKNOWN;
    public int pos = 0;
    public int songid = -1;
    public int nextPos = -1;
    public int nextsongid = -1;
    public int elapsedTime = 0;
    public int totalTime = 0;
    public long elapsedMs = 0;
    public int bitrate = -1;
    public int xfade = -1;
    public float mixrampdb = -1;
    public float mixrampdelay = -1;
    public int updatingDbId = -1;
    public String error = "";
    /**
     * Stays null until a playmode pair arrives.
     */
    public Mpdp.Playmode playmode;
    public boolean mute = false;
    public long duration;
    public String source_name;

    public boolean tube = false;
    public int errorCode;
    public float volume_db = 0;
    public String rate = "";
    public Poweron poweron = Poweron.unknown;
    public String icon_url;
    /**
     * parse's source branch sets source and uri on this object directly instead of calling its
     * parse.
     */
    public Source source = new Source();
    public Src.SRC src = Src.SRC.NONE;
    public String volume_policy = "";

    public enum Poweron{
        unknown,
        on,
        off,
        startup,
        ok;

        public static Poweron toCMD(String src){
            try{
                return Poweron.valueOf(src);
            }catch(Exception e){
                return unknown;
            }
        }
    }
    public Bluetooth_State bluetooth_state = Bluetooth_State.Unknown;
    public int scanning_neighbors = 0;
    public int brightness = 0;
    public Brightness_Level brightness_level = Brightness_Level.unknown;
    public int buffered = 0;

    public enum Brightness_Level{
        unknown,
        off,
        low,
        middle,
        high;

        public static Brightness_Level toCMD(String src){
            try{
                return Brightness_Level.valueOf(src);
            }catch(Exception e){
                return unknown;
            }
        }
    }
    public enum Bluetooth_State{
        Unknown,
        Pairing,
        Connecting,
        Connected;

        public static Bluetooth_State toCMD(String src){
            try{
                return Bluetooth_State.valueOf(src);
            }catch(Exception e){
                return Unknown;
            }
        }

        /**
         * Gives display text rather than the constant name, and an empty string for Unknown.
         */
        public static String toString(Bluetooth_State state){
            switch (state){
                case Pairing:
                    return "Pairing";
                case Connecting:
                    return "Connecting";
                case Connected:
                    return "Connected successful!";
                default:
                    return "";
            }
        }
    }

    /**
     * The raw audio value is passed to this object's own parse.
     */
    public AudioFormat audio = new AudioFormat();

    public enum PlayState{
        MPD_STATE_UNKNOWN,
        MPD_STATE_STOP,
        MPD_STATE_PLAY,
        MPD_STATE_PAUSE;

        /**
         * Expects the constant name itself, such as "MPD_STATE_PLAY"; parse uses toPlayState
         * instead, which takes the protocol words.
         */
        public static PlayState toCMD(String src){
            try{
                return PlayState.valueOf(src);
            }catch(Exception e){
                return MPD_STATE_UNKNOWN;
            }
        }
    }

    /**
     * Returns false only for an empty name or a time, elapsed or buffered value with the wrong
     * number of parts; unknown names still return true, unlike most of the other record classes
     * here.
     */
    public boolean parse(String n, String v){

        if(n == null || n.isEmpty()){
            return false;
        }
        if(n.compareTo("volume") == 0){
            // 0 is passed as the fallback here, while the field starts at -1 before any volume
            // pair.
            volume = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("repeat") == 0){
            repeat = ValueParser.parseBoolean(v);
        }else if(n.compareTo("random") == 0){
            random = ValueParser.parseBoolean(v);
        }else if(n.compareTo("single") == 0){
            single = ValueParser.parseBoolean(v);
        }else if(n.compareTo("consume") == 0){
            consume = ValueParser.parseBoolean(v);
        }else if(n.compareTo("playlist") == 0){
            playlist = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("playlistlength") == 0){
            playlistlength = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("state") == 0){
            state = toPlayState(v);
        }else if(n.compareTo("song") == 0){
            pos = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("songid") == 0){
            songid = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("nextsong") == 0){
            nextPos = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("nextsongid") == 0){
            nextsongid = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("time") == 0){
            // The value is two numbers around a colon, for example "12:219" gives elapsedTime 12
            // and totalTime 219; any other number of parts rejects the pair and leaves both fields
            // as they were.
            String[] hms = v.split(":");
            if(hms.length != 2){
                return false;
            }else{
                elapsedTime = ValueParser.parseInt(hms[0], 0);
                totalTime = ValueParser.parseInt(hms[1], 0);
            }
        }else if(n.compareTo("elapsed") == 0){
            // The dot is escaped because split takes a regular expression; "12.345" gives 12 *
            // 1000 + 345 = 12345, and a value without exactly one dot rejects the pair.
            String[] hms = v.split("\\.");
            if(hms.length != 2){
                return false;
            }else{
                elapsedMs = ValueParser.parseInt(hms[0], 0) * 1000;
                elapsedMs += ValueParser.parseInt(hms[1], 0);
            }
        }else if(n.compareTo("bitrate") == 0){
            bitrate = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("xfade") == 0){
            xfade = ValueParser.parseInt(v, 0);
        }else if(n.compareTo("mixrampdb") == 0){
            mixrampdb = ValueParser.parseFloat(v, 0);
        }else if(n.compareTo("mixrampdelay") == 0){
            mixrampdelay = ValueParser.parseFloat(v, 0);
        }else if(n.compareTo("audio") == 0){
            audio.parse(v);
        }else if(n.compareTo("updating_db") == 0){
            updatingDbId = ValueParser.parseInt(v, -1);
        }else if(n.compareTo("error") == 0){
            error = v;
            // errorCode is the text between the first '[' and the first ']' read as an int;
            // without both brackets errorCode keeps its previous value.
            if(error.indexOf("[") != -1 && error.indexOf("]") != -1){
                errorCode = ValueParser.parseInt(error.substring(error.indexOf("[") + 1, error.indexOf("]")));
            }
        }else if(n.compareTo("mute") == 0){
            // Only the value 1 counts as muted.
            mute = 1 == ValueParser.parseInt(v);
        }else if(n.compareTo("volume_db") == 0){
            volume_db =  ValueParser.parseFloat(v);
        }else if(n.compareTo("source") == 0){
            Source.SOURCE src = Source.SOURCE.tocmd(v);
            if(src != Source.SOURCE.none){
                source.source = src;
            }else{
                if(v.startsWith("smb")){
                    source.source = Source.SOURCE.network_smb;
                }else if(v.startsWith("upnp")){
                    source.source = Source.SOURCE.network_upnp;
                }else if(v.startsWith("internet://spotify")){
                    source.source = Source.SOURCE.internet_spotify;
                }else if(v.startsWith("phone://")){
                    source.source = Source.SOURCE.phoneshare;
                }
            }

            source.uri = v;
        }else if(n.compareTo("volume_policy") == 0){
            volume_policy = v;
        }else if(n.compareTo("src") == 0 || n.compareTo("SRC") == 0){
            src = Src.SRC.tocmd(v);
        }else if(n.compareTo("tube") == 0){
            // Only the value 1 counts as on.
            tube = 1 == ValueParser.parseInt(v);
        }else if(n.compareTo("rate") == 0){
            rate = v;
        }else if(n.compareTo("duration") == 0){
            // The multiply happens before the cast, so "219.8" gives 219800 ms.
            duration = (long)(ValueParser.parseFloat(v) * 1000);
        }else if(n.compareTo("playmode") == 0){
            playmode = Mpdp.Playmode.tocmd(v);
        }else if(n.compareTo("source_name") == 0){
            source_name = v;
        }else if(n.compareTo("poweron") == 0){
            poweron = Poweron.toCMD(v);
        }else if(n.compareTo("icon_url") == 0){
            icon_url = v;
        }else if(n.compareTo("bluetooth_state") == 0){
            bluetooth_state = Bluetooth_State.toCMD(v);
        }else if(n.compareTo("scanning_neighbors") == 0){
            scanning_neighbors = ValueParser.parseInt(v);
        }else if(n.compareTo("brightness") == 0){
            brightness = ValueParser.parseInt(v);
        }else if(n.compareTo("brightness_level") == 0){
            brightness_level = Brightness_Level.toCMD(v);
        }else if(n.compareTo("buffered") == 0){
            // Only the whole part before the dot is kept, so "37.5" gives 37; a value without
            // exactly one dot rejects the pair.
            String[] hmss = v.split("\\.");
            if(hmss.length != 2){
                return false;
            }else{
                buffered = ValueParser.parseInt(hmss[0], 0);
            }
        }

        return true;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * The audio getters return null or -1 when audio has been set to null.
     */
    public String getBits() {
        return (audio == null) ? null : audio.bits;
    }

    public int getChannels() {
        return (audio == null) ? -1 : audio.channels;
    }

    public int getCurrentSongPosition() {
        return pos;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public String getErrorMessage() {
        return error;
    }

    public int getNextSongPosition() {
        return nextPos;
    }

    public PlayState getPlayState() {
        return state;
    }

    public int getPlaylistLength() {
        return playlistlength;
    }

    public Mpdp.Playmode getPlaymode() {
        return playmode;
    }

    public int getSamplerate() {
        return (audio == null) ? -1 : audio.samplerate;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getUpdatingDbId() {
        return updatingDbId;
    }

    public int getVolume() {
        return volume;
    }
}
