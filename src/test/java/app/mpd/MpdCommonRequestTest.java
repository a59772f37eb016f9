/*
 * Tests the app's MPD client singleton, MpdCommonRequest, against a local device server that each
 * test starts fresh. setIpPort is called on the client before every test, and the status poll and
 * the server are stopped after it. Most requests go through send, which turns alternating key and
 * value arguments into the params map, passes a Reply as the callback and waits until it is done;
 * ok also asserts that the request did not fail and returns the data. Later tests point the client
 * at a closed port, at the FTP port, or at a ServerSocket thread that writes MPD reply text by
 * hand, to check failure codes, replies split by a pause, and listings delivered in parts.
 */
package app.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.minelix.library.mpd.data.Eq;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongId;
import com.minelix.library.mpd.data.SongList;
import com.minelix.library.mpd.data.Status;
import com.minelix.library.mpd.data.Status.PlayState;
import com.minelix.library.mpd.util.MpdResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.minelix.ams501.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStandIn;

/**
 * The app's MPD client against the device stand-in, addressed the way the app does it:
 * MpdCommonRequest.getInstance().setIpPort(host, mpdPort).
 */
@RunWith(RobolectricTestRunner.class)
public class MpdCommonRequestTest {

    /**
     * Paths as the device reports them in its queue and library; the assertions below expect these
     * files' tags (title, artist, album).
     */
    private static final String MORNING = "InternalStorage/Aurora Lane - Morning Road.mp3";
    private static final String NIGHT = "InternalStorage/Aurora Lane - Night Drive.mp3";
    private static final String BLUE = "InternalStorage/Jazz/Miles Corner - Blue Hour.mp3";

    /**
     * Gives each test its own empty folder for the device's root, so no library or queue state
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceStandIn device;

    @Before
    public void startDevice() throws IOException {
        Map<String, String> settings = new HashMap<>();
        settings.put("device.root", tmp.newFolder("media").getPath());
        settings.put("device.discovery.port", "-1");
        device = DeviceStandIn.start(settings);
        // The client is a process-wide singleton, so it must be re-pointed every test; otherwise
        // it would still address the port of an earlier test's stopped device.
        MpdCommonRequest.getInstance().setIpPort(device.getHost(), device.getMpdPort());
    }

    @After
    public void stopDevice() {
        // Ends any status poll on the singleton before the device it polls goes away.
        MpdCommonRequest.getInstance().stopStatus();
        device.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void statusAndCurrentSongAreReadBack() throws Exception {
        ok(MpdCommonRequest::addUrl, "URL", MORNING);
        ok(MpdCommonRequest::addUrl, "URL", NIGHT);
        ok(MpdCommonRequest::play);

        // The queue holds two songs and playback began at position 0.
        Status status = status();
        assertEquals(PlayState.MPD_STATE_PLAY, status.getPlayState());
        assertEquals(2, status.getPlaylistLength());
        assertEquals(0, status.getCurrentSongPosition());
        assertEquals(40, status.getTotalTime());

        Song song = ok(MpdCommonRequest::getCurrentSong);
        assertEquals(MORNING, song.file);
        assertEquals("Morning Road", song.getTitle());
        assertEquals("Aurora Lane", song.artist);
        assertEquals("First Light", song.album);
        // The status's songid and the current song's id both name the same queue entry.
        assertEquals(status.songid, song.id);
    }

    @Test
    public void playNextPauseChangeThePlayerState() throws Exception {
        ok(MpdCommonRequest::addUrl, "URL", MORNING);
        ok(MpdCommonRequest::addUrl, "URL", NIGHT);
        // Adding to the queue alone leaves the player stopped.
        assertEquals(PlayState.MPD_STATE_STOP, status().getPlayState());

        ok(MpdCommonRequest::play);
        assertEquals(PlayState.MPD_STATE_PLAY, status().getPlayState());

        ok(MpdCommonRequest::next);
        Status afterNext = status();
        assertEquals(PlayState.MPD_STATE_PLAY, afterNext.getPlayState());
        assertEquals(1, afterNext.getCurrentSongPosition());

        ok(MpdCommonRequest::pause);
        Status paused = status();
        assertEquals(PlayState.MPD_STATE_PAUSE, paused.getPlayState());
        // Pause keeps the position that next moved to.
        assertEquals(1, paused.getCurrentSongPosition());
    }

    @Test
    public void queueAddMoveDelete() throws Exception {
        // addOnce returns the new entry's queue id and position; the third add lands at position
        // 2.
        SongId morning = ok(MpdCommonRequest::addOnce, "URL", MORNING);
        SongId night = ok(MpdCommonRequest::addOnce, "URL", NIGHT);
        SongId blue = ok(MpdCommonRequest::addOnce, "URL", BLUE);
        assertEquals(2, blue.getPos());

        // moveId takes the queue id plus target POS 0, so the queue goes from MORNING, NIGHT, BLUE
        // to BLUE, MORNING, NIGHT.
        ok(MpdCommonRequest::moveId, "ID", blue.getSongId(), "POS", 0);
        // Removes MORNING by its queue id, leaving BLUE, NIGHT.
        ok(MpdCommonRequest::deleteId, "id", morning.getSongId());

        SongList queue = ok(MpdCommonRequest::getPlaylistInfo);
        assertEquals(Arrays.asList(BLUE, NIGHT), files(queue));
        // Ids survive the move and the delete unchanged.
        assertEquals(blue.getSongId(), queue.list.get(0).id);
        assertEquals(night.getSongId(), queue.list.get(1).id);
        // NIGHT's position went 1, then 2 after the move, then 1 after the delete.
        assertEquals(1, queue.list.get(1).pos);
    }

    @Test
    public void librarySearchFindsTheArtistsSongs() throws Exception {
        // The keyword is lower case, yet both songs tagged "Aurora Lane" must be found.
        SongList found = ok(MpdCommonRequest::search, "KEY_WORD", "aurora lane", "TYPE", "artist");

        // Compared as sets because no order of search results is asserted.
        assertEquals(new HashSet<>(Arrays.asList(MORNING, NIGHT)), new HashSet<>(files(found)));
        List<String> titles = new ArrayList<>();
        for (Song s : found.list) {
            titles.add(s.getTitle());
        }
        // The titles list goes into the failure message to show what was actually found.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Morning Road", "Night Drive")));
    }

    @Test
    public void eqBandIsSetAndReadBack() throws Exception {
        ok(MpdCommonRequest::setEqValue, "index", 3, "value", -5);
        ok(MpdCommonRequest::setEqValue, "index", 14, "value", 7);

        Eq eq = ok(MpdCommonRequest::getEq);
        assertTrue(eq.isValid());
        assertEquals(-5, eq.getBandValue(3));
        assertEquals(7, eq.getBandValue(14));
        // A band never set reads back as 0.
        assertEquals(0, eq.getBandValue(0));
    }

    @Test
    public void serverAckReachesTheFailureCallback() throws Exception {
        // Asks to play a queue id that no entry has; the server's ACK must reach onError with code
        // 1006 and its message text.
        Reply<MpdResponse> r = send(MpdCommonRequest::playId, "ID", 4242);

        assertTrue("expected a failure", r.failed);
        assertEquals(1006, r.code);
        assertEquals("No such song", r.message);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void refusedConnectionReachesTheFailureCallback() throws Exception {
        // closedPort's socket is already closed, so nothing listens there and the connection is
        // refused.
        MpdCommonRequest.getInstance().setIpPort(device.getHost(), closedPort());

        Reply<MpdResponse> r = send(MpdCommonRequest::play);

        assertTrue("expected a failure", r.failed);
        assertEquals(1003, r.code);
    }

    @Test
    public void serverWithoutMpdGreetingIsRefused() throws Exception {
        // The stand-in's FTP port answers with "220 ...", not "OK MPD ...".
        MpdCommonRequest.getInstance().setIpPort(device.getHost(), device.getFtpPort());

        Reply<MpdResponse> r = send(MpdCommonRequest::play);

        assertTrue("expected a failure", r.failed);
        // A reply to the greeting that does not start with the MPD greeting must fail with 1001
        // rather than be parsed as data.
        assertEquals(1001, r.code);
    }

    @Test
    public void moveIdWithoutPositionFailsBeforeSending() throws Exception {
        // POS is missing, so the callback gets the client's own errorPosCode.
        Reply<MpdResponse> r = send(MpdCommonRequest::moveId, "ID", 1);

        assertTrue("expected a failure", r.failed);
        assertEquals(MpdCommonRequest.errorPosCode, r.code);
    }

    @Test
    public void replyThatPausesMidwayArrivesWhole() throws Exception {
        // Port 0 lets the system pick a free port; the thread below plays one MPD connection by
        // hand.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread slowDevice = new Thread(() -> {
                try (Socket s = server.accept()) {
                    PrintStream out = new PrintStream(s.getOutputStream(), true, "utf-8");
                    out.print("OK MPD 0.23.0\n");
                    // Reads the client's one command line before replying, so the reply follows
                    // the request as on a real server.
                    new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8")).readLine();
                    out.print("file: " + MORNING + "\n");
                    // The 400 ms gap splits the reply into two reads; the client must keep reading
                    // up to the closing "OK" line instead of returning after the first file.
                    Thread.sleep(400);
                    out.print("file: " + NIGHT + "\nOK\n");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            slowDevice.start();
            MpdCommonRequest.getInstance().setIpPort("127.0.0.1", server.getLocalPort());

            // Both files in order show the split reply was joined into one list.
            assertEquals(Arrays.asList(MORNING, NIGHT), files(ok(MpdCommonRequest::getPlaylistInfo)));
        }
    }

    @Test
    public void partOfALongFolderListingKeepsTheSongsItWasShownWith() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread longFolder = new Thread(() -> {
                try (Socket s = server.accept()) {
                    PrintStream out = new PrintStream(s.getOutputStream(), true, "utf-8");
                    out.print("OK MPD 0.23.0\n");
                    new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8")).readLine();
                    // 150 entries, each a file line followed by a Title line, all ended by a
                    // single "OK".
                    for (int i = 0; i < 150; i++) {
                        out.print("file: InternalStorage/" + i + ".mp3\nTitle: " + i + "\n");
                    }
                    out.print("OK\n");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            longFolder.start();
            MpdCommonRequest.getInstance().setIpPort("127.0.0.1", server.getLocalPort());

            List<SongList> shown = new ArrayList<>();
            HashMap<String, Object> params = new HashMap<>();
            params.put("URL", "InternalStorage");
            // Called directly instead of through send, because this callback can fire more than
            // once and send's Reply stops waiting at its first result.
            MpdCommonRequest.listDirectory(params, new ResponseCallback<SongList>() {
                @Override
                public void onSuccess(SongList list) {
                    shown.add(list);
                }

                @Override
                public void onError(int errorCode, String message) {
                    throw new AssertionError(errorCode + " " + message);
                }
            });
            // Waits until the latest list delivered is marked complete.
            Reply.idleUntil(() -> !shown.isEmpty() && shown.get(shown.size() - 1).isComplete());

            // First a part of 100 songs, then the whole listing of 150 songs.
            assertEquals(2, shown.size());
            assertEquals(100, shown.get(0).list.size());
            assertEquals(150, shown.get(1).list.size());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static <T> Reply<T> send(BiConsumer<HashMap<String, Object>, ResponseCallback<T>> request,
            Object... keyValues) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<>();
        // Arguments alternate key, value; an odd count throws at keyValues[i + 1], and a
        // non-String key throws at the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        Reply<T> r = new Reply<>();
        request.accept(params, r);
        // Waits until the callback has marked the Reply done, whether by success or failure.
        Reply.idleUntil(() -> r.done);
        return r;
    }

    private static <T> T ok(BiConsumer<HashMap<String, Object>, ResponseCallback<T>> request, Object... keyValues)
            throws InterruptedException {
        Reply<T> r = send(request, keyValues);
        // The message shows the failure code and text when a request expected to succeed fails.
        assertFalse("failed: " + r.code + " " + r.message, r.failed);
        return r.data;
    }

    /** One round of the app's status poll. */
    private static Status status() throws InterruptedException {
        Reply<Status> r = new Reply<>();
        // Starts the app's repeating status poll; only its first reply is used.
        MpdCommonRequest.getInstance().startStatus(null, r);
        try {
            Reply.idleUntil(() -> r.done);
        } finally {
            // Stopped in finally, so a failed wait still leaves no poll running into the next call
            // or test.
            MpdCommonRequest.getInstance().stopStatus();
        }
        assertFalse("failed: " + r.code + " " + r.message, r.failed);
        return r.data;
    }

    private static List<String> files(SongList list) {
        List<String> out = new ArrayList<>();
        for (Song s : list.list) {
            out.add(s.file);
        }
        return out;
    }

    private static int closedPort() throws IOException {
        // Binding port 0 picks a free port, and closing the socket frees it again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
