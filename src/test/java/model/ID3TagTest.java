package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.minelix.ams501.util.DownloadSongInfo;
import com.minelix.ams501.util.DownloadSongManager;
import com.minelix.dms500.AppContext;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.ID3v2UrlFrameData;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tag a downloaded song gets: DownloadSongManager.writeId3Tag reads the finished
 * temporary file, writes the song, the file type (TFLT) and the cover address (WXXX "cover")
 * through ID3Tag, saves the tagged copy and deletes the temporary file.
 */
@RunWith(RobolectricTestRunner.class)
public class ID3TagTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int FRAMES = 40;
    private int downloads;

    /** Silent MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames. */
    private static void writeSilentMp3(File f) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (OutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < FRAMES; i++) {
                out.write(frame);
            }
        }
    }

    private Mp3TagFile download(String coverUrl, File temp) throws Exception {
        DownloadSongManager manager = AppContext.getInstance().mDownloadSongManager;
        DownloadSongInfo task = new DownloadSongInfo("Aurora Lane", "First Light", "Morning Road",
                "http://127.0.0.1:9/song/1.mp3?sig=a.b", coverUrl, 2, 0);
        task.fileTemp = temp.getPath();
        task.file = new File(tmp.getRoot(), "song" + (++downloads) + ".mp3").getPath();
        manager.currentTask = task;
        manager.writeId3Tag(task);
        assertFalse(temp.exists());
        return new Mp3TagFile(task.file);
    }

    /** A downloaded file again as the temporary file of a new download. */
    private File asTemp(Mp3TagFile saved) throws IOException {
        File temp = new File(tmp.getRoot(), "again" + downloads + ".tmp");
        Files.copy(new File(saved.getFilename()).toPath(), temp.toPath());
        return temp;
    }

    /** "description=url" of every WXXX frame. */
    private static List<String> links(ID3Tag tag) throws Exception {
        List<String> l = new ArrayList<>();
        ID3v2FrameSet set = tag.getId3v2().getFrameSets().get("WXXX");
        if (set != null) {
            for (ID3v2Frame f : set.getFrames()) {
                ID3v2UrlFrameData d = new ID3v2UrlFrameData(false, f.getData());
                l.add(d.getDescription() + "=" + d.getUrl());
            }
        }
        return l;
    }

    private static String fileType(ID3Tag tag) throws Exception {
        ID3v2Frame f = tag.getId3v2().getFrameSets().get("TFLT").getFrames().get(0);
        return new ID3v2TextFrameData(false, f.getData()).getText().toString();
    }

    @Test
    public void downloadedMp3IsTaggedWithItsSongTypeAndCover() throws Exception {
        File temp = tmp.newFile("song.tmp");
        writeSilentMp3(temp);

        Mp3TagFile saved = download("http://127.0.0.1:9/cover/1.jpg", temp);

        ID3Tag tag = saved.getTag();
        assertEquals("Aurora Lane", tag.getArtist());
        assertEquals("First Light", tag.getAlbum());
        assertEquals("Morning Road", tag.getTrack());
        assertEquals("mp3", fileType(tag));
        assertEquals(Arrays.asList("cover=http://127.0.0.1:9/cover/1.jpg"), links(tag));
        assertEquals(FRAMES, saved.getFrameCount());
    }

    @Test
    public void retaggingReplacesOnlyTheCoverLink() throws Exception {
        // a file that already has a tag, with a link of its own
        File plain = tmp.newFile("plain.mp3");
        writeSilentMp3(plain);
        Mp3File shop = new Mp3File(plain.getPath());
        ID3v24Tag own = new ID3v24Tag();
        own.setTitle("Morning Road (Remaster)");
        own.setUrl("http://127.0.0.1:9/shop/1");
        shop.setId3v2Tag(own);
        File temp = new File(tmp.getRoot(), "shop.tmp");
        shop.save(temp.getPath());

        Mp3TagFile first = download("http://127.0.0.1:9/cover/1.jpg", temp);
        Mp3TagFile second = download("http://127.0.0.1:9/cover/2.jpg", asTemp(first));

        ID3Tag tag = second.getTag();
        assertEquals("Morning Road (Remaster)", tag.getTitle());
        assertEquals(Arrays.asList("=http://127.0.0.1:9/shop/1", "cover=http://127.0.0.1:9/cover/2.jpg"),
                links(tag));
        assertEquals(Arrays.asList("=http://127.0.0.1:9/shop/1"),
                links(download(null, asTemp(second)).getTag()));
    }
}
