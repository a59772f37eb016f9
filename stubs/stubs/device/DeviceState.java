/*
 * Stand-in for the car audio device's own settings and status (not rebuilt here): the values its
 * query service reads and sets (identity, feature config, car volume, line-in, DSP, Wi-Fi, the
 * "SET" keys) and the sound settings its MPD server's device commands keep (EQ, balance, delay,
 * S/PDIF, power amplifier, volume regulation, saved EQ modes). All in memory. It also hands state
 * changes to whoever waits for them: MPD "idle" connections and query "read=idle" connections.
 */
package stubs.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class DeviceState {

    /** An MPD connection waiting in (or between) "idle" commands. */
    interface MpdSink {
        void changed(Collection<String> subsystems);
    }

    /** A query connection that sent "read=idle". */
    interface QuerySink {
        void push(String line);
    }

    private final Map<String, String> settings;
    final ScheduledExecutorService timer;
    private final ExecutorService pusher;
    private final Set<MpdSink> mpdSinks = ConcurrentHashMap.newKeySet();
    private final Set<QuerySink> querySinks = ConcurrentHashMap.newKeySet();

    // ---- query service values
    final LinkedHashMap<String, String> info = new LinkedHashMap<>();
    final LinkedHashMap<String, String> config = new LinkedHashMap<>();
    /** Keys read with "SET read=KEY:" and written with "SET KEY=value:". */
    final LinkedHashMap<String, String> setValues = new LinkedHashMap<>();
    int carVolume;
    int lineinDelay;
    /** One char per DSP mode: '0' not available, '1' available. */
    String dspModes;
    int dspSelected;
    final List<String> dspNames = new ArrayList<>();
    String lineinMode;
    final List<String> lineinCircle = new ArrayList<>();
    boolean lineinPlay;
    boolean phonecall;
    boolean btConnected;
    String language;
    String connectionStatus;
    String ssid;
    /** The network the phone is on, when the phone's side says it (null: every request answered). */
    volatile String phoneNetwork;
    String psk;
    String security;
    String deviceId;
    String upgradeIp;
    String canbusAddress;
    String displayAddress;

    /**
     * Whether the phone reaches the device: on its own hotspot (setting device.ap), which stays
     * up, or on the network the device joined.
     */
    synchronized boolean reachable() {
        String phone = phoneNetwork;
        return phone == null || phone.equals(ssid) || phone.equals(setting("device.ap", "music_boxA1B2C"));
    }

    // ---- MPD device command values
    final int[] eqBands = new int[15];
    int balanceX;
    int balanceY;
    final int[] delays = new int[4];
    int forcedFrequency;
    boolean powerAmplifier;
    int volumeRegulate;
    boolean mute;
    String proxy;
    /** Saved EQ modes: 15 bands, balance x/y, 4 delays. */
    final Map<String, int[]> selfModes = new HashMap<>();

    DeviceState(Map<String, String> settings) {
        this.settings = settings;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "device-standin-timer");
            t.setDaemon(true);
            return t;
        });
        this.pusher = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "device-standin-idle-push");
            t.setDaemon(true);
            return t;
        });
        resetDefaults();
    }

    String setting(String key, String def) {
        String v = settings.get(key);
        return v == null ? def : v;
    }

    private void put(Map<String, String> map, String prefix, String key, String def) {
        map.put(key, setting(prefix + key, def));
    }

    /** The state after a factory reset; "device.info.KEY", "device.config.KEY", "device.set.KEY" override. */
    synchronized void resetDefaults() {
        info.clear();
        String p = "device.info.";
        put(info, p, "companyname", "Minelix");
        put(info, p, "productname", "AMS501");
        put(info, p, "hardwareversion", "1.0");
        put(info, p, "kernelversion", "4.9.118");
        put(info, p, "hardwaretype", "1");
        put(info, p, "softwareversion", "3.3.5");
        put(info, p, "minAndroid", "4.4.0");
        put(info, p, "serialnumber", "SA501000001");
        put(info, p, "macaddr", "02AB0C0D0E0F");
        put(info, p, "hostname", "ams501");
        put(info, p, "hotspot", "AMS501_0E0F");
        put(info, p, "wlan0ip", "127.0.0.1");
        put(info, p, "devicename", "AMS501-0E0F");
        put(info, p, "upnp", "1");
        put(info, p, "airplay", "1");
        put(info, p, "can_car", "0");
        put(info, p, "can_subtype", "0");
        put(info, p, "can_softwareversion", "1.0");
        put(info, p, "can_hardwareversion", "1.0");
        put(info, p, "can_compiledate", "20200101");
        put(info, p, "display_car_type", "0");
        put(info, p, "display_car_subtype", "0");
        put(info, p, "display_softwareversion", "1.0");
        put(info, p, "display_hardwareversion", "1.0");
        put(info, p, "display_compiledate", "20200101");
        put(info, p, "has_bluetooth", "1");
        put(info, p, "bt_softwareversion", "1.0");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (e.getKey().startsWith(p)) {
                info.put(e.getKey().substring(p.length()), e.getValue());
            }
        }

        config.clear();
        p = "device.config.";
        put(config, p, "HasNoSignalTime", "1");
        put(config, p, "NoSignalTimeMin", "2");
        put(config, p, "NoSignalTimeMax", "20");
        put(config, p, "HasLineinMode", "1");
        put(config, p, "HasLineinModeAux", "1");
        put(config, p, "HasLineinModeAuto", "1");
        put(config, p, "HasEq", "1");
        put(config, p, "ShowEqSwitchButton", "1");
        put(config, p, "HasSpdif", "1");
        put(config, p, "HasDop", "1");
        put(config, p, "HasSystemVolumeRegulate", "1");
        put(config, p, "HasMultiSystemVolumeRegulate", "1");
        put(config, p, "HasAmplifier", "1");
        put(config, p, "VOLUME_LEVEL_MAX", "60");
        put(config, p, "VOLUME_LEVEL_DEFAULT", "50");
        put(config, p, "HasCarPresetVolume", "1");
        put(config, p, "HasDsp", "1");
        put(config, p, "HasBluetooth", "1");
        put(config, p, "dsp_mode_name_support", "1");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (e.getKey().startsWith(p)) {
                config.put(e.getKey().substring(p.length()), e.getValue());
            }
        }

        setValues.clear();
        p = "device.set.";
        put(setValues, p, "SAVE_MPD_PLAYSTATUS", "1");
        put(setValues, p, "CAN_SWAP_NEXTKEY", "0");
        put(setValues, p, "PLAYALL", "0");
        put(setValues, p, "USB_AUTOPLAY", "1");
        put(setValues, p, "EQ_ENABLESTATUS", "1");
        put(setValues, p, "DSP_SB_VOLUME", "8");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (e.getKey().startsWith(p)) {
                setValues.put(e.getKey().substring(p.length()), e.getValue());
            }
        }

        carVolume = Integer.parseInt(setting("device.carvol", "30"));
        lineinDelay = Integer.parseInt(setting("device.lineindelay", "8"));
        dspModes = setting("device.dspmodes", "11111100");
        dspSelected = 0;
        dspNames.clear();
        dspNames.addAll(Arrays.asList(setting("device.dspnames",
                "Standard,Pop,Rock,Jazz,Classic,Vocal/Live,,").split(",", -1)));
        lineinCircle.clear();
        lineinCircle.addAll(Arrays.asList(setting("device.lineincircle", "device,car,auto").split(",")));
        lineinMode = lineinCircle.get(0);
        lineinPlay = false;
        phonecall = false;
        btConnected = false;
        language = setting("device.language", "zh");
        ssid = settings.get("device.ssid");
        psk = settings.get("device.psk");
        security = null;
        connectionStatus = ssid == null ? "disconnected" : "connected";
        deviceId = setting("device.id", "AMS501-ID-0001");
        upgradeIp = null;
        canbusAddress = null;
        displayAddress = null;

        Arrays.fill(eqBands, 0);
        balanceX = 0;
        balanceY = 0;
        Arrays.fill(delays, 0);
        forcedFrequency = 0;
        powerAmplifier = false;
        volumeRegulate = 2;
        mute = false;
        proxy = null;
        selfModes.clear();
    }

    synchronized boolean eqEnabled() {
        return "1".equals(setValues.get("EQ_ENABLESTATUS"));
    }

    synchronized void setEqEnabled(boolean on) {
        setValues.put("EQ_ENABLESTATUS", on ? "1" : "0");
    }

    /** The DSP mode string the device reports: '2' marks the selected mode. */
    synchronized String dspModeString() {
        StringBuilder sb = new StringBuilder(dspModes);
        if (dspSelected >= 0 && dspSelected < sb.length()) {
            sb.setCharAt(dspSelected, '2');
        }
        return sb.toString();
    }

    /** DSP mode names joined by '/', with '\' as \1, '/' as \2 and '=' as \3. */
    synchronized String dspNameList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dspNames.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(dspNames.get(i).replace("\\", "\\1").replace("/", "\\2").replace("=", "\\3"));
        }
        return sb.toString();
    }

    synchronized int[] currentMode() {
        int[] m = new int[21];
        System.arraycopy(eqBands, 0, m, 0, 15);
        m[15] = balanceX;
        m[16] = balanceY;
        System.arraycopy(delays, 0, m, 17, 4);
        return m;
    }

    // ---------------------------------------------------------------- change fan-out

    void addMpdSink(MpdSink s) {
        mpdSinks.add(s);
    }

    void removeMpdSink(MpdSink s) {
        mpdSinks.remove(s);
    }

    void addQuerySink(QuerySink s) {
        querySinks.add(s);
    }

    void removeQuerySink(QuerySink s) {
        querySinks.remove(s);
    }

    /** Marks MPD subsystems changed for every MPD connection (as MPD's idle flags). */
    void fireMpd(String... subsystems) {
        List<String> l = Arrays.asList(subsystems);
        for (MpdSink s : mpdSinks) {
            s.changed(l);
        }
    }

    /** Pushes "key=value:" to every query connection waiting in read=idle, in order. */
    void pushQuery(String key, String value) {
        final String line = key + "=" + value + ":";
        try {
            pusher.execute(() -> {
                for (QuerySink s : querySinks) {
                    s.push(line);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // stopped
        }
    }

    void shutdown() {
        timer.shutdownNow();
        pusher.shutdown();
        try {
            pusher.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
