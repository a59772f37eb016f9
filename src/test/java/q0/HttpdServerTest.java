package q0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.minelix.ams501.util.CommonUtils;
import com.minelix.dms500.AppContext;

import httpd.UrlCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's file server, through which the device plays a phone track: started as
 * MainActivity starts it (root "/", here serving the test's folder), asked for the path CommonUtils.buildFileUrl puts in a play
 * URL, over 127.0.0.1 instead of the phone's Wi-Fi address.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpdServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpdServer server;
    private File track;
    private byte[] bytes;

    @Before
    public void start() throws Exception {
        server = new HttpdServer(0, new File("/"), Arrays.asList(tmp.getRoot()));
        AppContext.getInstance().mHttpdPort = server.getPort();
        track = new File(tmp.newFolder("Music", "Aurora Lane"), "Morning Road 晴天.mp3");
        bytes = new byte[50000];
        new Random(1).nextBytes(bytes);
        Files.write(track.toPath(), bytes);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The status, the Content-Range header and the body of a GET of the path. */
    private Object[] get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.transferTo(body);
            }
        }
        return new Object[]{status, c.getHeaderField("Content-Range"), body.toByteArray()};
    }

    private String playPath() throws Exception {
        return new URL(CommonUtils.buildFileUrl(track.getPath())).getPath();
    }

    private static String encoded(String path) {
        return "/" + UrlCodec.encode("file://" + path);
    }

    @Test
    public void phoneTrackIsServedWholeAtItsPlayUrl() throws Exception {
        Object[] r = get(playPath(), null);
        assertEquals(200, r[0]);
        assertArrayEquals(bytes, (byte[]) r[2]);
    }

    @Test
    public void rangesAndMissingFiles() throws Exception {
        Object[] part = get(playPath(), "bytes=100-199");
        assertEquals(206, part[0]);
        assertEquals("bytes 100-199/50000", part[1]);
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), (byte[]) part[2]);

        Object[] tail = get(playPath(), "bytes=-10");
        assertEquals("bytes 49990-49999/50000", tail[1]);
        assertArrayEquals(Arrays.copyOfRange(bytes, 49990, 50000), (byte[]) tail[2]);

        Object[] open = get(playPath(), "bytes=49000-");
        assertEquals("bytes 49000-49999/50000", open[1]);
        assertEquals(1000, ((byte[]) open[2]).length);

        assertEquals(416, get(playPath(), "bytes=50000-")[0]);
        assertEquals(404, get(encoded(track.getParent()), null)[0]);
        assertEquals(404, get(encoded(track.getPath() + ".gone"), null)[0]);
    }
}
