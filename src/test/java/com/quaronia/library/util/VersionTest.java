/*
 * Checks Version parsing and compareTo: parts are compared numerically from the left, missing
 * parts count as 0, and only each part's leading digits are read.
 */
package com.quaronia.library.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {
    @Test
    public void comparesPartByPartFromTheLeft() {
        assertEquals(1, new Version("2.0.0").compareTo(new Version("1.9.9")));
        // Parts are compared as numbers, so 10 loses to 3 in the second part but beats 9.
        assertEquals(-1, new Version("1.2.10").compareTo(new Version("1.3.0")));
        assertEquals(1, new Version("1.2.10").compareTo(new Version("1.2.9")));
        assertEquals(0, new Version("1.2").compareTo(new Version(1, 2, 0)));
    }

    @Test
    public void readsLeadingDigitsOfEachPart() {
        // The "beta" suffix is dropped, and a part with no digits reads as 0.
        assertEquals("1.2.3", new Version("1.2.3beta").toString());
        assertEquals("7.0.0", new Version("7").toString());
        assertEquals("0.0.0", new Version("beta").toString());
        assertEquals(1, new Version(1).fromString(null));
    }
}
