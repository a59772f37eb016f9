package com.minelix.ams501.adapter;

/**
 * Reordering these constants changes their ordinal values and compareTo order.
 */
public enum ListItemType {
    TOP,           // top menu
    INDEX,     // list item, 首字母
    CONTENT,   // list item, 内容
    BOTTOM,        // bottom
}
