package com.minelix.dms500phone.upnp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The extension rules downloads are named and tagged by: the file name's extension, a
 * URL's query left out, a default when there is none.
 */
public class StringUtilsTest {

    @Test
    public void extensionOfPathOrUrl() {
        assertEquals("MP3", StringUtils.getExtension("InternalStorage/Jazz/Blue Hour.MP3"));
        assertNull(StringUtils.getExtension("/sdcard/v1.2/readme"));
        assertEquals("", StringUtils.getExtension("/sdcard/Song."));
        assertNull(StringUtils.getExtension(null));

        assertEquals("flac", StringUtils.getExtension("http://h/a/b.flac?k=1.5&t=2", "mp3"));
        assertEquals("mp3", StringUtils.getExtension("http://h/stream?id=3.flac", "mp3"));
        assertEquals("mp3", StringUtils.getExtension("http://h/a/b.?k=1", "mp3"));
    }

    @Test
    public void extensionsCompareIgnoringCase() {
        assertTrue(StringUtils.matchesExtension("mp3", "MP3"));
        assertFalse(StringUtils.matchesExtension("mp3", "mp4"));
        assertFalse(StringUtils.matchesExtension("mp3", null));
    }
}
