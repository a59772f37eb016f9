/*
 * Stores artist records in a local SQLite database of four tables with identical columns, one per
 * region, and the table name each caller passes selects which one a call works on. Each public
 * method first calls checkClose, then opens its own handle through the nested open helper and does
 * its work. Every method except query closes that handle before returning. The helper builds the
 * four tables on first open, and reset drops and rebuilds them, discarding all rows.
 */
package com.minelix.ams501.xiami.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.minelix.ams501.util.AppLog;

import java.util.Iterator;
import java.util.List;

public class XiamiArtistDatabase {

	private static final String TAG = "XiamiArtistDatabase";

	
	public static final String TABLE_NAME_CHINESE = "xiami_artist_chinese";
	public static final String TABLE_NAME_ENGLISH = "xiami_artist_english";
	public static final String TABLE_NAME_KOREA = "xiami_artist_korea";
	public static final String TABLE_NAME_JAPANESE = "xiami_artist_japanese";

	
	protected static XiamiArtistDatabase mXiamiArtistDatabase = null;
	
	/**
	 * Read and cleared only by checkClose; every method otherwise opens a fresh handle from the
	 * helper.
	 */
	SQLiteDatabase mDb;
	
	private DatabaseHelper dbHelper;
	public XiamiArtistDatabase(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	public long insert(String tableName, ContentValues values) {
		checkClose();
		long ret;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Passing description as the null-column hack lets an empty ContentValues still insert a
		// row, with description set to NULL. The returned row id is -1 when SQLite rejects the
		// row.
		ret = db.insert(tableName, "description", values);
		db.close();
		return ret;
	}
	
	public void batchInsert(String tableName, List<ContentValues> contentValues){
		checkClose();
		Iterator<ContentValues> iterator;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One transaction around the loop makes all inserts commit together instead of once per
		// row. A rejected single insert returns -1 and does not stop the loop.
		db.beginTransaction();
		iterator = contentValues.iterator();
		while(iterator.hasNext()){
			ContentValues v = iterator.next();
			db.insert(tableName,"description",v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public void batchInsertOrUpdate(String tableName, List<ContentValues> contentValues){
		checkClose();
		Iterator<ContentValues> iterator;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		iterator = contentValues.iterator();
		while(iterator.hasNext()){
			ContentValues v = iterator.next();
			int nUpdated;
			// update by _id first, insert when no row matched
			nUpdated = db.update(tableName, v, "_id"+"="+v.getAsInteger("_id"), null);
			if (nUpdated==0)
				db.insert(tableName,"description",v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	public Cursor query(String tableName, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkClose();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName);
		String groupBy = null;
		String having = null;
		String limit = null;
		// The returned cursor reads through the handle opened here, so that handle stays open; the
		// caller owns the cursor and must close it.
		return qb.query(db, projection, selection, selectionArgs, groupBy,
				having, sortOrder, limit);
	}
	
	public int update(String tableName, ContentValues values, String where,
			String[] whereArgs) {
		checkClose();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int num = db.update(tableName, values, where, whereArgs);
		db.close();
		return num;
	}
	
	public int delete(String tableName, String where, String[] whereArgs) {
		checkClose();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(tableName, where, whereArgs);
		db.close();
		return count;
	}

	public void reset(){
		AppLog.d(TAG,"reset() ");
		checkClose();
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		dbHelper.reset(db);
		db.close();
	}
	
	/**
	 * Closes and clears mDb when it is set, so a second call does nothing.
	 */
	public void checkClose(){
		if(mDb!=null){
			mDb.close();
			mDb=null;
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "xiamiartist.db";
		private static final int DATABASE_VERSION = 1;
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All four tables share this column list; _id as INTEGER PRIMARY KEY is the row id
			// that batchInsertOrUpdate matches on.
			String strColumns = " ("
					+ "_id" + " INTEGER PRIMARY KEY," 
					+ "artistName" + " TEXT," 
					+ "artistLogo" + " TEXT," 
					+ "countLikes" + " INTEGER," 
					+ "area" + " TEXT,"  
					+ "englishName" + " TEXT,"  
					+ "recommends" + " INTEGER,"  
					+ "gender" + " TEXT,"  
					+ "category" + " INTEGER,"  
					+ "description" + " TEXT);";
			db.execSQL("CREATE TABLE " + TABLE_NAME_CHINESE + strColumns);
			db.execSQL("CREATE TABLE " + TABLE_NAME_ENGLISH + strColumns);
			db.execSQL("CREATE TABLE " + TABLE_NAME_KOREA + strColumns);
			db.execSQL("CREATE TABLE " + TABLE_NAME_JAPANESE + strColumns);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// DATABASE_VERSION is 1, so data from version 1 is kept as is; any other older version
			// loses all four tables and gets them rebuilt empty.
			switch (oldVersion) {
			case 1:
				break;
			default: {
				AppLog.w(TAG, "Destroying old data during upgrade.");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CHINESE);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ENGLISH);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_KOREA);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_JAPANESE);
				onCreate(db);
			}
				break;
			}
		}
		
		/**
		 * Called by the outer reset with a writable handle; IF EXISTS lets it run even when a
		 * table is already gone.
		 */
		public void reset(SQLiteDatabase db) {
			AppLog.w(TAG, "reset database");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CHINESE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ENGLISH);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_KOREA);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_JAPANESE);
			onCreate(db);
		}

	}
}
