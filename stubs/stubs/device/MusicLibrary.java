/*
 * Stand-in for the car audio device's music database (the one its MPD server keeps over the
 * internal disk and the USB disks, not rebuilt here). It scans the stand-in's own media folder
 * (internal/, usb1/, ...), reads each song's tags and length from the file (mp3agic for MP3), and
 * writes a few small but valid MP3 files (silent MPEG-1 Layer III frames with an ID3v2 tag and a
 * cover picture) into an empty disk folder, so the services have real songs to serve.
 */
package stubs.device;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public final class MusicLibrary {

    /** Tag names in the order and spelling MPD prints them. */
    static final List<String> TAGS = Arrays.asList("Artist", "AlbumArtist", "Album", "Title", "Track",
            "Genre", "Date", "Composer", "Comment", "AlbumUri");

    static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "flac", "ape", "wav", "aif", "aiff",
            "alac", "m4a", "aac", "ogg", "wma", "dsf", "dff", "ac3", "amr", "opus", "mid", "midi");
    static final List<String> PLAYLIST_EXTENSIONS = Arrays.asList("m3u", "m3u8", "cue", "pls");

    /** One song: its uri (relative to the media folder, or a stream URL) and its tags. */
    static final class Song {
        final String file;
        final LinkedHashMap<String, List<String>> tags = new LinkedHashMap<>();
        long durationMs;
        long lastModified;
        int bitrate;
        int sampleRate = 44100;
        int channels = 2;

        Song(String file) {
            this.file = file;
        }

        Song copy() {
            Song s = new Song(file);
            for (Map.Entry<String, List<String>> e : tags.entrySet()) {
                s.tags.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            s.durationMs = durationMs;
            s.lastModified = lastModified;
            s.bitrate = bitrate;
            s.sampleRate = sampleRate;
            s.channels = channels;
            return s;
        }

        String first(String tag) {
            List<String> v = tags.get(tag);
            return (v == null || v.isEmpty()) ? null : v.get(0);
        }

        void put(String tag, String value) {
            if (value == null || value.trim().isEmpty()) {
                return;
            }
            tags.computeIfAbsent(tag, k -> new ArrayList<>()).add(value.trim());
        }
    }

    /** A picture found in a song file. */
    static final class Picture {
        byte[] data;
        String mime;
        int width;
        int height;
        int depth;
    }

    private final File root;
    private volatile TreeMap<String, Song> songs = new TreeMap<>();
    private volatile TreeSet<String> dirs = new TreeSet<>();
    private volatile TreeSet<String> playlists = new TreeSet<>();
    private volatile Map<String, Long> modified = new TreeMap<>();
    private volatile long dbUpdate;

    MusicLibrary(File root) {
        this.root = root;
    }

    File root() {
        return root;
    }

    /** Canonical MPD spelling of a tag name given in any case, or null when unknown. */
    static String canonicalTag(String name) {
        for (String t : TAGS) {
            if (t.equalsIgnoreCase(name)) {
                return t;
            }
        }
        if ("file".equalsIgnoreCase(name)) {
            return "file";
        }
        return null;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return (dot < 0 || dot < slash) ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** "/a/b/" and "a/b" both give "a/b"; "/" and "" give "". */
    static String normalize(String uri) {
        if (uri == null) {
            return "";
        }
        String u = uri.trim();
        while (u.startsWith("/")) {
            u = u.substring(1);
        }
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /** Walks the media folder again and replaces the database at once. */
    synchronized void scan() {
        TreeMap<String, Song> s = new TreeMap<>();
        TreeSet<String> d = new TreeSet<>();
        TreeSet<String> p = new TreeSet<>();
        Map<String, Long> m = new TreeMap<>();
        walk(root, "", s, d, p, m);
        songs = s;
        dirs = d;
        playlists = p;
        modified = m;
        dbUpdate = System.currentTimeMillis() / 1000L;
    }

    private void walk(File dir, String prefix, TreeMap<String, Song> s, TreeSet<String> d, TreeSet<String> p,
            Map<String, Long> m) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            String uri = prefix.isEmpty() ? f.getName() : prefix + "/" + f.getName();
            if (f.isDirectory()) {
                d.add(uri);
                m.put(uri, f.lastModified());
                walk(f, uri, s, d, p, m);
            } else if (AUDIO_EXTENSIONS.contains(extension(uri))) {
                s.put(uri, readSong(f, uri));
            } else if (PLAYLIST_EXTENSIONS.contains(extension(uri))) {
                p.add(uri);
                m.put(uri, f.lastModified());
            }
        }
    }

    /** Reads one file: tags and length from MP3 frames and ID3, only the name for other types. */
    static Song readSong(File f, String uri) {
        Song song = new Song(uri);
        song.lastModified = f.lastModified();
        if ("mp3".equals(extension(uri))) {
            try {
                Mp3File mp3 = new Mp3File(f);
                song.durationMs = mp3.getLengthInMilliseconds();
                song.bitrate = mp3.getBitrate();
                song.sampleRate = mp3.getSampleRate();
                song.channels = "Mono".equalsIgnoreCase(mp3.getChannelMode()) ? 1 : 2;
                if (mp3.hasId3v2Tag()) {
                    ID3v2 t = mp3.getId3v2Tag();
                    song.put("Artist", t.getArtist());
                    song.put("AlbumArtist", t.getAlbumArtist());
                    song.put("Album", t.getAlbum());
                    song.put("Title", t.getTitle());
                    song.put("Track", t.getTrack());
                    song.put("Genre", t.getGenreDescription());
                    song.put("Date", t.getYear());
                    song.put("Composer", t.getComposer());
                    song.put("Comment", t.getComment());
                } else if (mp3.hasId3v1Tag()) {
                    ID3v1 t = mp3.getId3v1Tag();
                    song.put("Artist", t.getArtist());
                    song.put("Album", t.getAlbum());
                    song.put("Title", t.getTitle());
                    song.put("Track", t.getTrack());
                    song.put("Genre", t.getGenreDescription());
                    song.put("Date", t.getYear());
                    song.put("Comment", t.getComment());
                }
            } catch (Exception e) {
                // An unreadable file stays in the database with its name only, as MPD keeps it.
            }
        }
        return song;
    }

    Song song(String uri) {
        return songs.get(normalize(uri));
    }

    boolean isDirectory(String uri) {
        String u = normalize(uri);
        return u.isEmpty() || dirs.contains(u);
    }

    boolean isPlaylistFile(String uri) {
        return playlists.contains(normalize(uri));
    }

    long modified(String uri) {
        Long v = modified.get(normalize(uri));
        return v == null ? 0L : v;
    }

    long dbUpdate() {
        return dbUpdate;
    }

    Collection<Song> allSongs() {
        return Collections.unmodifiableCollection(songs.values());
    }

    private static List<String> children(SortedSet<String> set, String dir) {
        List<String> out = new ArrayList<>();
        String prefix = dir.isEmpty() ? "" : dir + "/";
        for (String u : set.tailSet(prefix)) {
            if (!u.startsWith(prefix)) {
                break;
            }
            if (u.length() > prefix.length() && u.indexOf('/', prefix.length()) < 0) {
                out.add(u);
            }
        }
        return out;
    }

    List<String> subdirectories(String uri) {
        return children(dirs, normalize(uri));
    }

    List<String> playlistFiles(String uri) {
        return children(playlists, normalize(uri));
    }

    List<Song> songsIn(String uri) {
        List<Song> out = new ArrayList<>();
        for (String u : children(new TreeSet<>(songs.keySet()), normalize(uri))) {
            out.add(songs.get(u));
        }
        return out;
    }

    /** Every song at or under uri, in path order; a song uri gives that one song. */
    List<Song> songsUnder(String uri) {
        String u = normalize(uri);
        List<Song> out = new ArrayList<>();
        Song one = songs.get(u);
        if (one != null) {
            out.add(one);
            return out;
        }
        String prefix = u.isEmpty() ? "" : u + "/";
        for (Map.Entry<String, Song> e : songs.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            out.add(e.getValue());
        }
        return out;
    }

    /** Uris listed in a playlist file (.m3u lines; .cue FILE lines), resolved against its folder. */
    List<String> readPlaylistFile(String uri) throws IOException {
        String u = normalize(uri);
        File f = new File(root, u);
        List<String> out = new ArrayList<>();
        String dir = u.contains("/") ? u.substring(0, u.lastIndexOf('/')) : "";
        boolean cue = "cue".equals(extension(u));
        for (String line : java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (cue) {
                if (!l.startsWith("FILE ")) {
                    continue;
                }
                int a = l.indexOf('"');
                int b = l.lastIndexOf('"');
                if (a < 0 || b <= a) {
                    continue;
                }
                l = l.substring(a + 1, b);
            } else if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            if (l.contains("://")) {
                out.add(l);
            } else {
                out.add(normalize(dir.isEmpty() ? l : dir + "/" + l));
            }
        }
        return out;
    }

    /** The picture embedded in a song file (ID3v2 APIC), or null. */
    Picture picture(String uri) {
        Song s = song(uri);
        if (s == null || !"mp3".equals(extension(s.file))) {
            return null;
        }
        try {
            Mp3File mp3 = new Mp3File(new File(root, s.file));
            if (!mp3.hasId3v2Tag() || mp3.getId3v2Tag().getAlbumImage() == null) {
                return null;
            }
            Picture p = new Picture();
            p.data = mp3.getId3v2Tag().getAlbumImage();
            p.mime = mp3.getId3v2Tag().getAlbumImageMimeType();
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.data));
            if (img != null) {
                p.width = img.getWidth();
                p.height = img.getHeight();
                p.depth = img.getColorModel().getPixelSize();
            }
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ seed files

    /** Puts a few tagged songs into disk folder dir when it holds no file at all. */
    static void seedInternal(File dir) throws IOException {
        if (!isEmpty(dir)) {
            return;
        }
        writeMp3(new File(dir, "Aurora Lane - Morning Road.mp3"), "Morning Road", "Aurora Lane", "First Light",
                "Pop", "1", "2019", "J. Hale", 40, new Color(0xC0, 0x30, 0x30));
        writeMp3(new File(dir, "Aurora Lane - Night Drive.mp3"), "Night Drive", "Aurora Lane", "First Light",
                "Pop", "2", "2019", "J. Hale", 35, new Color(0xC0, 0x30, 0x30));
        writeMp3(new File(dir, "Jazz/Miles Corner - Blue Hour.mp3"), "Blue Hour", "Miles Corner", "Blue Hours",
                "Jazz", "1", "2015", "M. Corner", 45, new Color(0x30, 0x50, 0xC0));
        writeMp3(new File(dir, "中文/林间 - 晴天.mp3"), "晴天", "林间", "四季", "Folk", "3", "2021", "林间", 30,
                new Color(0x30, 0xA0, 0x50));
    }

    /** Puts one tagged song into an empty USB disk folder. */
    static void seedUsb(File dir, int n) throws IOException {
        if (!isEmpty(dir)) {
            return;
        }
        writeMp3(new File(dir, "USB Sampler - Track " + n + ".mp3"), "Track " + n, "USB Sampler", "USB Disk " + n,
                "Electronic", String.valueOf(n), "2020", "USB Sampler", 25, new Color(0x90, 0x40, 0xB0));
    }

    private static boolean isEmpty(File dir) {
        if (!dir.isDirectory()) {
            return true;
        }
        File[] fs = dir.listFiles();
        if (fs == null) {
            return true;
        }
        for (File f : fs) {
            if (f.isFile() || !isEmpty(f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Silent MPEG-1 Layer III frames, 44.1 kHz, 32 kbit/s, mono, whose side information is all zero
     * (decoders output silence), the given length; no tag.
     */
    public static byte[] silentMp3(int seconds) {
        int frameLength = 144 * 32000 / 44100; // 104 bytes, no padding
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152.0);
        byte[] b = new byte[frames * frameLength];
        for (int i = 0; i < b.length; i += frameLength) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            b[i + 2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
            b[i + 3] = (byte) 0xC4; // mono, original
        }
        return b;
    }

    /**
     * Writes a silent MP3 of the given length: MPEG-1 Layer III, 44.1 kHz, 32 kbit/s, mono
     * frames whose side information is all zero (decoders output silence), then an ID3v2.4 tag
     * with a solid-colour PNG as front cover.
     */
    static void writeMp3(File target, String title, String artist, String album, String genre, String track,
            String year, String composer, int seconds, Color cover) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File raw = File.createTempFile("standin-raw", ".mp3", parent);
        try {
            try (OutputStream os = new FileOutputStream(raw)) {
                os.write(silentMp3(seconds));
            }
            Mp3File mp3 = new Mp3File(raw);
            ID3v24Tag tag = new ID3v24Tag();
            tag.setTitle(title);
            tag.setArtist(artist);
            tag.setAlbum(album);
            tag.setGenreDescription(genre);
            tag.setTrack(track);
            tag.setYear(year);
            tag.setComposer(composer);
            tag.setAlbumImage(png(cover), "image/png");
            mp3.setId3v2Tag(tag);
            mp3.save(target.getPath());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot write " + target + ": " + e, e);
        } finally {
            raw.delete();
        }
    }

    private static byte[] png(Color c) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }
}
