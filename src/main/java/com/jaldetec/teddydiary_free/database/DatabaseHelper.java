package com.jaldetec.teddydiary_free.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldetec.teddydiary_free.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper that opens the diary SQLite database, creating it when it does not exist yet.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private String TAG =  "WM TEST *****DatabaseHelper***";
	
	private String dbName = null;
	private SQLiteDatabase myDataBase = null;
	
	
	public DatabaseHelper(Context context, String dbname) 
	{
		// Version 1 with empty onCreate and onUpgrade, so the tables are never created or upgraded
		// through these callbacks.
		super(context, dbname, null, DbUtils.DATABASE_VERSION);
		dbName = dbname;
		
		//Write a database to the system...
		try {
			// An I/O failure is only printed, leaving the helper without a usable database. A copy
			// failure inside createDataBase is thrown as an Error instead.
			createDataBase();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Creates an empty database on the system and fills it from the SD card copy,
	 * or with fresh tables when there is no copy.
	 * */
	public void createDataBase() throws IOException 
	{
		File dir = new File("/data/data/com.jaldetec.teddydiary_free/databases/");
		if(!dir.exists()){
			dir.mkdir();
		}
		//Check that the database exists here.
		boolean dbExist = checkDataBase( );
		//If the database exists, do not create a database
		if (!dbExist) 
		{
			//Creates an empty database in the default location, which is then overwritten
			this.getReadableDatabase();
			
			try 
			{
				copyDbFromLocal();
			}
			catch (IOException e) 
			{
				throw new Error("Error copying database");	
			}
		}
		// Closes the handle opened for the copy; open() must be called afterward to get a writable
		// handle.
		this.close();
	}

	
	
	
	/**
	 * Check if the database already exist to avoid re-copying the file for each
	 * execution.
	 * return true if it exists
	 * return false if it doesn't exist
	 * */
	public boolean checkDataBase() 
	{	
		SQLiteDatabase checkDB = null;
		
		boolean exists = false;
		try 
		{
			checkDB = SQLiteDatabase.openDatabase("/data/data/com.jaldetec.teddydiary_free/databases/Diary.db", null, SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e) 
		{
			//database doesn't exist yet.
		}
		if (checkDB != null) 
		{
			exists = true;
			checkDB.close();
		}
		return exists; 
	}
	
	
	/**
	 * Restores the backup from the SD card when present. Otherwise it creates the three tables,
	 * only if this helper was built for "Diary.db". The restored file replaces the empty one byte
	 * for byte.
	 */
	private void copyDbFromLocal() throws IOException
	{
		File file = new File("/sdcard/.TeddyDiary_Free/Diary.db");
		String outFileName = "/data/data/com.jaldetec.teddydiary_free/databases/Diary.db";
		
		
		if(file != null && file.exists()){
			InputStream myInput = new FileInputStream(file);
			//Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			
			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// The loop stops on -1 at end of file; read() never returns 0 for a non-empty buffer.
			while ((length = myInput.read(buffer))>0)
			{
				myOutput.write(buffer, 0, length);
			}
			
			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}else{
			if( dbName.equalsIgnoreCase("Diary.db")){
				// This handle stays open in myDataBase until close() in createDataBase releases
				// it.
				myDataBase = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
				myDataBase.execSQL("CREATE TABLE DiaryTag (_id INTEGER PRIMARY KEY AUTOINCREMENT, DiaryFlag INTEGER,DiaryName TEXT,DiaryTitle TEXT,MediaType TEXT,MediaPath TEXT,DiaryTag TEXT,Weather TEXT,Mood INTEGER,PreviewPath TEXT);");
				myDataBase.execSQL("CREATE TABLE Preview (_id INTEGER PRIMARY KEY AUTOINCREMENT, DiaryName TEXT,Type TEXT,Height INTEGER,Width INTEGER,Content MEMO);");
				myDataBase.execSQL("CREATE TABLE Image (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,ImagePath TEXT,Exist INTEGER);");
			}
		}
			
	}
	
	public SQLiteDatabase openDataBase() throws SQLException 
	{
		//Open the database
		myDataBase = SQLiteDatabase.openDatabase("/data/data/com.jaldetec.teddydiary_free/databases/Diary.db", null, SQLiteDatabase.OPEN_READWRITE);
		 
		return myDataBase; 
	}
	
	public SQLiteDatabase getDB()
	{
		// Null until openDataBase() has run, and null again after close().
		return myDataBase;
	}
	
	
	@Override
    public synchronized void close() 
	{
	    if (myDataBase != null) 
	    {
	    	Utils.outLog("myDatabaseHelper", "Close DB");
	    	myDataBase.close();
	    	myDataBase = null;
	    }
	    super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	
	}
	
}
