/*
 * Encodes bytes as standard Base64 text (A–Z, a–z, 0–9, + and /, padded with =), turning each
 * group of three input bytes into four characters; empty input gives an empty string.
 */
package app.request;

/**
 * 基本64位编码类。
 */
public class Base64Encoder {


    /**
     *
     * @param data 输入数据
     * @return 编码。
     */
    public static String encode(byte[] data) {
        int start = 0;
        StringBuffer sb = new StringBuffer();
        int len = data.length;
        while (start < len) {
            sb.append(encodeChunk(data, start));
            start += 3;
        }
        return sb.toString();
    }

    public static char[] encodeChunk(byte[] data, int start) {
        int len = data.length;
        int end = len - 1;
        // numStuff is the index of the last byte in this group, at most 2. For example, with 4
        // bytes and start 3 it is 0, so one byte is read and out[2] and out[3] become '='.
        int numStuff = end - start < 2 ? end - start : 2;
        int val = 0;
        char[] out = new char[4];
        for (int i = 0; i <= numStuff; i++) {
            int ivalue = data[start + i];
            // Java bytes are signed, so -1 becomes 255 before it is shifted into the 24-bit group.
            if (ivalue < 0) {
                ivalue += 256;
            }
            val += ivalue << (8 * (2 - i));
        }

        for (int i = 0; i < 4; i++) {
            int index = 0x3F & (val >>> (6 * (3 - i)));
            out[i] = toBase64Char(index);
        }

        if (end - start < 1) {
            out[2] = '=';
        }
        if (end - start < 2) {
            out[3] = '=';
        }
        return out;
    }


    public static char toBase64Char(int value) {
        char c = '?';
        if (value >= 0 && value <= 25) {
            c = (char) (value + 65);
        } else if (value >= 26 && value <= 51) {
            c = (char) (value - 26 + 97);
        } else if (value >= 52 && value <= 61) {
            c = (char) (value - 52 + 48);
        } else if (value == 62) {
            c = 43;
        } else if (value == 63) {
            c = 47;
        }
        return c;
    }

}
