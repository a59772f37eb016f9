/*
 * Static helpers forward UI requests to a MainHost through sendCommand, each with its own fixed
 * integer code and, where needed, a HashMap of named parameters. Getters cast whatever sendCommand
 * returns to the expected type. A null host turns every helper into a no-op or a null result.
 */
package com.minelix.ams501.util;

import com.minelix.ams501.fragment.BottomBarFragment;
import com.minelix.ams501.fragment.TitleBarFragment;

import com.minelix.ams501.MainController;
import com.minelix.ams501.MainHost;

import java.util.HashMap;

public class FragmentActions {
    public static void sendWithId(MainHost mainHost, int id) {
        // The host is copied into an Object local only for this null test.
        Object bottomBarFragment = mainHost;
        if (bottomBarFragment == null) {
            return;
        }
        HashMap<String, Object> actionParams = new HashMap<String, Object>();
        // id is autoboxed to Integer in the map; setTitleBarVisible likewise boxes its flag to
        // Boolean under "show".
        actionParams.put("id", id);
        mainHost.sendCommand(3, actionParams);
    }

    public static TitleBarFragment getTitleBarFragment(MainHost mainHost) {
        Object bottomBarFragment = mainHost;
        if (bottomBarFragment == null) {
            return null;
        }
        // The cast lets a null result through but throws ClassCastException if the host returns
        // some other type; the same holds for the other getters.
        return (TitleBarFragment) mainHost.sendCommand(10006, null);
    }

    public static void setTitle(MainHost mainHost, String title) {
        Object bottomBarFragment = mainHost;
        if (bottomBarFragment == null) {
            return;
        }
        HashMap<String, Object> actionParams = new HashMap<String, Object>();
        actionParams.put("title", title);
        mainHost.sendCommand(10003, actionParams);
    }

    public static BottomBarFragment getBottomBarFragment(MainHost mainHost) {
        Object bottomBarFragment = mainHost;
        if (bottomBarFragment == null) {
            return null;
        }
        return (BottomBarFragment) mainHost.sendCommand(10008, null);
    }
    public static MainController getPlayerController(MainHost mainHost) {
        Object bottomBarFragment = mainHost;
        if (bottomBarFragment == null) {
            return null;
        }
        return (MainController) mainHost.sendCommand(10000, null);
    }
    public static void sendBack(MainHost mainHost) {
        Object bottomBarFragment = mainHost;
        if (bottomBarFragment == null) {
            return;
        }
        mainHost.sendCommand(2, null);
    }
    public static void setTitleBarVisible(MainHost mainHost, boolean visible) {
        Object mainHostObj = mainHost;
        if (mainHostObj == null) {
            return;
        }
        HashMap<String, Object> actionParams = new HashMap<String, Object>();
        actionParams.put("show", visible);
        mainHost.sendCommand(1, actionParams);
    }
}
