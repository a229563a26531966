/*
 * Wraps the diary SQLite database that DatabaseHelper opens and provides insert, query, update and
 * delete calls on its three tables: DiaryTag holds entries, Preview holds per-entry preview rows
 * and Image holds image records. Entries are keyed by DiaryName, which matches Preview.DiaryName
 * and, on deletion, Image.Title, so renames and deletes work through several tables in turn.
 * open() must run after construction and before any other call, because every method uses the db
 * field it sets. Most query methods return cursors already moved to the first row, and the caller
 * must close them.
 */
package com.jaldetec.teddydiary_free.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class DBAdapter {

    /**
     * Each DBAdapter has its own helper, so close() closes the database this adapter opened.
     */
    public DatabaseHelper DBHelper;
    
    private final Context context; 
    private SQLiteDatabase db;
    
    /**
     * True from beginTransation until endTransaction succeeds, so an endTransaction with no
     * matching begin does nothing.
     */
    private boolean bONTransaction = false;
    
    public static final int THUMB_DISPLAY = 0; 
    public static final int FULL_DISPLAY = 0; 
    
    
    public DBAdapter(Context ctx) 
    {
    	context = ctx;
        // Building the helper already checks for Diary.db, copies or creates it, and closes it
        // again, so no connection is held until open() is called.
        DBHelper = new DatabaseHelper(context, "Diary.db");
    }
        
    public DBAdapter open() throws SQLException 
    {
        // db stays null until this runs, and every other method depends on it.
        db = DBHelper.openDataBase();
        return this;
    }
    
        
	public SQLiteDatabase getDB(){
		// Returns the helper's current reference, which is the object open() stored in db, or null
		// after close().
		return DBHelper.getDB();
	}
	
    public void close() 
    {
        DBHelper.close();
    }

    private long getTableCount(String tablename)
    {
    	String sql = "SELECT " + "COUNT(*)" + " FROM " + tablename;
    	SQLiteStatement statement = db.compileStatement(sql);
    	long count = statement.simpleQueryForLong();
    	DbUtils.WMLog("wmtest***gettablecount******", "***" + count);
    	// Adds one to the real row count, so a table with 5 rows yields 6.
    	return count + 1;
    }
	
    /**
     * Sets the flag of every diary entry.
     */
    public boolean setAllDiaryFlag(boolean flag)
    {
    	// DiaryFlag is stored as an integer: true becomes 1 and false becomes 0.
    	int dbvalue;
		if(flag){
			dbvalue = 1;
		}else{
			dbvalue = 0;
		}
				ContentValues args = new ContentValues();
				args.put("DiaryFlag", dbvalue);
				// A null where clause updates every row, so the result is false only when DiaryTag
				// is empty.
				return db.update("DiaryTag", args, null , null) > 0;
    }
    
    /**
     * Deletes every diary entry with the given flag.
     */
    public boolean deleteSomeDiary(int flag)
    {
    	boolean succeed = true;
    	// The cursor gives the names to delete, and each deleteDiary call also removes that
    	// entry's Preview and Image rows.
    	Cursor cur = getDiary(flag);
		if( cur != null && cur.moveToFirst())
		{
			do	{
				String dbname = cur.getString(cur.getColumnIndex("DiaryName"));
				boolean deleted = deleteDiary(dbname);
				// succeed becomes false at the first failed deletion and stays false, but the loop
				// keeps deleting the remaining entries; an empty result returns true.
				if( succeed && deleted )
				{
					succeed = true;
				}
				else
				{
					succeed = false;
				}
			}while (cur.moveToNext());
		}
		if( cur != null)
		{
			// The cursor is closed whether or not any rows matched.
			cur.close();
		}
		return succeed;
    }
    
    /**
     * DiaryTag manage
     * @param diary
     * @return row id of the inserted entry
     */
    public long insertDiary(DbDiaryItem diary)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("DiaryFlag", diary.getFlag());
        initialValues.put("DiaryName", diary.getDiaryName());
        initialValues.put("DiaryTitle", diary.getDiaryTitle());
        initialValues.put("MediaType", diary.getDiaryType());
        initialValues.put("MediaPath", diary.getDiaryPath());
        initialValues.put("DiaryTag", diary.getDiaryTag());
        initialValues.put("Mood", diary.getMood());
        initialValues.put("Weather", diary.getWeather());
        initialValues.put("PreviewPath", diary.getPreviewPath());
        
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        return db.insert("DiaryTag", null, initialValues);
    }
    
    public Cursor getDiary(String Diaryname) throws SQLException 
    {
        // This is a distinct query over all columns. The cursor is moved to the first row so
        // callers can read at once; on no match moveToFirst fails and the cursor holds no row.
        Cursor mCursor = db.query(true, "DiaryTag", null, 
        		"DiaryName" + " =? " , new String[] {Diaryname}, null , null, null , null);
        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getDiaryByDate(String sday) throws SQLException 
    {
    	String sql= "SELECT * FROM " + "DiaryTag"  +
    				" WHERE " + "DiaryName"
    				+ " LIKE ? " +
    				"ORDER BY " + "DiaryName" + " DESC ";
        // A prefix match: sday "abc" matches every DiaryName that starts with "abc", newest name
        // first. Any % or _ inside sday also act as wildcards.
        Cursor cursor = db.rawQuery(sql, new String[] {sday + "%"});
        if(cursor != null)
        {
            cursor.getCount();
        	cursor.moveToFirst();
        }
        
        return cursor;
    }
    
    /**
     * Renames a diary entry together with its previews and images.
     */
    public boolean updateDiaryName(String oldname, String newname)
    {
		// Previews and images are renamed before the entry row. Each step runs even when an
		// earlier one changes nothing, and only the DiaryTag update decides the result.
		updatePreview( oldname, newname);
		updateImage(oldname, newname);
	    ContentValues args = new ContentValues();
	    args.put("DiaryName", newname);
	    int ret = db.update("DiaryTag", args, "DiaryName" + " =? " , new String[] {oldname});
	    return ret > 0;
    }

    public Cursor getDiary(int flag) throws SQLException 
    {
        // The int is written straight into the clause; no bound arguments are needed.
        String sql = "DiaryFlag" + "=" + flag;
        Cursor mCursor = db.query(true,"DiaryTag", null, 
        		sql, null, null, null, null, null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    } 
    
    public Cursor getDiary(String fromName, String toName) {
        // Plain string comparison, inclusive at both ends, with results ordered by name
        // descending.
        String sql = "DiaryName" + " >= ? AND " +
                "DiaryName" + " <= ?";
        Cursor mCursor =
                db.query(true, "DiaryTag",null, sql , new String[] {fromName, toName}, null, null, "DiaryName" + " DESC ", null);
        
        if (mCursor != null)
        	mCursor.moveToFirst();
            
        return mCursor;
    }
    
    public Cursor getDiaryPreview(String Diaryname) throws SQLException 
    {
        // Only the PreviewPath column is returned.
        Cursor mCursor = db.query(true, "DiaryTag", new String[] {"PreviewPath"}, 
        		"DiaryName" + " =? " , new String[] {Diaryname}, null , null, null , null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Each non-null field of item adds one condition, and the conditions are joined with OR, so a
     * row matching any of them is returned. Mood and flag are never used.
     */
    public Cursor getDiary(DbDiaryItem item) throws SQLException 
    {
    	String sql = null;
    	String field;
    	int i=0;
    	ArrayList<String> values = new ArrayList<String>();
    	
    	if( item.getDiaryName() != null)
    	{
    		if( i == 0)
    		{
    			sql = "DiaryName" + " = ?";
    		}
    		else
    		{
                field = "DiaryName";
                sql += " OR " + field + " = ?";
            }
            values.add(item.getDiaryName());
    	}
    	
        if(item.getDiaryTitle() != null)
        {
            if(sql == null)
            {
                sql = "DiaryTitle" + " = ?";
            }
            else
            {
            	field = "DiaryTitle";
            	sql += " OR " + field + " = ?";
            	}
            values.add(item.getDiaryTitle());
        }
        
        if(item.getDiaryType() != null)
       {
            if (sql == null) 
            {
                sql = "MediaType" + " = ?";
            }
            else
            {
            	field = "MediaType";
            	sql += " OR " + field + " = ?";
            }
            values.add(item.getDiaryType());
        }
        
        if(item.getDiaryPath() != null)
        {
            if (sql == null) 
            {
                sql = "MediaPath" + " = ?";
            }
            else
            {
            	field = "MediaPath";
            	sql += " OR " + field + " = ?";
            }
            values.add(item.getDiaryPath());
        }
        
        if(item.getDiaryTag() != null)
        {
            if (sql == null) 
            {
                sql = "DiaryTag" + " LIKE ?";
            }
            else
            {
            	field = "DiaryTag";
            	sql += " OR " + field + " LIKE ?";
            }
            // Tag, weather and preview path are matched as substrings. For example, name "a" and
            // tag "b" give "DiaryName = ? OR DiaryTag LIKE ?" with arguments {"a", "%b%"}.
            values.add("%" + item.getDiaryTag() + "%");
        }
        
        if(item.getWeather() != null)
        {
            if (sql == null) 
            {
                sql = "Weather" + " LIKE ?";
            }
            else
            {
            	field = "Weather";
            	sql += " OR " + field + " LIKE ?";
            }
            values.add("%" + item.getWeather() + "%");
        }
        
        if(item.getPreviewPath() != null)
        {
            if (sql == null) 
            {
                sql = "PreviewPath" + " LIKE ?";
            }
            else
            {
            	field = "PreviewPath";
            	sql += " OR " + field + " LIKE ?";
            }
            values.add("%" + item.getPreviewPath() + "%");
        }
        
        // When every field is null, sql stays null and the query returns all rows.
        Cursor mCursor = db.query(true, "DiaryTag", null,
           			   sql, values.toArray(new String[values.size()]), null, null, "DiaryName" + " DESC ", null);

        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getMax()
    {
    	String sql= "SELECT MAX(DiaryName) FROM DiaryTag";
        // The cursor is not moved: it has one row whose single column is the greatest DiaryName,
        // or null when the table is empty, and the caller must move to it first.
        Cursor cur = db.rawQuery(sql, null);

    	return cur;
    }
    
    public Cursor getAllDiarys() 
    {
        // Unlike the single-entry lookups, this cursor is returned unmoved.
        return db.query("DiaryTag", null, null, null, null, null, "DiaryName" + " DESC ");
    } 

    public boolean updateDiary(String rowName, DbDiaryItem item) 
    {
        ContentValues args = new ContentValues();
        
        // The name is written only when it differs from rowName; other text fields are written
        // only when non-null, so null leaves the stored value unchanged.
        if(item.getDiaryName() != null && !item.getDiaryName().equals(rowName))
        	args.put("DiaryName", item.getDiaryName());
        if(item.getDiaryTitle() != null)
        	args.put("DiaryTitle", item.getDiaryTitle());
        if(item.getDiaryType() != null)
        	args.put("MediaType", item.getDiaryType());
        if(item.getDiaryPath() != null)
        	args.put("MediaPath", item.getDiaryPath());
        if(item.getDiaryTag() != null)
        	args.put("DiaryTag", item.getDiaryTag());
        // Mood and DiaryFlag are always written, even when the item did not set them.
        args.put("Mood", item.getMood());
        if(item.getWeather() != null)
        	args.put("Weather", item.getWeather());
        if(item.getPreviewPath() != null)
        	args.put("PreviewPath", item.getPreviewPath());
        args.put("DiaryFlag", item.getFlag());
        
        // On a rename, Preview rows are moved to the new name before the entry itself. Unlike
        // updateDiaryName, Image rows are left unchanged.
        if(item.getDiaryName() != null && !item.getDiaryName().equals(rowName)){
                PreviewItem pitem = new PreviewItem();
                pitem.setDiaryName(item.getDiaryName());
                updatePreview(rowName, pitem);
        }
        return db.update("DiaryTag", args, "DiaryName" + " =? ", new String[] {rowName}) > 0;
    } 

    public boolean updateDiaryFlag(String rowName, int flag) {
        ContentValues args = new ContentValues();
        args.put("DiaryFlag", flag);
        return db.update("DiaryTag", args, "DiaryName" + " =? ", new String[] {rowName}) > 0;
    }
  
    public boolean updateDiaryTag(String rowName, String tag)
    {
    	ContentValues args = new ContentValues();
    	args.put("DiaryTag", tag);
    	return db.update("DiaryTag", args, "DiaryName" + " =? " , new String[] {rowName}) > 0;
    }
    
    public boolean updateDiaryTitle(String rowName, String title)
    {
    	ContentValues args = new ContentValues();
    	args.put("DiaryTitle", title);
    	return db.update("DiaryTag", args, "DiaryName" + " =? " , new String[] {rowName}) > 0;
    }
    
    public boolean updateDiaryMedia(String rowName, String type, String path)
    {
    	ContentValues args = new ContentValues();
    	args.put("MediaType", type);
    	args.put("MediaPath", path);
    	return db.update("DiaryTag", args, "DiaryName" + " =? " , new String[] {rowName}) > 0;
    }
    
    public boolean updateDiaryMood(String rowName, int mood)
	{
	    ContentValues args = new ContentValues();
	    args.put("Mood", mood);
	    return db.update("DiaryTag", args, "DiaryName" + " =? " , new String[] {rowName}) > 0;
	}

    public boolean deleteDiary(String rowName) 
    {
    	boolean succeed = true;
    	// The initial true is overwritten at once; the entry row is deleted before its previews
    	// and images.
    	succeed =  db.delete("DiaryTag", "DiaryName" + " =? ", new String[] {rowName}) > 0;
    	boolean deletepreview = deletePreview(rowName);
    	boolean deleteimg = deleteImageByTitle(rowName);
    	// All three deletes always run, but the result is true only when each one removed at least
    	// one row, so an entry with no previews or images reports false even though its row was
    	// deleted.
    	if( !(succeed && deletepreview && deleteimg ))
    		return false;
    	else
    		return true;
    }    
    /**
     * Deletes the rows of DiaryTag, Preview and Image; the tables stay for later diaries.
     */
    public void deleteAllDiarys() 
    {
    	// Clears all three tables with no condition and returns nothing.
    	db.delete("DiaryTag", null, null);
        deleteAllPreviews();
        deleteAllImages();
    }
    
    /**
     * Preview manage
     * @param item
     * @return row id of the inserted preview
     */
    public long insertPreview(PreviewItem item)
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put("DiaryName", item.getDiaryName());
        initialValues.put("Type", item.getType());
        initialValues.put("Content", item.getContent());
        return db.insert("Preview", null, initialValues);
        
    }
    
    public Cursor getPreview(String Diaryname) throws SQLException
    {
    	Cursor mCursor = db.query(true, "Preview", null, 
        		"DiaryName" + " =? " , new String[] {Diaryname}, null , null, null , null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    	
    	
    }
    
    public Cursor getAllPreviews(){
    	return db.query("Preview", null, null, null, null, null, null);
    }
    public void updatePreview(ArrayList<PreviewItem> itemlist){
    	// An empty list does nothing. Otherwise every item is taken to belong to the first item's
    	// diary: its existing previews are deleted and each item is inserted in list order.
    	if( !itemlist.isEmpty())
    	{
    		String diaryname = itemlist.get(0).getDiaryName();
    		deletePreview(diaryname);
    		for( int i=0; i<itemlist.size(); i++){
    			insertPreview(itemlist.get(i));
    		}
    		
    	}
    	
    }
    
    public boolean updatePreview(String rowName, PreviewItem item){
    	ContentValues args = new ContentValues();
        
        if(item.getDiaryName() != null)
        	args.put("DiaryName", item.getDiaryName());
        if(item.getType() != null)
        	args.put("Type", item.getType());
        if(item.getContent() != null)
        	args.put("Content", item.getContent());
        // Only non-null fields are written, and every Preview row with DiaryName equal to rowName
        // is updated.
        return db.update("Preview", args, "DiaryName" + " =? " , new String[] {rowName}) > 0;
    }
    
    public boolean updatePreview(String oldname, String newname){
    	ContentValues args = new ContentValues();
        if(newname != null)
        	args.put("DiaryName", newname);
        // With a null newname, args is empty, and SQLiteDatabase.update rejects empty values with
        // an IllegalArgumentException.
        return db.update("Preview", args, "DiaryName" + " =? " , new String[] {oldname}) > 0;
    }
   
    public boolean deletePreview(String Name){
    	return db.delete("Preview", "DiaryName" + " =? ", new String[] {Name}) > 0;
    }
    
    public void deleteAllPreviews(){
    	db.delete("Preview", null, null);
    }
    
    public void addColumn(String table, String column, String type){
    	// Table, column and type are joined into the statement as given, since ALTER TABLE takes
    	// no bound arguments.
    	String sql = "ALTER TABLE " + table + " ADD " + column + " " + type;
        db.execSQL(sql);
    }
    
    /**
     * Image manage
     * @return row id of the inserted image
     */
    public long insertImage(ImageItem item){
    	ContentValues initialValues = new ContentValues();
        initialValues.put("Title", item.getTitle());
        initialValues.put("ImagePath", item.getPath());
        initialValues.put("Exist", item.getExist());
        return db.insert("Image", null, initialValues);
    }
    
    public Cursor getImage(String path) throws SQLException{
    	Cursor mCursor = db.query(true, "Image", null, 
        		"ImagePath" + " =? " , new String[] {path}, null , null, null , null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getAllImages(){
    	return db.query("Image", null, null, null, null, null, "Title" + " ASC ");
    	
    }
    
    public boolean updateImage(String rowName, ImageItem item){
    	ContentValues args = new ContentValues();
        
        if(item.getTitle() != null)
        	args.put("Title", item.getTitle());
        if(item.getPath() != null)
        	args.put("ImagePath", item.getPath());
        args.put("Exist", item.getExist());
        // Rows are matched by ImagePath, not by title, and Exist is always written.
        return db.update("Image", args, "ImagePath" + " =? " , new String[] {rowName}) > 0;
    }
    
    public void updateImage(String oldname, String newname){
    	// replace() substitutes oldname anywhere inside Title and then ImagePath on every Image
    	// row: with "abc" to "xyz", a title "abc_1" becomes "xyz_1", and a path holding "abc" in a
    	// folder name changes too.
    	String sql = "UPDATE Image SET Title = replace(Title ,?,?);";
    	db.execSQL(sql, new Object[] {oldname, newname});
    	sql = "UPDATE Image SET ImagePath = replace(ImagePath ,?,?);";
    	db.execSQL(sql, new Object[] {oldname, newname});
    }
    
    public boolean updateImageFlg(String path, int flg){
        ContentValues args = new ContentValues();
        args.put("Exist", flg);
        return db.update("Image", args, "ImagePath" + " =? ", new String[] {path}) > 0;
    }
    
    public boolean deleteImageByPath(String path){
    	return db.delete("Image", "ImagePath" + " =? ", new String[] {path}) > 0;
    }
    
    public boolean deleteImageByTitle(String title) {
        return db.delete("Image", "Title" + " =? ", new String[] {title}) > 0;
    }
    
    public boolean deleteImageByFlag(int flag)
    {
    	// The int flag is written straight into the clause.
    	return db.delete("Image", "Exist" + " = " + flag, null) > 0;
    }
    
    public void deleteAllImages(){
    	db.delete("Image", null, null);
    }
    
    /********Transaction methods********/
    public synchronized void beginTransation(){
    	db.beginTransaction();
    	// The flag is set only after beginTransaction returns, so a failed begin leaves it false.
    	bONTransaction = true;
    }
    
    public synchronized void endTransaction(){
    	
    	if(bONTransaction){
    		try{
    			// Calls between begin and end are always committed; no path here rolls a
    			// transaction back. If ending throws IllegalStateException, the flag stays true.
    			db.setTransactionSuccessful();
    			db.endTransaction();
    			bONTransaction = false;
    		}
    		catch(IllegalStateException e){
    			e.printStackTrace();
    		}
    	}
    }
}
