/*
 * Splits a colon-separated audio format value into sample rate, bits and channel count. Until a
 * successful parse, the fields hold null, null and -1.
 */
package com.minelix.library.mpd.data;

import java.io.Serializable;

import com.minelix.library.util.ValueParser;

/**
 * 音频格式<br>
 */
class AudioFormat implements Serializable {

    public String samplerate=null;
    public String bits=null;
    public int channels=-1;

    public AudioFormat()
    {
        samplerate=null;
        bits=null;
        channels=-1;
    }
    public boolean parse(String value)
    {
        if(value==null||value.isEmpty())
            return false;
        String[] audio=value.split(":");
        // Anything other than exactly three parts, such as "44100:16", returns false and leaves
        // the fields as they were.
        if(audio.length!=3)
            return false;
        samplerate =audio[0];
        bits=audio[1];
        channels= ValueParser.parseInt(audio[2]);
        return true;
    }
}
