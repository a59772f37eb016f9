/*
 * Wraps a SQLite file, music_scan.db, holding one table, music_scan_file, with an integer _id key
 * and a file text column. Each write opens the writable database, applies its change and closes
 * it. Batch writes run inside one transaction so their rows change together. Queries keep the
 * readable database open in readDb so the returned Cursor stays usable, and every later write or
 * query closes it first, which invalidates any cursor handed out before.
 */
package com.minelix.ams501.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class MusicScanDatabase {
	public static class MusicScanDbHelper extends SQLiteOpenHelper {

		public MusicScanDbHelper(Context context) {
			// The schema version is 1; onUpgrade drops and recreates the table, losing all rows,
			// only when the stored version is not 1.
			super(context, "music_scan.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			StringBuilder config_sql = new StringBuilder();
			config_sql.append("CREATE TABLE music_scan_file");
			config_sql.append(" (");
			config_sql.append("_id INTEGER PRIMARY KEY,file TEXT");
			config_sql.append(");");
			sqLiteDatabase.execSQL(config_sql.toString());				
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != 1)
            {
                AppLog.warn("MusicScanDatabase", "Destroying old data during upgrade.");

                db.execSQL("DROP TABLE IF EXISTS music_scan_file");

                onCreate(db);
            }
		}		
	}
	
	public SQLiteDatabase readDb = null;
	public MusicScanDbHelper helper = null;
	
	public MusicScanDatabase(Context context) {
		helper = new MusicScanDbHelper(context);
	}
	
	public void replaceAll(String table, List<ContentValues> contentValues) { // not thread safe
		closeReadDb();
		SQLiteDatabase wdb = helper.getWritableDatabase();
		wdb.beginTransaction();
		// A null whereClause deletes every row before the new ones are inserted.
		wdb.delete(table, null, null);		
		for (ContentValues cv : contentValues)
		{
			// The nullColumnHack "file" lets an empty ContentValues insert a row whose file is
			// NULL.
			wdb.insert(table, "file", cv);			
		}
		wdb.setTransactionSuccessful();
		wdb.endTransaction();
		wdb.close();
	}
	public void updateFiles(String table, List<ContentValues> cvFree, List<ContentValues> cvInserted) { // not thread safe
		closeReadDb();
		SQLiteDatabase wdb = helper.getWritableDatabase();
		wdb.beginTransaction();
		for (ContentValues cv : cvInserted)
		{
			wdb.insert(table, "file", cv);			
		}
		for (ContentValues cv : cvFree) 
		{
			// Each entry in cvFree must carry _id; getAsInteger returns null when it is missing,
			// and toString then throws NullPointerException.
			wdb.delete(table, "_id=?", new String[] { cv.getAsInteger("_id").toString() });
		}
		wdb.setTransactionSuccessful();
		wdb.endTransaction();
		wdb.close();
	}
	public void deleteFiles(String table, ArrayList<String> filesToDelete) {
		closeReadDb();
		SQLiteDatabase wdb = helper.getWritableDatabase();
		wdb.beginTransaction();
		for (String fileToDelete : filesToDelete)
		{
			// Matches file exactly, deleting every row with that value, duplicates included.
			wdb.delete(table, "file=?", new String[] { fileToDelete });			
		}
		wdb.setTransactionSuccessful();
		wdb.endTransaction();
		wdb.close();
	}
	public void closeReadDb() { // not thread safe
		if (readDb != null)
		{
			readDb.close();
			readDb = null;
		}
	}
	
	public int deleteRows(String table, String selection, String[] selectionArgs) {
		closeReadDb();
		SQLiteDatabase wdb = helper.getWritableDatabase();
		int delete_val = wdb.delete(table, selection, selectionArgs);
		wdb.close();
		return delete_val;
	}
	public long insertRow(String table, ContentValues init_val) {
		closeReadDb();
		SQLiteDatabase wdb = helper.getWritableDatabase();
		// Returns the new row id, or -1 if the insert failed.
		long insertId = wdb.insert(table, "file", init_val);
		wdb.close();
		return insertId;
	}

	public Cursor queryRows(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		closeReadDb();
		readDb = helper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		return qb.query(readDb, projection, selection, selectionArgs, null, null, sortOrder, null /* limit */);
	}
}
