package com.minelix.ams501.fragment;

import static com.minelix.ams501.DeviceSession.until;
import static com.minelix.ams501.fragment.DeviceLibraryTest.row;
import static com.minelix.ams501.fragment.DeviceLibraryTest.rows;
import static com.minelix.ams501.fragment.DeviceLibraryTest.tap;
import static com.minelix.ams501.fragment.DeviceLibraryTest.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.minelix.ams501.DeviceSession;
import com.minelix.ams501.MainActivity;
import com.minelix.ams501.R;
import com.minelix.ams501.util.DownloadedFile;
import com.minelix.ams501.util.DownloadedFileManager;
import com.minelix.ams501.util.FavoriteManager;
import com.minelix.ams501.util.TRACK_TYPE;
import com.minelix.dms500.AppContext;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceStandIn;

/**
 * Phone's music through the screens MainActivity hosts. On API 30 and up the app
 * lists MediaStore rows (Robolectric has no media store: PhoneMediaStore stands in for it), its
 * scan table's unindexed files, and every direct-play file under its storage directory
 * (<filesDir>/music), where these tests put two untagged MP3s; two tagged ones lie in the shared
 * Music folder, indexed by the media store. MainActivity reads the media permission when it
 * opens, so it is granted first.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMusicTest {
    private static DeviceStandIn device;
    private File music;
    private MainActivity main;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = DeviceSession.start(new File("target/test-devices/phone-music"));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void openMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        music = new File(AppContext.getInstance().getStorageDirectory());
        writeSilentMp3(new File(music, "Alpha Song.mp3"), 40);
        writeSilentMp3(new File(music, "Bravo Song.mp3"), 40);
        File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        shared.mkdirs();
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        placeTagged(new File(shared, "harbour.mp3"), "Harbour Lights", "Delta Quay", "Night Ferries");
        placeTagged(new File(shared, "tidal.mp3"), "Tidal Clock", "Marsh Wren", "Low Water");
        DeviceSession.connect();
        main = DeviceSession.openMain();
    }

    @After
    public void closeMain() {
        DeviceSession.closeMain();
    }

    /** The phone screen's track tab lists the phone's music files. */
    @Test
    public void tracksTabListsThePhonesMusic() {
        PhoneMainFragment phone = DeviceSession.show(new PhoneMainFragment());
        phone.tabs.get(1).button.performClick();
        View page = phone.tabs.get(1).fragment.getView();
        until("phone tracks listed", () -> rows(page).containsAll(Arrays.asList("Alpha Song.mp3", "Bravo Song.mp3")));
    }

    /** The phone screen's folders, albums and artists tabs list the phone's music by its tags. */
    @Test
    public void folderAlbumAndArtistTabsListThePhonesMusic() {
        PhoneMainFragment phone = DeviceSession.show(new PhoneMainFragment());
        int[] tabs = {0, 2, 3};
        String[][] expected = {{"music", "Music"}, {"Night Ferries", "Low Water"}, {"Delta Quay", "Marsh Wren"}};
        for (int i = 0; i < tabs.length; i++) {
            phone.tabs.get(tabs[i]).button.performClick();
            View page = phone.tabs.get(tabs[i]).fragment.getView();
            List<String> names = Arrays.asList(expected[i]);
            until("tab " + tabs[i] + " lists " + names, () -> rows(page).containsAll(names));
        }
    }

    /** A folder lists its indexed songs with their tags' artist and album. */
    @Test
    public void folderListsItsSongsWithTheirArtists() {
        PhoneTrackListFragment folder = new PhoneTrackListFragment();
        folder.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
        folder.setFolderPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath());
        View page = DeviceSession.show(folder).getView();
        until("folder's songs with their artists", () -> rows(page).contains("Delta Quay · Night Ferries"));
    }

    /**
     * The title bar's search (the app starts no PhoneSearchFragment) finds a phone track by a
     * word of its tag title.
     */
    @Test
    public void titleBarSearchFindsAPhoneTrack() {
        main.titleBarFragment.getView().findViewById(R.id.btn_search).performClick();
        until("search screen", () -> top(main) instanceof AllSearchResultFragment && top(main).getView() != null);
        AllSearchResultFragment search = (AllSearchResultFragment) top(main);
        search.searchEdit.setText("tidal");
        search.confirmButton.performClick();
        View tracks = search.pageFragments.get(0).fragment.getView();
        until("Tidal Clock found", () -> rows(tracks).contains("Tidal Clock"));
        assertTrue(rows(tracks).toString(), !rows(tracks).contains("Harbour Lights"));
    }

    /** Opened without the media permission, the app lists none of the phone's music. */
    @Test
    public void withoutMediaPermissionNothingIsListed() throws Exception {
        DeviceSession.closeMain();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        DeviceSession.openMain();
        View page = DeviceSession.show(new PhoneTrackListFragment()).getView();
        DeviceSession.run(1000);
        assertTrue(rows(page).toString(), rows(page).isEmpty());
    }

    /**
     * A tapped phone track plays on the device, which is handed the app's own HTTP address for it;
     * the app's HTTP server gives that file (fetched here over loopback), and none of the app's
     * own files.
     */
    @Test
    public void phoneTrackPlaysOnTheDevice() throws Exception {
        View page = DeviceSession.show(new PhoneTrackListFragment()).getView();
        until("phone tracks listed", () -> rows(page).contains("Bravo Song.mp3"));
        tap(page, "Bravo Song.mp3");
        String url = "http://[^/]+:" + AppContext.getInstance().mHttpdPort + "/.*Bravo%20Song\\.mp3";
        until("Bravo Song playing from the app", () -> {
            String file = current();
            return file != null && file.matches(url);
        });
        String path = current().replaceFirst("http://[^/]+", "");
        try (InputStream in = new URL("http://127.0.0.1:" + AppContext.getInstance().mHttpdPort + path).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(music, "Bravo Song.mp3").toPath()), in.readAllBytes());
        }
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml");
        Files.write(own.toPath(), new byte[] {1});
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + AppContext.getInstance().mHttpdPort + own.getPath()).openConnection();
        assertEquals(404, c.getResponseCode());
    }

    /**
     * A folder track copied on the phone and pasted into a device folder is uploaded (its progress
     * reports are tested in app.fileops.FileOperationManagerTest).
     */
    @Test
    public void phoneTrackUploadedToTheDevice() throws Exception {
        File upload = new File(device.getRoot(), "InternalStorage/Alpha Song.mp3");
        upload.delete();
        File source = new File(music, "Alpha Song.mp3");
        writeSilentMp3(source, 500);
        PhoneTrackListFragment folder = new PhoneTrackListFragment();
        folder.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
        folder.setFolderPath(music.getPath());
        View page = DeviceSession.show(folder).getView();
        until("folder tracks listed", () -> rows(page).contains("Alpha Song.mp3"));
        row(page, "Alpha Song.mp3").findViewById(R.id.btn_edit).performClick();
        until("track menu", () -> folder.editDialog != null && folder.editDialog.getDialog() != null);
        folder.editDialog.getDialog().findViewById(R.id.copy_btn).performClick();

        DeviceTrackListFragment internal = new DeviceTrackListFragment();
        internal.setFolderPath("InternalStorage");
        internal.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
        DeviceSession.show(internal);
        until("paste offered", () -> internal.copyMoveDialog != null && internal.copyMoveDialog.getDialog() != null);
        try {
            internal.copyMoveDialog.getDialog().findViewById(R.id.paste_btn).performClick();
            until("uploaded", () -> upload.length() == source.length());
        } finally {
            upload.delete();
            source.delete();
        }
    }

    /**
     * A device track copied from its folder's menu and pasted into a phone folder is downloaded
     * there. It is a song the app once downloaded and moved to the device, whose record followed
     * it there (DownloadedFileManager.moveFile, under the path the upload reports): the record
     * follows it back to the phone and is saved.
     */
    @Test
    public void deviceTrackDownloadedToThePhoneIsRecorded() throws Exception {
        String name = "Aurora Lane - Morning Road.mp3";
        File download = new File(music, name);
        AppContext app = AppContext.getInstance();
        DownloadedFile song = new DownloadedFile("Aurora Lane", "First Light", "Morning Road",
                "http://127.0.0.1:9/song/1.mp3", null, "//InternalStorage/" + name, 2, 0);
        app.mDownloadedFileManager.addDownloadedFile(song);
        try {
            DeviceLibraryTest.menu(DeviceLibraryTest.folder("InternalStorage"), name).findViewById(R.id.copy_btn).performClick();
            PhoneTrackListFragment phone = new PhoneTrackListFragment();
            phone.setTrackType(TRACK_TYPE.TRACK_TYPE_UNDER_FOLDER);
            phone.setFolderPath(music.getPath());
            DeviceSession.show(phone);
            until("paste offered", () -> phone.fileOpDialog != null && phone.fileOpDialog.getDialog() != null);
            phone.fileOpDialog.getDialog().findViewById(R.id.paste_btn).performClick();
            File source = new File(device.getRoot(), "InternalStorage/" + name);
            until("downloaded", () -> download.length() == source.length());
            Context context = RuntimeEnvironment.getApplication();
            until("recorded under its phone path and saved", () -> {
                DownloadedFile saved = new DownloadedFileManager(context, new FavoriteManager(context)).findDownloadedFile(song);
                return saved != null && download.getPath().equals(saved.getLocalPath());
            });
        } finally {
            download.delete();
        }
    }

    private static String current() {
        try {
            return DeviceSession.mpd("currentsong").get("file");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A silent MP3 tagged with its title, artist and album, indexed by the phone's media store. */
    public static void placeTagged(File f, String title, String artist, String album) throws Exception {
        File raw = new File(f.getPath() + ".raw");
        writeSilentMp3(raw, 40);
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        mp3.setId3v2Tag(tag);
        mp3.save(f.getPath());
        raw.delete();
        ContentValues file = new ContentValues();
        file.put(MediaStore.Audio.Media.DATA, f.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file);
    }

    /**
     * The phone's media store (Robolectric has none): its audio table, a row for each file given
     * to insert, made as the phone's scanner makes it from the file's ID3 tag and length.
     */
    public static class PhoneMediaStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table audio (_id integer primary key, _data text, title text, artist text, album text,"
                    + " _display_name text, duration integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString(MediaStore.Audio.Media.DATA);
            try {
                Mp3File mp3 = new Mp3File(path);
                ContentValues row = new ContentValues();
                row.put(MediaStore.Audio.Media.DATA, path);
                row.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(path).getName());
                row.put(MediaStore.Audio.Media.DURATION, mp3.getLengthInMilliseconds());
                if (mp3.hasId3v2Tag()) {
                    row.put(MediaStore.Audio.Media.TITLE, mp3.getId3v2Tag().getTitle());
                    row.put(MediaStore.Audio.Media.ARTIST, mp3.getId3v2Tag().getArtist());
                    row.put(MediaStore.Audio.Media.ALBUM, mp3.getId3v2Tag().getAlbum());
                }
                return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("audio", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Silent MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames (as ID3TagTest makes it). */
    private static void writeSilentMp3(File f, int frames) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
    }
}
