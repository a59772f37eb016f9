/*
 * Stand-in for the car audio device's player (the MPD server on the device, not rebuilt here):
 * the play queue with song ids, versions and priorities, the play state with a clock that moves
 * the elapsed time on and goes to the next song when one ends (repeat, random, single, consume),
 * the volume, the stored playlists, the stickers and the database update jobs. In memory; it
 * marks the MPD subsystems it changes so that waiting "idle" commands return.
 */
package stubs.device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the queue, clock and stored data only in memory and decodes or outputs no audio, unlike
 * MPD; a finished song gives way to the next only on the following 100 ms tick, so the switch can
 * come up to about that much late.
 */
final class Player {

    /** One queue entry: a copy of the song (addtagid changes only the copy), its id and priority. */
    static final class Entry {
        final int id;
        final MusicLibrary.Song song;
        int prio;
        long version;
        int lastPos = -1;

        Entry(int id, MusicLibrary.Song song) {
            this.id = id;
            this.song = song;
        }
    }

    final DeviceState device;
    final MusicLibrary library;
    final List<Entry> queue = new ArrayList<>();
    private int nextId = 1;
    long playlistVersion = 1;

    int volume;
    boolean repeat;
    boolean random;
    boolean single;
    boolean consume;
    /**
     * Only stored: the clock here switches from one song to the next with no overlap, unlike MPD,
     * which fades the next song in over this many seconds.
     */
    int crossfade;
    String state = "stop";
    Entry current;
    private long elapsedBaseMs;
    private long playStartNanos;
    private Entry randomNext;
    private final Random rnd = new Random();
    private long playTimeMs;
    private final long startMillis = System.currentTimeMillis();

    final Map<String, List<String>> storedPlaylists = new TreeMap<>();
    final Map<String, Long> storedModified = new TreeMap<>();
    final Map<String, String> stickers = new LinkedHashMap<>();

    int updatingJob;
    private int lastJob;

    Player(DeviceState device, MusicLibrary library) {
        this.device = device;
        this.library = library;
        this.volume = Integer.parseInt(device.setting("device.volume", "50"));
        device.timer.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- clock

    synchronized long elapsedMs() {
        long e = elapsedBaseMs;
        if ("play".equals(state)) {
            e += (System.nanoTime() - playStartNanos) / 1_000_000L;
        }
        if (current != null && current.song.durationMs > 0 && e > current.song.durationMs) {
            e = current.song.durationMs;
        }
        return e;
    }

    long uptimeSeconds() {
        return (System.currentTimeMillis() - startMillis) / 1000L;
    }

    synchronized long playTimeSeconds() {
        long t = playTimeMs;
        if ("play".equals(state)) {
            t += (System.nanoTime() - playStartNanos) / 1_000_000L;
        }
        return t / 1000L;
    }

    private void tick() {
        boolean changed = false;
        boolean queueChanged = false;
        synchronized (this) {
            if (!"play".equals(state) || current == null || current.song.durationMs <= 0) {
                return;
            }
            if (elapsedMs() < current.song.durationMs) {
                return;
            }
            Entry finished = current;
            Entry next = nextEntry(true);
            if (consume) {
                if (next == finished) {
                    next = null;
                }
                queue.remove(finished);
                queueChanged = true;
            }
            if (next == null) {
                stopClock();
                current = null;
            } else {
                startClock(next, 0);
            }
            changed = true;
        }
        if (queueChanged) {
            queueChanged();
        }
        if (changed) {
            device.fireMpd("player");
        }
    }

    private void startClock(Entry e, long posMs) {
        if ("play".equals(state)) {
            playTimeMs += (System.nanoTime() - playStartNanos) / 1_000_000L;
        }
        current = e;
        randomNext = null;
        elapsedBaseMs = posMs;
        playStartNanos = System.nanoTime();
        state = "play";
    }

    private void stopClock() {
        if ("play".equals(state)) {
            playTimeMs += (System.nanoTime() - playStartNanos) / 1_000_000L;
        }
        state = "stop";
        elapsedBaseMs = 0;
    }

    /** The entry that plays after the current one; auto means "when the current one ends". */
    synchronized Entry nextEntry(boolean auto) {
        if (queue.isEmpty()) {
            return null;
        }
        if (current == null) {
            return queue.get(0);
        }
        if (auto && single) {
            return repeat ? current : null;
        }
        if (random) {
            if (queue.size() == 1) {
                return repeat ? current : null;
            }
            // Each pick draws afresh among the highest-priority entries other than the current
            // one, so a song can come round again and playback does not end with repeat off; MPD
            // instead walks one shuffled order of the queue and stops at its end unless repeat is
            // on.
            if (randomNext == null || !queue.contains(randomNext) || randomNext == current) {
                int top = Integer.MIN_VALUE;
                for (Entry e : queue) {
                    if (e != current) {
                        top = Math.max(top, e.prio);
                    }
                }
                List<Entry> pick = new ArrayList<>();
                for (Entry e : queue) {
                    if (e != current && e.prio == top) {
                        pick.add(e);
                    }
                }
                randomNext = pick.get(rnd.nextInt(pick.size()));
            }
            return randomNext;
        }
        int i = queue.indexOf(current);
        if (i + 1 < queue.size()) {
            return queue.get(i + 1);
        }
        return repeat ? queue.get(0) : null;
    }

    // ---------------------------------------------------------------- play control

    void play(Entry e, long posMs) {
        synchronized (this) {
            startClock(e, posMs);
        }
        device.fireMpd("player");
    }

    void resumeOrStart() {
        synchronized (this) {
            if ("pause".equals(state) && current != null) {
                playStartNanos = System.nanoTime();
                state = "play";
            } else if ("stop".equals(state)) {
                Entry e = current != null ? current : (queue.isEmpty() ? null : queue.get(0));
                if (e == null) {
                    return;
                }
                startClock(e, 0);
            } else {
                return;
            }
        }
        device.fireMpd("player");
    }

    void pause(boolean on) {
        synchronized (this) {
            if (on && "play".equals(state)) {
                elapsedBaseMs = elapsedMs();
                playTimeMs += (System.nanoTime() - playStartNanos) / 1_000_000L;
                state = "pause";
            } else if (!on && "pause".equals(state)) {
                playStartNanos = System.nanoTime();
                state = "play";
            } else {
                return;
            }
        }
        device.fireMpd("player");
    }

    void stop() {
        synchronized (this) {
            stopClock();
        }
        device.fireMpd("player");
    }

    void next() {
        synchronized (this) {
            if ("stop".equals(state) || current == null) {
                return;
            }
            Entry n = nextEntry(false);
            if (n == null) {
                stopClock();
                current = null;
            } else {
                boolean paused = "pause".equals(state);
                startClock(n, 0);
                if (paused) {
                    state = "pause";
                }
            }
        }
        device.fireMpd("player");
    }

    void previous() {
        synchronized (this) {
            if ("stop".equals(state) || current == null) {
                return;
            }
            int i = queue.indexOf(current);
            Entry p;
            if (i > 0) {
                p = queue.get(i - 1);
            } else {
                p = repeat ? queue.get(queue.size() - 1) : current;
            }
            boolean paused = "pause".equals(state);
            startClock(p, 0);
            if (paused) {
                state = "pause";
            }
        }
        device.fireMpd("player");
    }

    void seek(Entry e, long posMs) {
        synchronized (this) {
            boolean paused = "pause".equals(state) && e == current;
            startClock(e, Math.max(0, posMs));
            if (paused) {
                state = "pause";
            }
        }
        device.fireMpd("player");
    }

    // ---------------------------------------------------------------- options

    /** The app's play mode word for the current flags. */
    synchronized String playmode() {
        if (random) {
            return "shuffle";
        }
        if (single) {
            return "single";
        }
        if (repeat) {
            return "all";
        }
        return "sequence";
    }

    boolean setPlaymode(String mode) {
        synchronized (this) {
            switch (mode) {
                case "sequence":
                    repeat = false; random = false; single = false;
                    break;
                case "all":
                    repeat = true; random = false; single = false;
                    break;
                case "shuffle":
                    repeat = true; random = true; single = false;
                    break;
                case "single":
                    repeat = true; random = false; single = true;
                    break;
                default:
                    return false;
            }
            randomNext = null;
        }
        device.fireMpd("options");
        return true;
    }

    // ---------------------------------------------------------------- queue

    synchronized Entry byId(int id) {
        for (Entry e : queue) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Adds a copy of the song at pos (-1 appends); marks the queue changed. */
    Entry add(MusicLibrary.Song song, int pos) {
        Entry e;
        synchronized (this) {
            e = new Entry(nextId++, song.copy());
            if (pos < 0 || pos >= queue.size()) {
                queue.add(e);
            } else {
                queue.add(pos, e);
            }
        }
        queueChanged();
        return e;
    }

    synchronized Entry findByFile(String file) {
        for (Entry e : queue) {
            if (e.song.file.equals(file)) {
                return e;
            }
        }
        return null;
    }

    /** Removes entries; if the current one goes while playing, the one now at its place plays. */
    void remove(List<Entry> entries) {
        boolean player = false;
        synchronized (this) {
            int curIndex = current == null ? -1 : queue.indexOf(current);
            boolean currentGone = current != null && entries.contains(current);
            int before = 0;
            if (currentGone) {
                for (Entry e : entries) {
                    int i = queue.indexOf(e);
                    if (i >= 0 && i < curIndex) {
                        before++;
                    }
                }
            }
            queue.removeAll(entries);
            if (currentGone) {
                int at = curIndex - before;
                if (!"stop".equals(state) && at < queue.size()) {
                    boolean paused = "pause".equals(state);
                    startClock(queue.get(at), 0);
                    if (paused) {
                        state = "pause";
                    }
                } else {
                    stopClock();
                    current = null;
                }
                player = true;
            }
            randomNext = null;
        }
        queueChanged();
        if (player) {
            device.fireMpd("player");
        }
    }

    void clear() {
        boolean player;
        synchronized (this) {
            queue.clear();
            player = current != null;
            stopClock();
            current = null;
        }
        queueChanged();
        if (player) {
            device.fireMpd("player");
        }
    }

    /** Moves the block [from, to) so that it starts at dest (dest counted after removing it). */
    void move(int from, int to, int dest) {
        synchronized (this) {
            List<Entry> block = new ArrayList<>(queue.subList(from, to));
            queue.subList(from, to).clear();
            queue.addAll(dest, block);
            randomNext = null;
        }
        queueChanged();
    }

    void swap(int a, int b) {
        synchronized (this) {
            Entry x = queue.get(a);
            queue.set(a, queue.get(b));
            queue.set(b, x);
        }
        queueChanged();
    }

    void shuffle(int from, int to) {
        synchronized (this) {
            List<Entry> part = new ArrayList<>(queue.subList(from, to));
            java.util.Collections.shuffle(part, rnd);
            for (int i = 0; i < part.size(); i++) {
                queue.set(from + i, part.get(i));
            }
        }
        queueChanged();
    }

    /** New playlist version; entries that are new or moved carry it (for plchanges). */
    void queueChanged() {
        synchronized (this) {
            playlistVersion++;
            for (int i = 0; i < queue.size(); i++) {
                Entry e = queue.get(i);
                if (e.lastPos != i) {
                    e.version = playlistVersion;
                    e.lastPos = i;
                }
            }
            randomNext = null;
        }
        device.fireMpd("playlist");
    }

    /** A tag change of one entry (addtagid) is a playlist change of that entry. */
    void entryChanged(Entry e) {
        synchronized (this) {
            playlistVersion++;
            e.version = playlistVersion;
        }
        device.fireMpd("playlist");
    }

    // ---------------------------------------------------------------- database update

    /** Starts a rescan of the media folder; returns the job id (MPD's updating_db). */
    int update() {
        final int job;
        synchronized (this) {
            job = ++lastJob;
            updatingJob = job;
        }
        device.fireMpd("update");
        Thread t = new Thread(() -> {
            // Rescans the whole media folder every time, while MPD's update can be limited to one
            // path given with the command.
            library.scan();
            synchronized (Player.this) {
                if (updatingJob == job) {
                    updatingJob = 0;
                }
            }
            device.fireMpd("database", "update");
        }, "device-standin-update");
        t.setDaemon(true);
        t.start();
        return job;
    }
}
