package com.minelix.ams501.util;

/**
 * Holds build-wide switches as static fields. Most are compile-time constants, while TEST_ShowIp,
 * NerverUpgrade and ForceApNoPassword are not final and can change at run time.
 */
public class ChConfig {
    /**
     * 设备的最大音量等级
     */
    public static final int VOLUME_LEVEL_MAX = 30;

    /**
     * 测试用，不发送自动连接AP命令，手动连接AP
     */
    public static final boolean TEST_NoAutoSetAp = true;

    /**
     * 测试用，不发送自动重连命令
     */
    public static final boolean TEST_NoAutoReconnect = false;

    /**
     * 测试用，跳过自动连接AP,引导,播放列表恢复，直接到主页面
     */
    public static final boolean TEST_NoJump = false;

    /**
     * 测试用，直接到主页面
     */
    public static final boolean TEST_DirectGoToMain = false;

    /**
     * 测试用，不读取保存的状态
     */
    public static final boolean TEST_NoRemenberLastTime = false;

    /**
     * 测试用，不写入配置
     */
    public static final boolean TEST_NoWriteConfig = false;

    /**
     * 测试用，直连
     */
    public static final boolean TEST_UseDirectConnect = false;

    /**
     * 测试用，始终显示引导界面（显示跳过按钮）
     */
    public static final boolean TEST_AlwaysShowGuide = false;

    /**
     * 测试用，始终有服务器消息
     */
    public static final boolean TEST_HasServerMessage = false;

    /**
     * 测试用，一直显示固件手动升级，即使设备已经是最新版本
     */
    public static final boolean TEST_ForceDeviceUpgrade = false;

    /**
     * 测试用，不打开LineInPlay 线程
     */
    public static final boolean TEST_NoOpenLineinPlayThread = false;

    /**
     * 测试用，从文件恢复播放列表
     */
    public static final boolean TEST_RecoverPlaylist = false;

    /**
     * 测试用，所有界面显示ip
     */
    public static boolean TEST_ShowIp = false;

    /**
     * 测试用，无法扫描二维码
     */
    public static final boolean TEST_NoQrCode = true;

    /**
     * 从不升级
     */
    public static boolean NerverUpgrade = false;


    /**
     * Final and true, so any branch that tests it is fixed when the code is compiled.
     */
    public static final boolean CheckUpgradeFirst = true;

    /**
     * 强制无密码连接热点
     */
    public static boolean ForceApNoPassword = false;

    /**
     * 从测试配置重新读取配置
     */
    public static void reloadConfig() {
        // Call this again after the test settings change; it reads a fresh TestConfig each time
        // and leaves every other field untouched.
        TestConfig testConfig = new TestConfig();
        boolean enable = testConfig.isEnabled();
        // Only TEST_ShowIp is refreshed. When the test config is disabled, the field is forced
        // back to false instead of keeping its earlier value, so turning the test config off
        // always hides the IP.
        if (enable) {
            TEST_ShowIp = testConfig.isShowIp();
        } else {
            TEST_ShowIp = false;
        }
    }
}
