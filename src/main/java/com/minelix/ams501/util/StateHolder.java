package com.minelix.ams501.util;

public class StateHolder {
    public int state = 0;

    public int getState() {
        return state;
    }

    /**
     * Only states 6, 7 and 8 count as finished. The default state 0 does not.
     */
    public boolean isFinished()
    {
        return (state == 6||state == 7||state == 8);
    }

    public void setState(int state) {
        this.state = state;
    }
}
