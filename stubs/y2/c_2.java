/*
 * Stand-in for the class y2.c_2 of the Ximalaya SDK's bundled storage library (not served by
 * Maven Central). b() gives the SDK's SQLite database, opening (and if need be creating) the
 * file "xmly_sdk.db" in the process's temporary directory (the app cache directory on Android);
 * null when it cannot be opened.
 */
package y2;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class c_2
{
    static final String DATABASE_NAME = "xmly_sdk.db";

    private static SQLiteDatabase sDatabase;

    public static synchronized SQLiteDatabase b()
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
