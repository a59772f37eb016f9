/*
 * Writes two pages of artists into the Chinese table of a real SQLite XiamiArtistDatabase, using
 * batchInsertOrUpdate with each artist's id as _id. The pages overlap on id 1. Rows are then read
 * through XiamiArtistEntity.projections ordered by _id, and the test expects columns 0, 1 and 3 to
 * hold _id, artistName and countLikes.
 */
package com.minelix.ams501.xiami.cache;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The artist cache on a real SQLite file, written the way XiamiArtistUpdateManager
 * writes a wordbook page (batchInsertOrUpdate with each artist's id as _id).
 */
@RunWith(RobolectricTestRunner.class)
public class XiamiArtistDatabaseTest {

    @Test
    public void pageUpdatesHeldArtistsByIdAndInsertsTheOthers() {
        XiamiArtistDatabase db = new XiamiArtistDatabase(RuntimeEnvironment.getApplication());
        // The first page inserts ids 1 and 7.
        db.batchInsertOrUpdate(XiamiArtistDatabase.TABLE_NAME_CHINESE,
                Arrays.asList(artist(1, "周小河", 52000), artist(7, "陈一舟", 9000)));
        // Id 1 is already held, so its likes change from 52000 to 53000. Id 2 is new and is
        // inserted, and id 7 is left as it was.
        db.batchInsertOrUpdate(XiamiArtistDatabase.TABLE_NAME_CHINESE,
                Arrays.asList(artist(1, "周小河", 53000), artist(2, "林晓雨", 48000)));

        assertEquals(Arrays.asList("1 周小河 53000", "2 林晓雨 48000", "7 陈一舟 9000"),
                rows(db, XiamiArtistDatabase.TABLE_NAME_CHINESE, null, null));
        // The selection binds the name through "?" and the args array, and only 林晓雨's row matches.
        assertEquals(Arrays.asList("2 林晓雨 48000"),
                rows(db, XiamiArtistDatabase.TABLE_NAME_CHINESE, "artistName=?", new String[] {"林晓雨"}));
        // The English table was never written, so it must stay empty.
        assertEquals(new ArrayList<String>(), rows(db, XiamiArtistDatabase.TABLE_NAME_ENGLISH, null, null));
    }

    private static ContentValues artist(int id, String name, int likes) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("artistName", name);
        v.put("countLikes", likes);
        // englishName is given as an empty string, so the column holds a value.
        v.put("englishName", "");
        return v;
    }

    private static List<String> rows(XiamiArtistDatabase db, String table, String selection, String[] args) {
        List<String> out = new ArrayList<>();
        // try-with-resources closes the cursor. Ordering by _id yields 1, 2, 7, whatever the write
        // order.
        try (Cursor c = db.query(table, XiamiArtistEntity.projections, selection, args, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getInt(0) + " " + c.getString(1) + " " + c.getInt(3));
            }
        }
        return out;
    }
}
