package com.minelix.ams501.hifi.data;

import util.Logger;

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
     * Logs COUNT and each menu. It throws NullPointerException if menus was never set.
     */
    public void print() {
        Logger.log(TAG, "FirstPage[");
            Logger.log(TAG, "COUNT="+COUNT);
            Logger.log(TAG, "menu[");
            for (Menu menu : menus) {
                menu.print();
            }
            Logger.log(TAG, "\\menu]");
        Logger.log(TAG, "\\FirstPage]");
    }

    public void setCOUNT(int count) {
        this.COUNT = count;
    }

    public void setMenus(List<Menu> menus) {
        this.menus = menus;
    }
}
