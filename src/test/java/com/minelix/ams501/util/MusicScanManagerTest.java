/*
 * Runs MusicScanManager.scanPaths over two temporary folders of empty files and checks what lands
 * in its music_scan_file table. Each test creates files, runs scan() until the listener reports a
 * finish, then reads the table's "file" column through rows(). The first test checks which
 * extensions are kept and how a rescan drops a deleted file and picks up a new one. The second
 * checks that a folder that no longer exists loses only its own rows.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's own table of the audio files the media store does not index (ape, wma, ...):
 * MusicScanManager.scanPaths keeps MusicScanDatabase (real SQLite) in step with the folders the
 * file jobs touch.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicScanManagerTest {

    /**
     * Gives every test fresh directories that are removed afterwards, so file paths never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MusicScanManager scan;
    private File music;
    private File music2;

    @Before
    public void folders() throws IOException {
        // A new manager per test over the Robolectric application; rows() later reads its database
        // field directly.
        scan = new MusicScanManager(RuntimeEnvironment.getApplication());
        music = tmp.newFolder("Music");
        music2 = tmp.newFolder("Music2");
    }

    private static String file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        return f.getPath();
    }

    private void scan(String... paths) throws InterruptedException {
        // A one-element array, because the anonymous listener cannot assign to a plain local,
        // which must be effectively final.
        boolean[] done = {false};
        scan.scanPaths(paths, new MusicScanManager.ScanListener() {
            @Override
            public void onFinish() {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String reason) {
            }
        }, null);
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all. Idling the main looper each
        // round runs any work posted to it, so a finish callback posted there can set the flag.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A scan that has not finished within the budget fails here, before rows() reads a table
        // that may still be changing.
        assertTrue("scan finished", done[0]);
    }

    private List<String> rows() {
        List<String> files = new ArrayList<>();
        // No selection, arguments or order, so every row is returned; only the "file" column is
        // read.
        Cursor c = scan.database.queryRows("music_scan_file", SongColumns.projection, null, null, null);
        while (c.moveToNext()) {
            files.add(c.getString(c.getColumnIndexOrThrow("file")));
        }
        c.close();
        // The cursor is closed first and then the read database, so the next scan does not find it
        // held open.
        scan.database.closeReadDb();
        // Sorted so results do not depend on insertion order. "…/Music/Live.ape" sorts before
        // "…/Music2/Other.ape" because '/' (0x2F) is lower than '2' (0x32), so Music's files come
        // first.
        Collections.sort(files);
        return files;
    }

    @Test
    public void scannedFoldersKeepTheirUnindexedFilesInStep() throws Exception {
        String live = file(music, "Live.ape");
        String talk = file(music, "Talk.WMA");
        // Created but expected to be absent from the rows.
        file(music, "Song.mp3");                                  // the media store's
        String other = file(music2, "Other.ape");
        scan(music.getPath(), music2.getPath());
        assertEquals(Arrays.asList(live, talk, other), rows());

        // a file deleted, then its folder scanned again, as after a phone-side delete
        assertTrue(new File(talk).delete());
        String added = file(music, "New.aiff");
        // Passes the deleted file's own path as well as its folder. Talk.WMA must leave the table
        // and New.aiff must enter it, and "Live" < "New" puts New.aiff second.
        scan(talk, music.getPath());
        assertEquals(Arrays.asList(live, added, other), rows());
        // findUnindexedFiles must agree with the table. The sorted helper sorts the returned list
        // in place.
        assertEquals(Arrays.asList(live, added, other), sorted(scan.findUnindexedFiles()));
    }

    @Test
    public void aVanishedFolderDropsOnlyItsOwnRows() throws Exception {
        String live = file(music, "Live.ape");
        String other = file(music2, "Other.ape");
        scan(music.getPath(), music2.getPath());

        // A directory can only be deleted once it is empty, so the file is deleted first. The &&
        // skips the folder delete if the file delete fails.
        assertTrue(new File(live).delete() && music.delete());
        // Only the vanished folder is scanned, and Music2's row must survive.
        scan(music.getPath());
        assertEquals(Arrays.asList(other), rows());
    }

    /**
     * Sorts the given list in place and returns that same object, so the list must be mutable.
     */
    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }
}
