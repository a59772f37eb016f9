/*
 * Checks the static extension tests of MediaFileTypes: the direct-play, scan, media and playlist
 * lists. Each looks only at the text after the last dot of the file name and ignores case. The
 * cases cover a dot only in a folder name, a trailing dot, a name with no dot and a null path.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which files the phone music screens and the transfer tasks take: the extension after
 * the last dot, in any case; a dot only in a folder name gives no match.
 */
public class MediaFileTypesTest {

    @Test
    public void extensionListsMatchTheFileNameOnly() {
        // Upper-case FLAC still matches.
        assertTrue(MediaFileTypes.hasDirectPlayExtension("/sdcard/Music/Song.FLAC"));
        // ape is not on the direct-play list but is on the scan list, while mp3 is the other way
        // round.
        assertFalse(MediaFileTypes.hasDirectPlayExtension("/sdcard/Music/Song.ape"));
        // The only dot is in a folder name, so there is no extension.
        assertFalse(MediaFileTypes.hasDirectPlayExtension("/sdcard/old.mp3/readme"));
        // A trailing dot leaves an empty extension, which matches nothing.
        assertFalse(MediaFileTypes.hasDirectPlayExtension("/sdcard/Music/Song."));
        assertFalse(MediaFileTypes.hasDirectPlayExtension("Song"));

        assertTrue(MediaFileTypes.hasScanExtension("/sdcard/Music/Live.APE"));
        assertTrue(MediaFileTypes.hasScanExtension("/sdcard/Music/Live.wma"));
        assertFalse(MediaFileTypes.hasScanExtension("/sdcard/Music/Live.mp3"));
        assertFalse(MediaFileTypes.hasScanExtension("/sdcard/a.ape/Live"));

        // A video extension counts as media, but an image does not.
        assertTrue(MediaFileTypes.hasMediaExtension("/usb1/clip.MKV"));
        assertFalse(MediaFileTypes.hasMediaExtension("/usb1/cover.jpg"));
    }

    @Test
    public void playlistFilesAreKnownByExtension() {
        assertTrue(MediaFileTypes.isPlaylistFile("InternalStorage/Live.CUE"));
        assertTrue(MediaFileTypes.isPlaylistFile("usb1/list.m3u8"));
        assertFalse(MediaFileTypes.isPlaylistFile("InternalStorage/Aurora Lane - Morning Road.mp3"));
        assertFalse(MediaFileTypes.isPlaylistFile("InternalStorage/list.m3u/track"));
        assertFalse(MediaFileTypes.isPlaylistFile("InternalStorage/Live."));
        // A null path gives false instead of throwing.
        assertFalse(MediaFileTypes.isPlaylistFile(null));
    }
}
