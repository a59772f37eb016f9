package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns a password code that the account server sends back into the password: the code is the
 * Base64 form of the password's UTF-8 bytes. A code that is not Base64 gives null.
 */
public class CodeDecoder {
    public static String decode(String code) {
        try {
            return new String(Base64.decode(code, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
