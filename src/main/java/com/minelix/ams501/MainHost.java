package com.minelix.ams501;

import java.util.HashMap;

/**
 * The activity side that fragments talk to through FragmentActions: each command is a number with
 * its parameters in a map, and the reply is whatever the host returns for it (null when it has
 * nothing).
 */
public interface MainHost {
    public Object sendCommand(int command, HashMap<String, Object> params);
}
