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

    public static int connectTimeout = 30;
    public static int readTimeout = 25;
    public static int heartbeatTimeout = 60;
    public static int idleTimeout = 50;
    public static int downloadTimeout = 30;
    public static int versionTimeout = 25;

    public static boolean featureT;
    public static boolean featureU;

    public static String defaultDeviceName = "GHC20370";

    public static boolean featureW;
    public static boolean featureX = true;
    public static boolean showIp;
    public static boolean showPlayMsg;

    public static void resetFlags() {
        autoConnect = autoStart;
        featureE = false;
        featureF = true;
        featureG = true;
        featureH = true;

        initFlags();
    }

    public static void loadFlags() {
        DeviceInfoReader deviceInfoReader = new DeviceInfoReader();
        boolean haveFeatureMap = deviceInfoReader.isEnabled();

        if (haveFeatureMap) showIp = deviceInfoReader.isShowIp(); else showIp = false;

        if (haveFeatureMap) showPlayMsg = deviceInfoReader.isShowPlayMsg(); else showPlayMsg = false;
    }

    public static void initFlags() {
    }
}
