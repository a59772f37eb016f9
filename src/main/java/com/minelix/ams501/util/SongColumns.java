/*
 * Projection for song rows: the BaseColumns id and the file column.
 */
package com.minelix.ams501.util;

import android.provider.BaseColumns;

public class SongColumns implements BaseColumns {
        public SongColumns() {
    }

    public static final String[] projection = {
        _ID,
        "file"
    };
}
