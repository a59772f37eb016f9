/*
 * Holds an audio format parsed from a colon-separated triple of sample rate, bit depth and channel
 * count. Until parse succeeds, -1 and null mark the fields as unknown.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;
import com.minelix.library.util.ValueParser;

class AudioFormat implements Serializable {
    public int samplerate;
    public String bits;
    public int channels;

    public AudioFormat() {
        samplerate = -1;
        bits = null;
        channels = -1;
    }

    /**
     * Only a value with exactly three colon-separated parts is accepted. For "44100:16:2",
     * samplerate is read from "44100", bits keeps the text "16" and channels is read from "2".
     * Inputs like "44100:16" return false and leave every field unchanged.
     */
    public boolean parse(String valueStr) {
        if (valueStr == null || valueStr.isEmpty()) {
            return false;
        }
        boolean res = false;
        String[] values = valueStr.split(":");
        if (values.length == 3) {
            res = true;
            samplerate = ValueParser.parseInt(values[0], 0);
            bits = values[1];
            channels = ValueParser.parseInt(values[2]);
        }
        return res;
    }
}
