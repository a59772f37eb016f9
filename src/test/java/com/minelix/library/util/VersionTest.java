package com.minelix.library.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {
    @Test
    public void comparesPartByPartFromTheLeft() {
        assertEquals(1, new Version("2.0.0").compareTo(new Version("1.9.9")));
        assertEquals(-1, new Version("1.2.3").compareTo(new Version("1.3.0")));
        assertEquals(1, new Version("1.2.10").compareTo(new Version("1.2.9")));
        assertEquals(0, new Version("1.2").compareTo(new Version(1, 2, 0)));
    }

    @Test
    public void readsShortAndBadStrings() {
        Version v = new Version("7");
        assertEquals(0, v.compareTo(new Version(7, 0, 0)));
        assertEquals(1, v.fromString("1.x.3"));
        assertEquals(0, v.compareTo(new Version(0, 0, 0)));
    }
}
