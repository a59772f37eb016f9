/*
 * Holds an int COUNT and the list of Menu entries, and can log both through AppLog.
 */
package com.minelix.ams501.hifi.data;

import com.minelix.ams501.util.AppLog;

import java.io.Serializable;
import java.util.List;

public class FirstPage implements Serializable {

    private static final String TAG = "FirstPage";
    private int COUNT;
    private List<Menu> menus;

    public int getCOUNT() {
        return this.COUNT;
    }

    public List<Menu> getMenus() {
        return this.menus;
    }

    /**
     * Logs a nested dump under the tag FirstPage. Menu.print uses the same tag, so each menu's
     * lines appear inside this block. menus must not be null, because the loop reads from it.
     */
    public void print() {
        AppLog.log(TAG, "FirstPage[");
            AppLog.log(TAG, "COUNT="+COUNT);
            AppLog.log(TAG, "menu[");
            for (Menu menu : menus) {
                menu.print();
            }
            AppLog.log(TAG, "\\menu]");
        AppLog.log(TAG, "\\FirstPage]");
    }

    public void setCOUNT(int count) {
        this.COUNT = count;
    }

    public void setMenus(List<Menu> menus) {
        this.menus = menus;
    }
}
