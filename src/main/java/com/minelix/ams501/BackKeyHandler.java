package com.minelix.ams501;

/**
 * Registered with MainController by a screen that wants the back key first. Returning true
 * consumes the key.
 */
public interface BackKeyHandler {
    public boolean onBackPressed();
}
