package com.minelix.ams501.util;

/**
 * 全局应用层运行时配置。
 */
public class GlobalConfig {
    public static boolean autoStart = true;
    public static boolean autoConnect = true;

    public static boolean featureC;
    public static boolean featureD;

    public static boolean featureE;
    public static boolean featureF = true;
    public static boolean featureG = true;
    public static boolean featureH = true;
    public static boolean featureI;
    public static boolean featureJ;
    public static boolean featureK = true;
    public static boolean featureL = true;
    public static boolean featureM = true;

    /**
     * Renewal payment: directAlipay pays through Alipay without the payment chooser; testPayment
     * charges 0.01 instead of the price. Both off.
     */
    public static boolean directAlipay;
    public static boolean testPayment;

    public static int connectTimeout = 30;
    public static int readTimeout = 25;
    public static int heartbeatTimeout = 60;
    public static int idleTimeout = 50;
    public static int downloadTimeout = 30;
    public static int versionTimeout = 25;

    public static boolean featureT;
    public static boolean featureU;

    public static String defaultDeviceName = "GHC20370";
    /**
     * When set, the Hi-Fi account, Alipay and Weixin requests name the device defaultDeviceName
     * instead of the connected device's own name. Off.
     */
    public static boolean useDefaultDeviceName = false;

    public static boolean featureW;
    public static boolean featureX = true;
    public static boolean showIp;
    public static boolean showPlayMsg;

    /**
     * Device volume range in raw steps, and the default (car preset) volume in the same steps.
     * AppContext.checkDeviceVolumeFeature sets both once the device is known; until then they
     * hold DeviceConfig's defaults.
     */
    public static int volumeMax = 60;
    public static int volumeDefault = 50;

    /**
     * The two ranges checkDeviceVolumeFeature picks from when the device sends no config: the new
     * one is DeviceConfig's default range; the legacy one, for older hardware and firmware, is
     * half as many steps (an assumed value: the sources give no number for it).
     */
    public static final int newVolumeMax = 60;
    public static final int newVolumeDefault = 50;
    public static final int legacyVolumeMax = 30;
    public static final int legacyVolumeDefault = 25;

    /**
     * Line-in no-signal switch time shown before the device answers; the reset value too.
     */
    public static int lineinDelayTime = 8;

    /**
     * When set, no version request goes to the upgrade server (app, board, DSP and car type).
     */
    public static boolean skipUpgradeCheck = false;

    /**
     * The device's "play all" setting, as last read from or sent to the device.
     */
    public static boolean playAllEnabled = false;

    /**
     * Play chain of PendingPlayManager: the new one adds the whole library or the root path to the
     * queue when a request asks for it, then plays and sets the play mode; the old one goes from
     * playing to syncing favorites before the play mode.
     */
    public static boolean useNewPlayFlow = true;

    /**
     * While the device updates its music database, the device track and folder lists show the
     * song count read so far, e.g. "(250 Songs)", beside the spinning icon (an assumed default:
     * the sources give no value for it).
     */
    public static boolean showUpdateProgress = true;

    /**
     * Whether the connect screens show the bar that enters off-car mode (when AppContext also
     * allows its button).
     */
    public static boolean offCarModeEnabled = true;

    /**
     * Default language when none is stored: follow the phone, else English (see
     * AppSettings.getLanguage).
     */
    public static boolean isAutoLanguage = true;
    public static boolean isEnglishLanguage = false;

    /**
     * The language row in the settings, and which choices it offers.
     */
    public static boolean languageEnabled = true;
    public static boolean autoLanguageEnabled = true;
    public static boolean chineseEnabled = true;
    public static boolean englishEnabled = true;
    public static boolean thaiEnabled = false;
    public static boolean koreaEnabled = false;

    /**
     * The advanced settings row is hidden unless set.
     */
    public static boolean advancedSettingsEnabled = false;

    /**
     * When set, the hidden taps on the system info screen open nothing.
     */
    public static boolean disableHiddenFunction = false;

    /**
     * The download and WeChat QR codes on the system info screen.
     */
    public static boolean showQrDownload = false;
    public static boolean showQrWechat = false;

    /**
     * Hides the radio button (and its divider) on the Ximalaya main screen. Off.
     */
    public static boolean hideRadio = false;

    public static void resetFlags() {
        autoConnect = autoStart;
        featureE = false;
        featureF = true;
        featureG = true;
        featureH = true;

        initFlags();
    }

    public static void loadFlags() {
        TestConfig deviceInfoReader = new TestConfig();
        boolean haveFeatureMap = deviceInfoReader.isEnabled();

        if (haveFeatureMap) showIp = deviceInfoReader.isShowIp(); else showIp = false;

        if (haveFeatureMap) showPlayMsg = deviceInfoReader.isShowPlayMsg(); else showPlayMsg = false;
    }

    public static void initFlags() {
    }
}
