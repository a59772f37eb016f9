package com.minelix.ams501.util;

/**
 * One language offered for selection: the string resource of its display name.
 */
public class LanguageInfo {
    public int nameResId;

    public LanguageInfo(int nameResId) {
        this.nameResId = nameResId;
    }
}
