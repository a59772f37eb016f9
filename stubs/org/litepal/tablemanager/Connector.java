/*
 * Stand-in for LitePal's Connector, the storage library the Ximalaya SDK bundles (not served by
 * Maven Central). getDatabase() gives the SDK's SQLite database, opening (and if need be creating) the
 * file "xmly_sdk.db" in the process's temporary directory (the app cache directory on Android);
 * null when it cannot be opened.
 */
package org.litepal.tablemanager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class Connector
{
    static final String DATABASE_NAME = "xmly_sdk.db";

    private static SQLiteDatabase sDatabase;

    public static synchronized SQLiteDatabase getDatabase()
    {
        if (sDatabase == null || !sDatabase.isOpen()) {
            try {
                File file = new File(System.getProperty("java.io.tmpdir"), DATABASE_NAME);
                sDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
            } catch (SQLiteException e) {
                sDatabase = null;
            }
        }
        return sDatabase;
    }
}
