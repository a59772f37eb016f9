/*
 * Mutable holder for one boolean flag, false until set.
 */
package com.minelix.ams501.util;

public class SwitchState {
    public SwitchState() {}
    public boolean active = false;
}
