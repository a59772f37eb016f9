/*
 * Stand-in for the MPD server of the car audio device (port 6600 on the device; not rebuilt
 * here). It speaks the MPD text protocol that the app's MPD clients use (app.mpd.MpdCommonRequest,
 * com.minelix.library.mpd.MpdCommonRequest and their request threads and parsers): the greeting
 * "OK MPD <version>", "name: value" reply lines ended by "OK", errors as
 * "ACK [code@index] {command} message", command lists, idle/noidle, the play queue, the music
 * database of the stand-in's media folder, stored playlists, stickers, and the device's own
 * commands (ams* EQ, balance, delay, S/PDIF, power amplifier, volume regulation, saved EQ modes,
 * line-in, mute, proxy; addonce, addtagidonce, find1stSongID, load2, playmode, readcovers).
 * Listens on 127.0.0.1 only.
 */
package stubs.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class MpdServer {

    static final String VERSION = "0.21.11";

    static final int ACK_NOT_LIST = 1;
    static final int ACK_ARG = 2;
    static final int ACK_UNKNOWN = 5;
    static final int ACK_NO_EXIST = 50;
    static final int ACK_PLAYER_SYNC = 55;
    static final int ACK_EXIST = 56;

    /** An MPD error: code and message; the command and list index are added when it is written. */
    static final class Ack extends Exception {
        final int code;

        Ack(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Reply bytes: UTF-8 lines, plus raw bytes for picture data. */
    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out line(String s) {
            byte[] b = (s + "\n").getBytes(StandardCharsets.UTF_8);
            bytes.write(b, 0, b.length);
            return this;
        }

        Out pair(String name, Object value) {
            return line(name + ": " + value);
        }

        Out raw(byte[] b) {
            bytes.write(b, 0, b.length);
            return this;
        }

        int size() {
            return bytes.size();
        }
    }

    private final DeviceState device;
    private final Player player;
    private final MusicLibrary library;
    private final ServerSocket server;
    private final Set<Conn> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    MpdServer(DeviceState device, Player player, MusicLibrary library, int port) throws IOException {
        this.device = device;
        this.player = player;
        this.library = library;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(DeviceStandIn.HOST), port));
        Thread t = new Thread(this::acceptLoop, "device-standin-mpd");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // closing
        }
        for (Conn c : connections) {
            c.close();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                if (!device.reachable()) {
                    s.close();
                    continue;
                }
                Conn c = new Conn(s);
                connections.add(c);
                c.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    // ================================================================ connection

    private static final String EOF = new String("\u0000EOF");

    private final class Conn extends Thread implements DeviceState.MpdSink {
        final Socket socket;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Set<String> pending = new LinkedHashSet<>();
        OutputStream os;

        Conn(Socket socket) {
            super("device-standin-mpd-conn");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void changed(Collection<String> subsystems) {
            synchronized (pending) {
                pending.addAll(subsystems);
                pending.notifyAll();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing
            }
        }

        private void readLoop() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                ByteArrayOutputStream cur = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\n') {
                        String l = new String(cur.toByteArray(), StandardCharsets.UTF_8);
                        if (l.endsWith("\r")) {
                            l = l.substring(0, l.length() - 1);
                        }
                        lines.add(l);
                        cur.reset();
                    } else {
                        cur.write(b);
                    }
                }
            } catch (IOException e) {
                // connection gone
            }
            lines.add(EOF);
        }

        private void write(Out o) throws IOException {
            os.write(o.bytes.toByteArray());
            os.flush();
        }

        @Override
        public void run() {
            device.addMpdSink(this);
            try {
                os = socket.getOutputStream();
                os.write(("OK MPD " + VERSION + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
                Thread reader = new Thread(this::readLoop, "device-standin-mpd-read");
                reader.setDaemon(true);
                reader.start();
                while (running) {
                    String line = lines.take();
                    if (line == EOF) {
                        break;
                    }
                    if (!handle(line)) {
                        break;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection gone
            } finally {
                device.removeMpdSink(this);
                connections.remove(this);
                close();
            }
        }

        /** Returns false when the connection is to be closed. */
        private boolean handle(String line) throws IOException, InterruptedException {
            String trimmed = line.trim();
            if (trimmed.equals("command_list_begin") || trimmed.equals("command_list_ok_begin")) {
                boolean ok = trimmed.equals("command_list_ok_begin");
                List<String> batch = new ArrayList<>();
                while (true) {
                    String l = lines.take();
                    if (l == EOF) {
                        return false;
                    }
                    if (l.trim().equals("command_list_end")) {
                        break;
                    }
                    batch.add(l);
                }
                Out out = new Out();
                for (int i = 0; i < batch.size(); i++) {
                    String name = "";
                    try {
                        List<String> tokens = tokenize(batch.get(i));
                        if (tokens.isEmpty()) {
                            throw new Ack(ACK_UNKNOWN, "No command given");
                        }
                        name = tokens.get(0);
                        if (name.equals("idle") || name.equals("noidle") || name.equals("close")) {
                            throw new Ack(ACK_NOT_LIST, "\"" + name + "\" not allowed in command list");
                        }
                        exec(name, tokens.subList(1, tokens.size()), out);
                        if (ok) {
                            out.line("list_OK");
                        }
                    } catch (Ack a) {
                        out.line(ack(a, i, name));
                        write(out);
                        return true;
                    }
                }
                out.line("OK");
                write(out);
                return true;
            }
            Out out = new Out();
            String name = "";
            try {
                List<String> tokens = tokenize(line);
                if (tokens.isEmpty()) {
                    throw new Ack(ACK_UNKNOWN, "No command given");
                }
                name = tokens.get(0);
                List<String> args = tokens.subList(1, tokens.size());
                switch (name) {
                    case "idle":
                        return idle(args);
                    case "noidle":
                        return true; // not idling: nothing to end, no reply (as MPD)
                    case "close":
                        return false;
                    default:
                        exec(name, args, out);
                        out.line("OK");
                }
            } catch (Ack a) {
                out.line(ack(a, 0, name));
            }
            write(out);
            return true;
        }

        private boolean idle(List<String> args) throws IOException, InterruptedException {
            Set<String> filter = args.isEmpty() ? null : new HashSet<>(args);
            while (running) {
                Out out = new Out();
                synchronized (pending) {
                    if (takePending(filter, out)) {
                        out.line("OK");
                        write(out);
                        return true;
                    }
                    pending.wait(25);
                }
                String l = lines.poll();
                if (l == null) {
                    continue;
                }
                if (l == EOF) {
                    return false;
                }
                if (l.trim().equals("noidle")) {
                    synchronized (pending) {
                        takePending(filter, out);
                    }
                    out.line("OK");
                    write(out);
                    return true;
                }
                // Anything but noidle while idling ends the connection, as MPD does.
                return false;
            }
            return false;
        }

        private boolean takePending(Set<String> filter, Out out) {
            List<String> hit = new ArrayList<>();
            for (String s : pending) {
                if (filter == null || filter.contains(s)) {
                    hit.add(s);
                }
            }
            if (hit.isEmpty()) {
                return false;
            }
            pending.removeAll(hit);
            for (String s : hit) {
                out.pair("changed", s);
            }
            return true;
        }
    }

    /** MPD leaves the command name out ("{}") for an unknown or missing command. */
    static String ack(Ack a, int index, String command) {
        String c = a.code == ACK_UNKNOWN ? "" : command;
        return "ACK [" + a.code + "@" + index + "] {" + c + "} " + a.getMessage();
    }

    /** Splits a command line into words; "quoted words" may hold spaces and \" \\ escapes. */
    static List<String> tokenize(String line) throws Ack {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = line.length();
        while (true) {
            while (i < n && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            if (line.charAt(i) == '"') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = line.charAt(i++);
                    if (c == '\\' && i < n) {
                        sb.append(line.charAt(i++));
                    } else if (c == '"') {
                        closed = true;
                        break;
                    } else {
                        sb.append(c);
                    }
                }
                if (!closed) {
                    throw new Ack(ACK_ARG, "Missing closing '\"'");
                }
            } else {
                while (i < n && !Character.isWhitespace(line.charAt(i))) {
                    sb.append(line.charAt(i++));
                }
            }
            out.add(sb.toString());
        }
        return out;
    }

    // ================================================================ argument helpers

    private static void argc(List<String> a, int min, int max, String cmd) throws Ack {
        if (a.size() < min || a.size() > max) {
            throw new Ack(ACK_ARG, "wrong number of arguments for \"" + cmd + "\"");
        }
    }

    private static int toInt(String s) throws Ack {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Ack(ACK_ARG, "Integer expected: " + s);
        }
    }

    private static boolean toBool(String s) throws Ack {
        if (s.equals("1") || s.equals("oneshot")) {
            return true;
        }
        if (s.equals("0")) {
            return false;
        }
        throw new Ack(ACK_ARG, "Boolean (0/1) expected: " + s);
    }

    private static double toFloat(String s) throws Ack {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Ack(ACK_ARG, "Float expected: " + s);
        }
    }

    /** "N" gives [N, N+1); "S:E" gives [S, E); "S:" runs to size. */
    private static int[] range(String s, int size) throws Ack {
        int colon = s.indexOf(':');
        int from;
        int to;
        if (colon < 0) {
            from = toInt(s);
            to = from + 1;
        } else {
            from = toInt(s.substring(0, colon));
            String e = s.substring(colon + 1);
            to = e.isEmpty() ? size : toInt(e);
        }
        if (from < 0 || to < from) {
            throw new Ack(ACK_ARG, "Bad song index");
        }
        return new int[] {from, to};
    }

    private static String time(long millis) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS));
    }

    private static String secs3(long ms) {
        return String.format(Locale.ROOT, "%d.%03d", ms / 1000, ms % 1000);
    }

    // ================================================================ output helpers

    private void writeSong(Out o, MusicLibrary.Song s) {
        o.pair("file", s.file);
        if (s.lastModified > 0) {
            o.pair("Last-Modified", time(s.lastModified));
        }
        for (Map.Entry<String, List<String>> e : s.tags.entrySet()) {
            for (String v : e.getValue()) {
                o.pair(e.getKey(), v);
            }
        }
        if (s.durationMs > 0) {
            o.pair("Time", Math.round(s.durationMs / 1000.0));
            o.pair("duration", secs3(s.durationMs));
        }
    }

    private void writeEntry(Out o, Player.Entry e, int pos) {
        writeSong(o, e.song);
        o.pair("Pos", pos);
        o.pair("Id", e.id);
        if (e.prio > 0) {
            o.pair("Prio", e.prio);
        }
    }

    private void writeDirectory(Out o, String uri) {
        o.pair("directory", uri);
        long m = library.modified(uri);
        if (m > 0) {
            o.pair("Last-Modified", time(m));
        }
    }

    private void listAll(Out o, String dir, boolean info) {
        for (String d : library.subdirectories(dir)) {
            writeDirectory(o, d);
            listAll(o, d, info);
        }
        for (MusicLibrary.Song s : library.songsIn(dir)) {
            if (info) {
                writeSong(o, s);
            } else {
                o.pair("file", s.file);
            }
        }
        for (String p : library.playlistFiles(dir)) {
            o.pair("playlist", p);
        }
    }

    // ================================================================ filters

    private static final class Filter {
        final String type;
        final String value;

        Filter(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private static final class Query {
        final List<Filter> filters = new ArrayList<>();
        int[] window;
        String sort;
    }

    private static Query query(List<String> a, int from, String cmd) throws Ack {
        Query q = new Query();
        int i = from;
        while (i < a.size()) {
            String t = a.get(i);
            if (t.startsWith("(")) {
                throw new Ack(ACK_ARG, "filter expressions are not supported");
            }
            if (i + 1 >= a.size()) {
                throw new Ack(ACK_ARG, "wrong number of arguments for \"" + cmd + "\"");
            }
            String v = a.get(i + 1);
            if (t.equals("window")) {
                q.window = range(v, Integer.MAX_VALUE);
            } else if (t.equals("sort")) {
                q.sort = v;
            } else {
                String lt = t.toLowerCase(Locale.ROOT);
                String type;
                if (lt.equals("any") || lt.equals("file") || lt.equals("base") || lt.equals("modified-since")) {
                    type = lt;
                } else {
                    type = MusicLibrary.canonicalTag(t);
                    if (type == null) {
                        throw new Ack(ACK_ARG, "Unknown filter type: " + t);
                    }
                }
                q.filters.add(new Filter(type, v));
            }
            i += 2;
        }
        return q;
    }

    private static boolean matchValue(String have, String want, boolean exact) {
        if (have == null) {
            return false;
        }
        if (exact) {
            return have.equals(want);
        }
        return have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
    }

    private static boolean matches(MusicLibrary.Song s, List<Filter> filters, boolean exact) {
        for (Filter f : filters) {
            boolean ok = false;
            switch (f.type) {
                case "file":
                    ok = matchValue(s.file, f.value, exact);
                    break;
                case "base": {
                    String b = MusicLibrary.normalize(f.value);
                    ok = b.isEmpty() || s.file.startsWith(b + "/");
                    break;
                }
                case "modified-since": {
                    long since;
                    try {
                        since = Long.parseLong(f.value) * 1000L;
                    } catch (NumberFormatException e) {
                        since = Instant.parse(f.value).toEpochMilli();
                    }
                    ok = s.lastModified >= since;
                    break;
                }
                case "any":
                    ok = matchValue(s.file, f.value, exact);
                    for (List<String> vs : s.tags.values()) {
                        for (String v : vs) {
                            ok |= matchValue(v, f.value, exact);
                        }
                    }
                    break;
                default: {
                    List<String> vs = s.tags.get(f.type);
                    if (vs == null || vs.isEmpty()) {
                        ok = exact && f.value.isEmpty();
                    } else {
                        for (String v : vs) {
                            ok |= matchValue(v, f.value, exact);
                        }
                    }
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private List<MusicLibrary.Song> select(Collection<MusicLibrary.Song> from, Query q, boolean exact) {
        List<MusicLibrary.Song> out = new ArrayList<>();
        for (MusicLibrary.Song s : from) {
            if (matches(s, q.filters, exact)) {
                out.add(s);
            }
        }
        if (q.sort != null) {
            final String tag = MusicLibrary.canonicalTag(q.sort.startsWith("-") ? q.sort.substring(1) : q.sort);
            Comparator<MusicLibrary.Song> c = Comparator.comparing(
                    s -> String.valueOf("file".equals(tag) ? s.file : s.first(tag)));
            out.sort(q.sort.startsWith("-") ? c.reversed() : c);
        }
        if (q.window != null) {
            int a = Math.min(q.window[0], out.size());
            int b = Math.min(q.window[1], out.size());
            out = new ArrayList<>(out.subList(a, b));
        }
        return out;
    }

    /** A library song, a stream URL (kept as given) or null. */
    private MusicLibrary.Song songFor(String uri) {
        if (uri.contains("://")) {
            return new MusicLibrary.Song(uri);
        }
        return library.song(uri);
    }

    private List<String> playlistUris(String name) throws Ack {
        List<String> stored = player.storedPlaylists.get(name);
        if (stored != null) {
            return new ArrayList<>(stored);
        }
        if (library.isPlaylistFile(name)) {
            try {
                return library.readPlaylistFile(name);
            } catch (IOException e) {
                throw new Ack(ACK_NO_EXIST, "No such playlist");
            }
        }
        throw new Ack(ACK_NO_EXIST, "No such playlist");
    }

    private List<String> stored(String name) throws Ack {
        List<String> l = player.storedPlaylists.get(name);
        if (l == null) {
            throw new Ack(ACK_NO_EXIST, "No such playlist");
        }
        return l;
    }

    private void storedChanged(String name) {
        player.storedModified.put(name, System.currentTimeMillis());
        device.fireMpd("stored_playlist");
    }

    // ================================================================ commands

    /** Runs one command (not idle/noidle/close), appending its reply lines (without OK) to out. */
    void exec(String cmd, List<String> a, Out out) throws Ack {
        synchronized (player) {
            try {
                execLocked(cmd, a, out);
            } catch (RuntimeException e) {
                throw new Ack(ACK_ARG, "bad argument: " + e.getMessage());
            }
        }
    }

    private void execLocked(String cmd, List<String> a, Out out) throws Ack {
        Player p = player;
        List<Player.Entry> q = p.queue;
        switch (cmd) {
            // ---- status
            case "ping":
            case "password":
            case "clearerror":
                return;
            case "status": {
                argc(a, 0, 0, cmd);
                out.pair("volume", p.volume);
                out.pair("repeat", p.repeat ? 1 : 0);
                out.pair("random", p.random ? 1 : 0);
                out.pair("single", p.single ? 1 : 0);
                out.pair("consume", p.consume ? 1 : 0);
                out.pair("playlist", p.playlistVersion);
                out.pair("playlistlength", q.size());
                out.pair("mixrampdb", "0.000000");
                out.pair("state", p.state);
                if (p.current != null) {
                    out.pair("song", q.indexOf(p.current));
                    out.pair("songid", p.current.id);
                }
                if (p.current != null && !"stop".equals(p.state)) {
                    long e = p.elapsedMs();
                    long d = p.current.song.durationMs;
                    out.pair("time", (e / 1000) + ":" + Math.round(d / 1000.0));
                    out.pair("elapsed", secs3(e));
                    out.pair("bitrate", p.current.song.bitrate);
                    out.pair("duration", secs3(d));
                    out.pair("audio", p.current.song.sampleRate + ":16:" + p.current.song.channels);
                }
                if (p.current != null) {
                    Player.Entry n = p.nextEntry(true);
                    if (n != null) {
                        out.pair("nextsong", q.indexOf(n));
                        out.pair("nextsongid", n.id);
                    }
                }
                if (p.crossfade > 0) {
                    out.pair("xfade", p.crossfade);
                }
                out.pair("playmode", p.playmode());
                synchronized (device) {
                    out.pair("mute", device.mute ? 1 : 0);
                    out.pair("eq", device.eqEnabled() ? 1 : 0);
                    out.pair("regulate", device.volumeRegulate);
                }
                if (p.updatingJob > 0) {
                    out.pair("updating_db", p.updatingJob);
                }
                return;
            }
            case "currentsong":
                argc(a, 0, 0, cmd);
                if (p.current != null) {
                    writeEntry(out, p.current, q.indexOf(p.current));
                }
                return;
            case "stats": {
                argc(a, 0, 0, cmd);
                Set<String> artists = new TreeSet<>();
                Set<String> albums = new TreeSet<>();
                long total = 0;
                int songs = 0;
                for (MusicLibrary.Song s : library.allSongs()) {
                    songs++;
                    total += s.durationMs;
                    if (s.tags.containsKey("Artist")) {
                        artists.addAll(s.tags.get("Artist"));
                    }
                    if (s.tags.containsKey("Album")) {
                        albums.addAll(s.tags.get("Album"));
                    }
                }
                out.pair("artists", artists.size());
                out.pair("albums", albums.size());
                out.pair("songs", songs);
                out.pair("uptime", p.uptimeSeconds());
                out.pair("db_playtime", total / 1000);
                out.pair("db_update", library.dbUpdate());
                out.pair("playtime", p.playTimeSeconds());
                return;
            }
            case "outputs":
                out.pair("outputid", 0);
                out.pair("outputname", "device");
                out.pair("plugin", "alsa");
                out.pair("outputenabled", 1);
                return;
            case "enableoutput":
            case "disableoutput":
            case "toggleoutput":
                argc(a, 1, 1, cmd);
                if (toInt(a.get(0)) != 0) {
                    throw new Ack(ACK_NO_EXIST, "No such audio output");
                }
                return;
            case "tagtypes":
                for (String t : MusicLibrary.TAGS) {
                    out.pair("tagtype", t);
                }
                return;
            case "urlhandlers":
                out.pair("handler", "http://");
                out.pair("handler", "https://");
                return;

            // ---- playback
            case "play":
                argc(a, 0, 1, cmd);
                if (a.isEmpty() || toInt(a.get(0)) < 0) {
                    p.resumeOrStart();
                } else {
                    int pos = toInt(a.get(0));
                    if (pos >= q.size()) {
                        throw new Ack(ACK_ARG, "Bad song index");
                    }
                    p.play(q.get(pos), 0);
                }
                return;
            case "playid": {
                argc(a, 0, 1, cmd);
                if (a.isEmpty() || toInt(a.get(0)) < 0) {
                    p.resumeOrStart();
                    return;
                }
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                p.play(e, 0);
                return;
            }
            case "pause":
                argc(a, 0, 1, cmd);
                if (a.isEmpty()) {
                    p.pause("play".equals(p.state));
                } else {
                    p.pause(toBool(a.get(0)));
                }
                return;
            case "stop":
                argc(a, 0, 0, cmd);
                p.stop();
                return;
            case "next":
                argc(a, 0, 0, cmd);
                p.next();
                return;
            case "previous":
                argc(a, 0, 0, cmd);
                p.previous();
                return;
            case "seek": {
                argc(a, 2, 2, cmd);
                int pos = toInt(a.get(0));
                if (pos < 0 || pos >= q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                p.seek(q.get(pos), Math.round(toFloat(a.get(1)) * 1000));
                return;
            }
            case "seekid": {
                argc(a, 2, 2, cmd);
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                p.seek(e, Math.round(toFloat(a.get(1)) * 1000));
                return;
            }
            case "seekcur": {
                argc(a, 1, 1, cmd);
                if (p.current == null || "stop".equals(p.state)) {
                    throw new Ack(ACK_PLAYER_SYNC, "Not playing");
                }
                String t = a.get(0);
                long ms = Math.round(toFloat(t) * 1000);
                if (t.startsWith("+") || t.startsWith("-")) {
                    ms += p.elapsedMs();
                }
                p.seek(p.current, ms);
                return;
            }
            case "setvol": {
                argc(a, 1, 1, cmd);
                int v = toInt(a.get(0));
                if (v < 0 || v > 100) {
                    throw new Ack(ACK_ARG, "Invalid volume value");
                }
                p.volume = v;
                device.fireMpd("mixer");
                return;
            }
            case "volume": {
                argc(a, 1, 1, cmd);
                p.volume = Math.max(0, Math.min(100, p.volume + toInt(a.get(0))));
                device.fireMpd("mixer");
                return;
            }
            case "amsmute":
                argc(a, 1, 1, cmd);
                synchronized (device) {
                    device.mute = toBool(a.get(0));
                }
                device.fireMpd("mixer");
                return;
            case "repeat":
                argc(a, 1, 1, cmd);
                p.repeat = toBool(a.get(0));
                device.fireMpd("options");
                return;
            case "random":
                argc(a, 1, 1, cmd);
                p.random = toBool(a.get(0));
                device.fireMpd("options");
                return;
            case "single":
                argc(a, 1, 1, cmd);
                p.single = toBool(a.get(0));
                device.fireMpd("options");
                return;
            case "consume":
                argc(a, 1, 1, cmd);
                p.consume = toBool(a.get(0));
                device.fireMpd("options");
                return;
            case "crossfade":
                argc(a, 1, 1, cmd);
                p.crossfade = Math.max(0, toInt(a.get(0)));
                device.fireMpd("options");
                return;
            case "playmode":
                argc(a, 1, 1, cmd);
                if (!p.setPlaymode(a.get(0))) {
                    throw new Ack(ACK_ARG, "Unknown play mode: " + a.get(0));
                }
                return;

            // ---- queue
            case "add": {
                argc(a, 1, 2, cmd);
                String uri = MusicLibrary.normalize(a.get(0));
                int pos = a.size() > 1 ? toInt(a.get(1)) : -1;
                MusicLibrary.Song s = songFor(a.get(0).trim());
                if (s != null) {
                    p.add(s, pos);
                } else if (library.isDirectory(uri)) {
                    for (MusicLibrary.Song x : library.songsUnder(uri)) {
                        p.add(x, pos < 0 ? -1 : pos++);
                    }
                } else {
                    throw new Ack(ACK_NO_EXIST, "No such directory");
                }
                return;
            }
            case "addid": {
                argc(a, 1, 2, cmd);
                MusicLibrary.Song s = songFor(a.get(0).trim());
                if (s == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                int pos = a.size() > 1 ? toInt(a.get(1)) : -1;
                if (pos > q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                out.pair("Id", p.add(s, pos).id);
                return;
            }
            case "addonce": {
                argc(a, 1, 2, cmd);
                MusicLibrary.Song s = songFor(a.get(0).trim());
                if (s == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                Player.Entry e = p.findByFile(s.file);
                if (e == null) {
                    int pos = a.size() > 1 ? toInt(a.get(1)) : -1;
                    if (pos > q.size()) {
                        throw new Ack(ACK_ARG, "Bad song index");
                    }
                    e = p.add(s, pos);
                }
                out.pair("Pos", q.indexOf(e));
                out.pair("Id", e.id);
                return;
            }
            case "delete": {
                argc(a, 1, 1, cmd);
                int[] r = range(a.get(0), q.size());
                if (r[1] > q.size() || r[0] >= q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                p.remove(new ArrayList<>(q.subList(r[0], r[1])));
                return;
            }
            case "deleteid": {
                argc(a, 1, 1, cmd);
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                p.remove(Arrays.asList(e));
                return;
            }
            case "clear":
                argc(a, 0, 0, cmd);
                p.clear();
                return;
            case "move": {
                argc(a, 2, 2, cmd);
                int[] r = range(a.get(0), q.size());
                int to = toInt(a.get(1));
                if (r[1] > q.size() || r[0] >= q.size() || to < 0 || to + (r[1] - r[0]) > q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                p.move(r[0], r[1], to);
                return;
            }
            case "moveid": {
                argc(a, 2, 2, cmd);
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                int to = toInt(a.get(1));
                if (to < 0 || to >= q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                int from = q.indexOf(e);
                p.move(from, from + 1, to);
                return;
            }
            case "swap": {
                argc(a, 2, 2, cmd);
                int x = toInt(a.get(0));
                int y = toInt(a.get(1));
                if (x < 0 || y < 0 || x >= q.size() || y >= q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                p.swap(x, y);
                return;
            }
            case "swapid": {
                argc(a, 2, 2, cmd);
                Player.Entry x = p.byId(toInt(a.get(0)));
                Player.Entry y = p.byId(toInt(a.get(1)));
                if (x == null || y == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                p.swap(q.indexOf(x), q.indexOf(y));
                return;
            }
            case "shuffle": {
                argc(a, 0, 1, cmd);
                int[] r = a.isEmpty() ? new int[] {0, q.size()} : range(a.get(0), q.size());
                if (r[1] > q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                p.shuffle(r[0], r[1]);
                return;
            }
            case "prio":
            case "prioid": {
                if (a.size() < 2) {
                    throw new Ack(ACK_ARG, "wrong number of arguments for \"" + cmd + "\"");
                }
                int prio = toInt(a.get(0));
                if (prio < 0 || prio > 255) {
                    throw new Ack(ACK_ARG, "Priority out of range: " + a.get(0));
                }
                List<Player.Entry> targets = new ArrayList<>();
                for (String s : a.subList(1, a.size())) {
                    if (cmd.equals("prioid")) {
                        Player.Entry e = p.byId(toInt(s));
                        if (e == null) {
                            throw new Ack(ACK_NO_EXIST, "No such song");
                        }
                        targets.add(e);
                    } else {
                        int[] r = range(s, q.size());
                        if (r[1] > q.size()) {
                            throw new Ack(ACK_ARG, "Bad song index");
                        }
                        targets.addAll(q.subList(r[0], r[1]));
                    }
                }
                for (Player.Entry e : targets) {
                    e.prio = prio;
                    p.entryChanged(e);
                }
                return;
            }
            case "playlistinfo": {
                argc(a, 0, 1, cmd);
                int[] r = a.isEmpty() ? new int[] {0, q.size()} : range(a.get(0), q.size());
                if (!a.isEmpty() && !a.get(0).contains(":") && r[0] >= q.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                for (int i = r[0]; i < Math.min(r[1], q.size()); i++) {
                    writeEntry(out, q.get(i), i);
                }
                return;
            }
            case "playlistid": {
                argc(a, 0, 1, cmd);
                if (a.isEmpty()) {
                    for (int i = 0; i < q.size(); i++) {
                        writeEntry(out, q.get(i), i);
                    }
                    return;
                }
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                writeEntry(out, e, q.indexOf(e));
                return;
            }
            case "plchanges":
            case "plchangesposid": {
                argc(a, 1, 2, cmd);
                long v = toInt(a.get(0));
                int[] r = a.size() > 1 ? range(a.get(1), q.size()) : new int[] {0, q.size()};
                for (int i = r[0]; i < Math.min(r[1], q.size()); i++) {
                    Player.Entry e = q.get(i);
                    if (e.version > v) {
                        if (cmd.equals("plchanges")) {
                            writeEntry(out, e, i);
                        } else {
                            out.pair("cpos", i);
                            out.pair("Id", e.id);
                        }
                    }
                }
                return;
            }
            case "playlistfind":
            case "playlistsearch": {
                Query qu = query(a, 0, cmd);
                boolean exact = cmd.equals("playlistfind");
                for (int i = 0; i < q.size(); i++) {
                    if (matches(q.get(i).song, qu.filters, exact)) {
                        writeEntry(out, q.get(i), i);
                    }
                }
                return;
            }
            case "addtagid":
            case "addtagidonce": {
                argc(a, 3, 3, cmd);
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                String tag = MusicLibrary.canonicalTag(a.get(1));
                if (tag == null || tag.equals("file")) {
                    tag = a.get(1);
                }
                if (cmd.equals("addtagidonce")) {
                    e.song.tags.remove(tag);
                }
                e.song.tags.computeIfAbsent(tag, k -> new ArrayList<>()).add(a.get(2));
                p.entryChanged(e);
                return;
            }
            case "cleartagid": {
                argc(a, 1, 2, cmd);
                Player.Entry e = p.byId(toInt(a.get(0)));
                if (e == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                if (a.size() > 1) {
                    String tag = MusicLibrary.canonicalTag(a.get(1));
                    e.song.tags.remove(tag == null ? a.get(1) : tag);
                } else {
                    e.song.tags.clear();
                }
                p.entryChanged(e);
                return;
            }
            case "find1stSongID": {
                argc(a, 1, 1, cmd);
                String uri = MusicLibrary.normalize(a.get(0));
                for (int i = 0; i < q.size(); i++) {
                    String f = q.get(i).song.file;
                    if (f.equals(uri) || uri.isEmpty() || f.startsWith(uri + "/")) {
                        out.pair("Pos", i);
                        out.pair("Id", q.get(i).id);
                        return;
                    }
                }
                throw new Ack(ACK_NO_EXIST, "No such song");
            }

            // ---- database
            case "find":
            case "search": {
                Query qu = query(a, 0, cmd);
                if (qu.filters.isEmpty()) {
                    throw new Ack(ACK_ARG, "too few arguments for \"" + cmd + "\"");
                }
                for (MusicLibrary.Song s : select(library.allSongs(), qu, cmd.equals("find"))) {
                    writeSong(out, s);
                }
                return;
            }
            case "findadd":
            case "searchadd": {
                Query qu = query(a, 0, cmd);
                if (qu.filters.isEmpty()) {
                    throw new Ack(ACK_ARG, "too few arguments for \"" + cmd + "\"");
                }
                for (MusicLibrary.Song s : select(library.allSongs(), qu, cmd.equals("findadd"))) {
                    p.add(s, -1);
                }
                return;
            }
            case "list": {
                if (a.isEmpty()) {
                    throw new Ack(ACK_ARG, "too few arguments for \"list\"");
                }
                String tag = MusicLibrary.canonicalTag(a.get(0));
                if (tag == null) {
                    throw new Ack(ACK_ARG, "Unknown tag type: " + a.get(0));
                }
                Query qu;
                if (a.size() == 2 && tag.equals("Album")) {
                    qu = new Query(); // "list album ARTIST" (old form)
                    qu.filters.add(new Filter("Artist", a.get(1)));
                } else {
                    qu = query(a, 1, cmd);
                }
                Set<String> values = new TreeSet<>();
                for (MusicLibrary.Song s : select(library.allSongs(), qu, true)) {
                    if (tag.equals("file")) {
                        values.add(s.file);
                    } else if (s.tags.containsKey(tag)) {
                        values.addAll(s.tags.get(tag));
                    }
                }
                for (String v : values) {
                    out.pair(tag, v);
                }
                return;
            }
            case "count": {
                Query qu = query(a, 0, cmd);
                long total = 0;
                int n = 0;
                for (MusicLibrary.Song s : select(library.allSongs(), qu, true)) {
                    n++;
                    total += s.durationMs;
                }
                out.pair("songs", n);
                out.pair("playtime", total / 1000);
                return;
            }
            case "lsinfo": {
                argc(a, 0, 1, cmd);
                String uri = a.isEmpty() ? "" : MusicLibrary.normalize(a.get(0));
                MusicLibrary.Song s = library.song(uri);
                if (s != null) {
                    writeSong(out, s);
                    return;
                }
                if (!library.isDirectory(uri)) {
                    throw new Ack(ACK_NO_EXIST, "No such directory");
                }
                for (String d : library.subdirectories(uri)) {
                    writeDirectory(out, d);
                }
                for (MusicLibrary.Song x : library.songsIn(uri)) {
                    writeSong(out, x);
                }
                for (String pl : library.playlistFiles(uri)) {
                    out.pair("playlist", pl);
                    out.pair("Last-Modified", time(library.modified(pl)));
                }
                return;
            }
            case "listall":
            case "listallinfo": {
                argc(a, 0, 1, cmd);
                String uri = a.isEmpty() ? "" : MusicLibrary.normalize(a.get(0));
                MusicLibrary.Song s = library.song(uri);
                boolean info = cmd.equals("listallinfo");
                if (s != null) {
                    if (info) {
                        writeSong(out, s);
                    } else {
                        out.pair("file", s.file);
                    }
                    return;
                }
                if (!library.isDirectory(uri)) {
                    throw new Ack(ACK_NO_EXIST, "No such directory");
                }
                listAll(out, uri, info);
                return;
            }
            case "update":
            case "rescan": {
                argc(a, 0, 1, cmd);
                out.pair("updating_db", p.update());
                return;
            }
            case "readcovers": {
                argc(a, 1, 1, cmd);
                String uri = MusicLibrary.normalize(a.get(0));
                if (library.song(uri) == null) {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                MusicLibrary.Picture pic = library.picture(uri);
                if (pic != null) {
                    out.pair("Type", 3);
                    out.pair("MIME", pic.mime);
                    out.pair("Description", "");
                    out.pair("Width", pic.width);
                    out.pair("Height", pic.height);
                    out.pair("Depth", pic.depth);
                    out.pair("Colors", 0);
                    out.pair("Length", pic.data.length);
                    out.line("Data: ");
                    out.raw(pic.data);
                    out.line("");
                }
                return;
            }

            // ---- stored playlists
            case "listplaylists":
                argc(a, 0, 0, cmd);
                for (String name : p.storedPlaylists.keySet()) {
                    out.pair("playlist", name);
                    out.pair("Last-Modified", time(p.storedModified.getOrDefault(name, 0L)));
                }
                return;
            case "listplaylist":
                argc(a, 1, 1, cmd);
                for (String u : playlistUris(a.get(0))) {
                    out.pair("file", u);
                }
                return;
            case "listplaylistinfo":
                argc(a, 1, 1, cmd);
                for (String u : playlistUris(a.get(0))) {
                    MusicLibrary.Song s = songFor(u);
                    if (s != null) {
                        writeSong(out, s);
                    } else {
                        out.pair("file", u);
                    }
                }
                return;
            case "load":
            case "load2": {
                argc(a, 1, 2, cmd);
                List<String> uris = playlistUris(a.get(0).trim());
                int[] r = a.size() > 1 ? range(a.get(1), uris.size()) : new int[] {0, uris.size()};
                for (int i = r[0]; i < Math.min(r[1], uris.size()); i++) {
                    MusicLibrary.Song s = songFor(uris.get(i));
                    if (s == null) {
                        continue;
                    }
                    Player.Entry e = p.add(s, -1);
                    if (cmd.equals("load2")) {
                        out.pair("Id", e.id);
                    }
                }
                return;
            }
            case "save": {
                argc(a, 1, 1, cmd);
                if (p.storedPlaylists.containsKey(a.get(0))) {
                    throw new Ack(ACK_EXIST, "Playlist already exists");
                }
                List<String> uris = new ArrayList<>();
                for (Player.Entry e : q) {
                    uris.add(e.song.file);
                }
                p.storedPlaylists.put(a.get(0), uris);
                storedChanged(a.get(0));
                return;
            }
            case "rm":
                argc(a, 1, 1, cmd);
                stored(a.get(0));
                p.storedPlaylists.remove(a.get(0));
                p.storedModified.remove(a.get(0));
                device.fireMpd("stored_playlist");
                return;
            case "rename": {
                argc(a, 2, 2, cmd);
                List<String> l = stored(a.get(0));
                if (p.storedPlaylists.containsKey(a.get(1))) {
                    throw new Ack(ACK_EXIST, "Playlist already exists");
                }
                p.storedPlaylists.remove(a.get(0));
                p.storedModified.remove(a.get(0));
                p.storedPlaylists.put(a.get(1), l);
                storedChanged(a.get(1));
                return;
            }
            case "playlistadd": {
                argc(a, 2, 2, cmd);
                String uri = a.get(1).trim();
                List<String> add = new ArrayList<>();
                MusicLibrary.Song s = songFor(uri);
                if (s != null) {
                    add.add(s.file);
                } else if (library.isDirectory(uri)) {
                    for (MusicLibrary.Song x : library.songsUnder(uri)) {
                        add.add(x.file);
                    }
                } else {
                    throw new Ack(ACK_NO_EXIST, "No such song");
                }
                p.storedPlaylists.computeIfAbsent(a.get(0), k -> new ArrayList<>()).addAll(add);
                storedChanged(a.get(0));
                return;
            }
            case "playlistclear":
                argc(a, 1, 1, cmd);
                p.storedPlaylists.computeIfAbsent(a.get(0), k -> new ArrayList<>()).clear();
                storedChanged(a.get(0));
                return;
            case "playlistdelete": {
                argc(a, 2, 2, cmd);
                List<String> l = stored(a.get(0));
                int pos = toInt(a.get(1));
                if (pos < 0 || pos >= l.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                l.remove(pos);
                storedChanged(a.get(0));
                return;
            }
            case "playlistmove": {
                argc(a, 3, 3, cmd);
                List<String> l = stored(a.get(0));
                int from = toInt(a.get(1));
                int to = toInt(a.get(2));
                if (from < 0 || from >= l.size() || to < 0 || to >= l.size()) {
                    throw new Ack(ACK_ARG, "Bad song index");
                }
                l.add(to, l.remove(from));
                storedChanged(a.get(0));
                return;
            }

            // ---- stickers
            case "sticker": {
                if (a.size() < 3) {
                    throw new Ack(ACK_ARG, "wrong number of arguments for \"sticker\"");
                }
                String op = a.get(0);
                String key = a.get(1) + "\u0000" + a.get(2) + "\u0000";
                switch (op) {
                    case "get": {
                        argc(a, 4, 4, cmd);
                        String v = p.stickers.get(key + a.get(3));
                        if (v == null) {
                            throw new Ack(ACK_NO_EXIST, "no such sticker");
                        }
                        out.pair("sticker", a.get(3) + "=" + v);
                        return;
                    }
                    case "set":
                        argc(a, 5, 5, cmd);
                        p.stickers.put(key + a.get(3), a.get(4));
                        device.fireMpd("sticker");
                        return;
                    case "delete": {
                        argc(a, 3, 4, cmd);
                        boolean any = p.stickers.keySet().removeIf(
                                k -> a.size() == 4 ? k.equals(key + a.get(3)) : k.startsWith(key));
                        if (!any) {
                            throw new Ack(ACK_NO_EXIST, "no such sticker");
                        }
                        device.fireMpd("sticker");
                        return;
                    }
                    case "list":
                        argc(a, 3, 3, cmd);
                        for (Map.Entry<String, String> e : p.stickers.entrySet()) {
                            if (e.getKey().startsWith(key)) {
                                out.pair("sticker", e.getKey().substring(key.length()) + "=" + e.getValue());
                            }
                        }
                        return;
                    default:
                        throw new Ack(ACK_ARG, "bad request");
                }
            }

            // ---- the device's own commands
            default:
                deviceCommand(cmd, a, out);
        }
    }

    private void deviceCommand(String cmd, List<String> a, Out out) throws Ack {
        DeviceState d = device;
        boolean pushLinein = false;
        synchronized (d) {
            switch (cmd) {
                case "amsgeteqstatus":
                    out.pair("eq", d.eqEnabled() ? 1 : 0);
                    return;
                case "amsseteqstatus":
                    argc(a, 1, 1, cmd);
                    d.setEqEnabled(toBool(a.get(0)));
                    return;
                case "amsgeteqvalue": {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < d.eqBands.length; i++) {
                        sb.append(i == 0 ? "" : ",").append(d.eqBands[i]);
                    }
                    out.pair("eq_value", sb);
                    return;
                }
                case "amsseteqvalue": {
                    if (a.isEmpty() || a.size() % 2 != 0) {
                        throw new Ack(ACK_ARG, "wrong number of arguments for \"" + cmd + "\"");
                    }
                    int[] bands = d.eqBands.clone();
                    for (int i = 0; i < a.size(); i += 2) {
                        int band = toInt(a.get(i));
                        if (band < 0 || band >= bands.length) {
                            throw new Ack(ACK_ARG, "Bad band index: " + a.get(i));
                        }
                        bands[band] = toInt(a.get(i + 1));
                    }
                    System.arraycopy(bands, 0, d.eqBands, 0, bands.length);
                    return;
                }
                case "amsgetbalancevalue":
                    out.pair("balancex", d.balanceX);
                    out.pair("balancey", d.balanceY);
                    return;
                case "amssetbalancevalue":
                    argc(a, 2, 2, cmd);
                    d.balanceX = toInt(a.get(0));
                    d.balanceY = toInt(a.get(1));
                    return;
                case "amsgetdelayvalue":
                    out.pair("delayfl", d.delays[0]);
                    out.pair("delayfr", d.delays[1]);
                    out.pair("delayrl", d.delays[2]);
                    out.pair("delayrr", d.delays[3]);
                    return;
                case "amssetdelayvalue":
                    argc(a, 4, 4, cmd);
                    for (int i = 0; i < 4; i++) {
                        d.delays[i] = toInt(a.get(i));
                    }
                    return;
                case "amsgetforcedfrequency":
                    out.pair("forced_frequency", d.forcedFrequency);
                    return;
                case "amssetforcedfrequency":
                    argc(a, 1, 1, cmd);
                    d.forcedFrequency = toInt(a.get(0));
                    return;
                case "amsgetpoweramplifier":
                    out.pair("power_amplifier_switch", d.powerAmplifier ? 1 : 0);
                    return;
                case "amssetpoweramplifier":
                    argc(a, 1, 1, cmd);
                    d.powerAmplifier = toBool(a.get(0));
                    return;
                case "amsgetvolumeregulateenable":
                    out.pair("volume_regulate_enable", d.volumeRegulate);
                    return;
                case "amssetvolumeregulateenable":
                    argc(a, 1, 1, cmd);
                    d.volumeRegulate = toInt(a.get(0));
                    return;
                case "amsgetselfmode": {
                    argc(a, 1, 1, cmd);
                    int[] m = d.selfModes.getOrDefault(a.get(0), new int[21]);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 15; i++) {
                        sb.append(i == 0 ? "" : ",").append(m[i]);
                    }
                    out.pair("eq_value", sb);
                    out.pair("balancex", m[15]);
                    out.pair("balancey", m[16]);
                    out.pair("delayfl", m[17]);
                    out.pair("delayfr", m[18]);
                    out.pair("delayrl", m[19]);
                    out.pair("delayrr", m[20]);
                    return;
                }
                case "amssetselfmode":
                    argc(a, 1, 1, cmd);
                    d.selfModes.put(a.get(0), d.currentMode());
                    return;
                case "amssetproxy":
                    argc(a, 0, 2, cmd);
                    d.proxy = a.isEmpty() ? null : String.join(" ", a);
                    return;
                case "amsgetlinein":
                    out.pair("linein", d.lineinPlay ? 1 : 0);
                    return;
                case "amssetlinein":
                    argc(a, 1, 1, cmd);
                    d.lineinPlay = toBool(a.get(0));
                    pushLinein = true;
                    break;
                default:
                    throw new Ack(ACK_UNKNOWN, "unknown command \"" + cmd + "\"");
            }
        }
        if (pushLinein) {
            device.pushQuery("lineinplay", device.lineinPlay ? "1" : "0");
        }
    }
}
