/*
 * Shared constants: build flavor names, notification IDs, and broadcast action strings that signal
 * app-wide events.
 */
package com.minelix.ams501.util;

public class Constants {
    public static final String BUILD_FLAVOR_Normal = "ams_normal";
    public static final String BUILD_FLAVOR_4s = "ams_4s";

    /**
     * Four distinct IDs. Android replaces a posted notification that reuses an ID, so each kind of
     * notification keeps its own slot.
     */
    public static final int NOTIFICATION_ID_FILEPROGRESS = 31415926;
    public static final int NOTIFICATION_ID_PLAY = 31415928;
    public static final int NOTIFICATION_ID_DOWNLOADPROGRESS = 31415927;
    public static final int NOTIFICATION_ID_PLAY_SERVICE = 31415929;
    /**
     * 设备网络设置完成
     */
    public static final String BROADCAST_DeviceNetworkConfig = "com.minelix.ams501.DeviceNetworkConfig";

    /**
     * A receiver's filter must use exactly the same string for the broadcast to reach it.
     */
    public static final String BROADCAST_LossConnect = "com.minelix.ams501.LossConnect";

    /**
     * 检查activity是否存在
     */
    public static final String BROADCAST_CheckActivityExist = "com.minelix.ams501.order.CheckActivityExist";

    /**
     * 测试配置改变
     */
    public static final String BROADCAST_TestConfigChanged ="com.minelix.ams501.TestConfigChanged";

    /**
     * 进入车载模式
     */
    public static final String BROADCAST_EnterOffCarMode = "com.minelix.ams501.EnterOffCarMode";
}
