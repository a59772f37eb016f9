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

    /**
     * True once the account has logged in: its details are being fetched (5) or came back in
     * service (6), out of service (7) or unreadable (8).
     */
    public boolean isLoggedIn()
    {
        return state >= 5 && state <= 8;
    }

    public void setState(int state) {
        this.state = state;
    }
}
