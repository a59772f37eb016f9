/*
 * Checks that Base64Encoder.encode gives the same padded text as java.util.Base64 for empty input,
 * for inputs of one, two and three bytes (two padding signs, one and none), for a non-ASCII
 * string, and for every byte value from 0 to 255.
 */
package app.request;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class Base64EncoderTest {
    @Test
    public void encodesLikeStandardBase64WithPadding() {
        for (String s : new String[] {"", "M", "Ma", "Man", "Many hands make light work.\u00ff"}) {
            byte[] data = s.getBytes(StandardCharsets.UTF_8);
            assertEquals(Base64.getEncoder().encodeToString(data), Base64Encoder.encode(data));
        }
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertEquals(Base64.getEncoder().encodeToString(all), Base64Encoder.encode(all));
    }
}
