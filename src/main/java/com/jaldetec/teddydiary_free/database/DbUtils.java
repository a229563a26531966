package com.jaldetec.teddydiary_free.database;

import android.util.Log;

/**
 * @class: DbUtils
 * @summary: provide common variables and methods for database
 */
public class DbUtils {
	
	public static final int DATABASE_VERSION = 1;  //Database version
	public static final String KEY_ID = "_id";     //Row ID In Diary Table
	public static final String KEY_DIARYNAME = "DiaryName";    //Diary Name Column Key In Diary Table
	public static final String KEY_DIARYTITLE = "DiaryTitle";  //Diary Title Column Key In Diary Table
	public static final String KEY_DIARYTYPE = "MediaType";    //Diary Media Type Column Key In Diary Table
	public static final String KEY_DIARYPATH = "MediaPath";    //Diary Media Path Column Key In Diary Table
	public static final String KEY_DIARYTAG = "DiaryTag";      //Diary Tag Column Key In Diary Table
	public static final String KEY_WEATHER = "Weather";        //Diary Weather Column Key In Diary Table
	public static final String KEY_MOOD = "Mood";              //Diary Mood Column Key In Diary Table
	public static final String KEY_PREVIEW = "PreviewPath";    //Diary PreviewPath Column Key In Diary Table
	public static final String KEY_EXIST = "Exist";            //Image Exist Column Key in Image Table
	public static final String KEY_PATH = "ImagePath";         //Image Path Column Key in Image Table
	public static final String KEY_CONTENT = "Content";        //Text Content Column Key In Preview Table
	public static final String KEY_HEIGHT = "Height";          //Text Height Column Key In Preview Table
	public static final String KEY_WIDTH = "Width";            //Text Width Column Key In Preview Table
	public static final String KEY_TYPE = "Type";              //Text Type Column Key In Preview Table
	public static final String KEY_FLAG = "DiaryFlag";         //Diary Flag Column Key In Diary Table
	public static final String KEY_TITLE = "Title";            //Image Title Column Key in Image Table
	/**
	 * Separates entries inside a single text column, such as the diary tag list and the MediaItem
	 * file-name list, so no entry may contain it.
	 */
	public static final String KEY_SEPERATOR = "~";            //Key Seperator
	/**
	 * The diary table's name is the same string as the KEY_DIARYTAG column name.
	 */
	public static final String DIARY_TABLE = "DiaryTag";       //Diary Table In Diary DB
	public static final String IMAGE_TABLE = "Image";          //Image Table In Diary DB
	public static final String PREVIEW_TABLE = "Preview";      //Text Table In Preview DB
	/**
	 * This is a fixed absolute path inside the package's private data directory, so it only
	 * matches if the package name stays com.jaldetec.teddydiary_free.
	 */
	public static final String DB_PATH = "/data/data/com.jaldetec.teddydiary_free/databases/"; //DB Path
	public static final String DIARYDB_NAME = "Diary.db";      //Diary DB Name
	/**
	 * The column order here is Flag, Name, Title, Type, Path, Tag, Weather, Mood, Preview. Code
	 * that reads columns by index depends on this order.
	 */
	public static final String DIARYDB_CREATE =
		      "CREATE TABLE " + DIARY_TABLE + " (" +
			  KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			  KEY_FLAG + " INTEGER," + 
			  KEY_DIARYNAME + " TEXT," +
			  KEY_DIARYTITLE + " TEXT," +
			  KEY_DIARYTYPE + " TEXT," +
			  KEY_DIARYPATH + " TEXT," +
			  KEY_DIARYTAG + " TEXT," +
			  KEY_WEATHER + " TEXT," +
			  KEY_MOOD + " INTEGER," +
			  KEY_PREVIEW + " TEXT" + ");";	      
	
	/**
	 * Exist is stored as an INTEGER and matches ImageItem.mExist, which defaults to 1.
	 */
	public static final String IMAGEDB_CREATE =
		      "CREATE TABLE " + IMAGE_TABLE + " (" +
			  KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			  KEY_TITLE + " TEXT," +
			  KEY_PATH + " TEXT," +
			  KEY_EXIST + " INTEGER" + ");";
	
	/**
	 * MEMO isn't a native SQLite type, but SQLite accepts it and gives the column NUMERIC
	 * affinity.
	 */
	public static final String PREVIEWDB_CREATE =
		      "CREATE TABLE " + PREVIEW_TABLE + " (" +
			  KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			  KEY_DIARYNAME + " TEXT," +
			  KEY_TYPE + " TEXT," +
			  KEY_HEIGHT + " INTEGER," +
			  KEY_WIDTH + " INTEGER," +
			  KEY_CONTENT + " MEMO" + ");";		
	
	/**
	 * Logs at debug level under the given tag and adds "****" plus a newline so entries stand out.
	 */
	public static void WMLog(String className, String message) {
		Log.d(className, message + "****\n");
	}

}
