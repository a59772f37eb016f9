/*
 * Tests DownloadedFileManager's list of downloaded songs. One test registers an in-memory media
 * store provider and adds a song whose file exists. It then moves the file and deletes it through
 * the app's FileOperationManager. After the main looper runs, a fresh manager rereads the list,
 * showing that the stored path followed the move and that the entry went with the delete. The
 * other test drives one manager directly: play URLs match without their query, Hi-Fi entries match
 * on id and quality, and an entry whose file is missing is dropped.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.minelix.dms500.AppContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.fileops.FileItem;
import app.fileops.FileOperationCallback;
import app.fileops.FileOperationManager;

/**
 * The list of downloaded songs: DownloadedFileManager's matching rules, and the list
 * following phone-side moves and deletes reported by the app's FileOperationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedFileManagerTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards; the matching test uses it for
     * a file that really exists.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a source type 2 song with song id 0, identified by its play URL; a null localPath
     * describes a song that has no downloaded file.
     */
    private static DownloadedFile song(String url, String localPath) {
        return new DownloadedFile("Aurora Lane", "First Light", "Morning Road", url, null, localPath, 2, 0);
    }

    /**
     * Source type 4 with song id 7 and no URL; the second test shows these are matched by id and
     * quality rather than by URL.
     */
    private static DownloadedFile hifi(String quality, String localPath) {
        DownloadedFile f = new DownloadedFile("Miles Corner", "Blue Hours", "Blue Hour", null, null, localPath, 4, 7);
        f.setQuality(quality);
        return f;
    }

    /**
     * A new manager over the same application rereads the saved list, so the lookup shows what was
     * persisted, not the in-memory list of the AppContext manager.
     */
    private DownloadedFile reloaded(DownloadedFile f) {
        return new DownloadedFileManager(app, new FavoriteManager(app)).findDownloadedFile(f);
    }

    /**
     * The phone's media store, holding the audio files its scanner indexed, by path (Robolectric's
     * own deletes only by row id).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Paths currently indexed; the test reads this set to see whether the move and the delete
         * removed the old index entry.
         */
        final Set<String> indexed = new HashSet<>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores projection, selection and order and returns every indexed path, with an empty
         * title and the file name as display name.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME});
            for (String path : indexed) {
                c.addRow(new Object[]{path, "", new File(path).getName()});
            }
            return c;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Reports one deleted row only when the selection is exactly DATA=? and the first
            // argument was indexed; any other delete removes nothing and returns 0.
            return MediaStore.Audio.Media.DATA.concat("=?").equals(selection) && indexed.remove(args[0]) ? 1 : 0;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Results of the file operations are checked through the downloaded list and the store, so
     * this callback does nothing.
     */
    private static final FileOperationCallback<String> IGNORE = new FileOperationCallback<String>() {
        public void onSuccess(String result, Object data) {
        }

        public void onError(int errorCode, String message, Object data) {
        }

        public void onCancelled(Object data) {
        }
    };

    @Test
    public void aSongMovedOrDeletedOnThePhoneIsFollowedAndSaved() throws Exception {
        MediaStoreStandIn store = new MediaStoreStandIn();
        // Registers the provider under the media store authority so that resolver calls made
        // during the move and the delete reach it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        AppContext ctx = AppContext.getInstance();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(music.mkdirs());
        File local = new File(music, "Morning Road.mp3");
        assertTrue(local.createNewFile());
        // The file is indexed before the move so the move has an index entry to remove.
        store.indexed.add(local.getPath());
        // Stored with a signed URL; the later lookups use other query strings or none, so they
        // pass only if matching ignores the query.
        ctx.mDownloadedFileManager.addDownloadedFile(song("http://h/a.mp3?sig=1", local.getPath()));

        FileOperationManager files = ctx.mFileOperation;
        String moved = Environment.getExternalStorageDirectory() + "/Car";
        ArrayList<FileItem> one = new ArrayList<>();
        one.add(new FileItem(2, local.getPath(), "Morning Road"));
        // The progress listener is ignored; only the final state matters here.
        files.moveFiles(one, moved, (p, d, t, n, from, to, speed) -> { }, IGNORE);
        // The move's work is queued on the main looper; idling one second runs it before the list
        // is reread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The lookup uses a different signature and still finds the entry, now pointing at the
        // file under Car.
        DownloadedFile found = reloaded(song("http://h/a.mp3?sig=2", null));
        assertEquals(moved + "/Morning Road.mp3", found.getLocalPath());
        // The move removed the old path from the index.
        assertTrue(store.indexed.isEmpty());

        // The new path is indexed so the delete has an entry to remove.
        store.indexed.add(found.getLocalPath());
        one.set(0, new FileItem(2, found.getLocalPath(), "Morning Road"));
        files.deleteFiles(one, IGNORE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the delete, even the bare URL finds nothing, so the removal was saved.
        assertNull(reloaded(song("http://h/a.mp3", null)));
        assertTrue(store.indexed.isEmpty());
    }

    @Test
    public void songsMatchByPlainUrlOrHifiIdAndQuality() throws Exception {
        DownloadedFileManager d = new DownloadedFileManager(app, new FavoriteManager(app));
        File here = tmp.newFile("song.mp3");

        d.addDownloadedFile(song("http://h/a.mp3?sig=1", here.getPath()));
        // Same URL apart from the query, so it counts as the same song and is not added; the count
        // of 1 below confirms it.
        d.addDownloadedFile(song("http://h/a.mp3?sig=2", "/gone/a-1.mp3"));   // already there
        d.addDownloadedFile(song("http://h/b.mp3", null));                    // no file: ignored
        assertEquals(1, d.fileList.getDownloadedFiles().size());
        // A lookup with yet another query returns the stored entry, whose play URL was kept
        // without its query.
        assertEquals("http://h/a.mp3", d.findDownloadedFile(song("http://h/a.mp3?x", null)).getPlayUrl());
        // Returns true because this entry's file under the temporary folder exists; the entry
        // stays in the list.
        assertTrue(d.removeExisting(song("http://h/a.mp3", null)));

        // A Hi-Fi entry whose path does not exist on disk.
        d.addDownloadedFile(hifi("highQuality", "/gone/blue.flac"));
        // Same id but a different quality gives no match.
        assertNull(d.findDownloadedFile(hifi("normal", null)));
        assertEquals("/gone/blue.flac", d.findDownloadedFile(hifi("highQuality", null)).getLocalPath());
        // its file is gone: the entry is dropped, so the song can be downloaded again
        assertFalse(d.removeExisting(hifi("highQuality", null)));
        // The dropped entry can no longer be found.
        assertNull(d.findDownloadedFile(hifi("highQuality", null)));
        // Only the first song is left, so the earlier true result kept its entry.
        assertEquals(1, d.fileList.getDownloadedFiles().size());
    }
}
