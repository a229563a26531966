/*
 * Keeps a separate SQLite file, Backup.db, in the app's databases folder with the same three
 * tables as the diary database (DiaryTag, Image, Preview). The constructor opens that file
 * directly and, if it is missing, lets the helper create it with the schema in onCreate before
 * opening it again. exportDbToBackup fills it by attaching the live Diary.db and copying rows in a
 * name range, while the query methods read it back as cursors already on their first row. Callers
 * own the instance and must call close() to release both connections.
 */
package com.jaldetec.teddydiary_free.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BackupDB {

	/**
	 * Stays null if both open attempts in the constructor throw.
	 */
	private SQLiteDatabase db = null;
	private Context context;

	public static final String DB_BACKUP_FILENAME = "Backup.db";
	public BackupDBHelper mDBHelper;

	/**
	 * Each instance has its own helper, so close() closes the database this instance opened.
	 */
	public BackupDB(Context ctx) {
		context = ctx;
		mDBHelper = new BackupDBHelper(ctx);
		try {
			// Opens without a create flag, so this throws when Backup.db does not exist yet.
			db = mDBHelper.openDataBase();
		} catch (SQLException sqle) {
		}
		if (db == null) {
			// Forces the helper to create the file and run onCreate; the handle it returns is not
			// kept, and the next line opens a second connection to the now-existing file.
			mDBHelper.getWritableDatabase();
			try {
				db = mDBHelper.openDataBase();
			} catch (SQLException sqle) {
			}
		}
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	public void close() {
		mDBHelper.close();
	}

	/**
	 * Copies DiaryTag and Preview rows whose DiaryName lies between start and end, both bounds
	 * inclusive, plus Image rows whose Title lies in the same range. Because "select *" copies
	 * every column, including _id, each backup table must have the same column order as its source
	 * and must not already hold those _id values. The alias "export" stays attached to this
	 * connection, so a second call on one instance would try to attach the same alias again.
	 */
	public void exportDbToBackup(String start,String end)
	{
		Object[] range = new Object[] { start, end };
		String where = "DiaryName >= ? AND DiaryName <= ?";
		db.execSQL("attach database '/data/data/com.jaldetec.teddydiary_free/databases/Diary.db' AS export");
		db.execSQL("insert into DiaryTag select * from export.DiaryTag where " + where, range);
		db.execSQL("insert into Preview select * from export.Preview where " + where, range);
		where = "Title >= ? AND Title <= ?";
		db.execSQL("insert into Image select * from export.Image where " + where, range);
	}

	/**
	 * Returns every backed-up diary, newest name first, with the cursor moved to the first row;
	 * Restore walks it from there.
	 */
	public Cursor getAllDiarys() {
		String tableName = "DiaryTag";
		Cursor mCursor = db.query(tableName, null, null, null, null, null,
				"DiaryName DESC ");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * A distinct query over all columns, including _id, so it returns every Image row whose Title
	 * matches.
	 */
	public Cursor getImageInDiary(String diarytitle) throws SQLException {

		String tableName = "Image";
		String where = "Title =? ";
		String[] whereArgs = new String[] { diarytitle };

		Cursor mcursor = db.query(true, tableName, null, where, whereArgs,
				null, null, null, null);
		if (mcursor != null) {
			mcursor.moveToFirst();
		}

		return mcursor;
	}


	public Cursor getPreview(String diarytitle) {

		String tableName = "Preview";
		String where = "DiaryName =? ";
		String[] whereArgs = new String[] { diarytitle };

		Cursor mcursor = db.query(true, tableName, null, where, whereArgs,
				null, null, null, null);
		if (mcursor != null) {
			mcursor.moveToFirst();
		}
		return mcursor;
	}

	/**
	 * Opens with version 1, so onCreate runs only when the file is new and onUpgrade is never
	 * reached.
	 */
	private class BackupDBHelper extends SQLiteOpenHelper {
		private SQLiteDatabase mDB;
		private Context mContext = null;

		public BackupDBHelper(Context context) {
			super(context, DB_BACKUP_FILENAME, null, 1);
		}

		public SQLiteDatabase getDB() {
			return mDB;
		}

		public SQLiteDatabase openDataBase() throws SQLException {
			mDB = SQLiteDatabase.openDatabase("/data/data/com.jaldetec.teddydiary_free/databases/"
					+ DB_BACKUP_FILENAME, null, SQLiteDatabase.OPEN_READWRITE);
			return mDB;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db
					.execSQL("CREATE TABLE "
							+ "DiaryTag"
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "DiaryFlag"
							+ " INTEGER,"
							+ "DiaryName"
							+ " TEXT,"
							+ "DiaryTitle"
							+ " TEXT,"
							+ "MediaType"
							+ " TEXT,"
							+ "MediaPath"
							+ " TEXT,"
							+ "DiaryTag"
							+ " TEXT,"
							+ "Weather"
							+ " TEXT,"
							+ "Mood"
							+ " INTEGER,"
							+ "PreviewPath"
							+ " TEXT"
							+ ");");

			db
					.execSQL("CREATE TABLE "
							+ "Image"
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "Title"
							+ " TEXT,"
							+ "ImagePath"
							+ " TEXT,"
							+ "Exist"
							+ " INTEGER"
							+ ");");
			db
					.execSQL("CREATE TABLE "
							+ "Preview"
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "DiaryName"
							+ " TEXT,"
							+ "Type"
							+ " TEXT,"
							+ "Height"
							+ " INTEGER,"
							+ "Width"
							+ " INTEGER,"
							+ "Content"
							+ " MEMO"
							+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Closes the direct connection and the helper's own connection together, but only when
		 * openDataBase has succeeded at least once.
		 */
		@Override
		public synchronized void close() {
			if (mDB != null) {
				mDB.close();
				super.close();
				mDB = null;
			}
		}
	}

}
