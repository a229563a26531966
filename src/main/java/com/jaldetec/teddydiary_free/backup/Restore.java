/*
 * Restores diaries from a zip backup into the live diary database and the app's folder on the SD
 * card. restore checks free space, unzips into a temporary folder, copies the archived Backup.db
 * into the databases folder and reads its diary list through BackupDB. For each diary whose "~mp"
 * media folder is in the archive, it moves the folder into place and replaces that diary's rows,
 * images and previews in the main database inside one DBAdapter transaction. Afterwards it deletes
 * the copied Backup.db and the temporary folder and reports the outcome to the caller's Handler.
 * Per-call state is kept in static fields, so only one restore should run at a time.
 */
package com.jaldetec.teddydiary_free.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.database.DBAdapter;
import com.jaldetec.teddydiary_free.database.DbDiaryItem;
import com.jaldetec.teddydiary_free.database.ImageItem;
import com.jaldetec.teddydiary_free.database.PreviewItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Restore {
	private static final String RESTORE_TEMP_FOLDER_NAME = "temp_";

	private static String mTempFolderName = null;
	private static Handler mHandler = null;
	public static void restore(Context context,String sourcepath, Handler handler)
	{
		mHandler = handler;
		File bakfile = new File(sourcepath);
		// Returns 0 for a missing file, so the space check then only asks for the fixed margin and
		// the unzip step below is skipped.
		long fileSize = getFileSizes(bakfile);
		long avaliableSize = Utils.readSDCard();
		// require 50 MB of free space beyond the backup size
		if (avaliableSize > fileSize + Utils.MINIMUM_SPACE*1024*1024)
		{
			long dateTaken = System.currentTimeMillis();     
			// The millisecond timestamp gives each run its own folder; a leftover folder with the
			// same name is cleared first.
			mTempFolderName = "/sdcard/.TeddyDiary_Free/" + RESTORE_TEMP_FOLDER_NAME + Long.toString(dateTaken); 
			File tempFolder = new File (mTempFolderName);
			if (tempFolder.exists()){
				Utils.deleteDirectory(mTempFolderName);
			}
			tempFolder.mkdirs();

			boolean bUnZipOk = false;
			long time1 = System.currentTimeMillis();
			if (bakfile.exists())
			{
				try{
					Utils.unzip(sourcepath, mTempFolderName);
					bUnZipOk = true;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			long time2 = System.currentTimeMillis();
			Utils.outLog("restore unzip " + (time2 - time1));
			// If unzipping fails, no Backup.db is copied, so BackupDB opens an older file or
			// creates an empty one, and an empty file gives an empty diary list.
			if (bUnZipOk){
				try {
					copyDbFiletoSystem(mTempFolderName + File.separator + BackupDB.DB_BACKUP_FILENAME);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			BackupDB backupDB = new BackupDB(context);
			Cursor cursor = backupDB.getAllDiarys();	
			ArrayList<DbDiaryItem> diaryList = new ArrayList<DbDiaryItem>();
			// Every row is read into memory and the backup cursor is closed before any write to
			// the main database.
			if ((cursor != null) && (cursor.getCount() > 0))
			{
				cursor.moveToFirst();
				do
				{ 
					DbDiaryItem rowData = new DbDiaryItem();
					rowData.setDiaryName(cursor.getString(cursor.getColumnIndex("DiaryName")));
					rowData.setDiaryTitle(cursor.getString(cursor.getColumnIndex("DiaryTitle")));
					rowData.setDiaryType(cursor.getString(cursor.getColumnIndex("MediaType")));
					rowData.setDiaryPath(cursor.getString(cursor.getColumnIndex("MediaPath")));
					diaryList.add(rowData);
				}while (cursor.moveToNext());
			}
			if (cursor != null){
				cursor.close();
			}
			DBAdapter db = Utils.getDiaryDB(context);
			db.beginTransation();
			if (diaryList.size() > 0){
				for (int i=0;i<diaryList.size();i++)
				{
					DbDiaryItem diaryItem = diaryList.get(i);
					String title = diaryItem.getDiaryName();

					// The archive holds each diary's media in a folder named after the diary plus
					// "~mp".
					String tempPath = mTempFolderName + File.separator + title + "~mp";
					File imageFile = new File(tempPath);
					// Both paths are checked after canonicalising, so a name that resolves outside
					// its base is skipped. For example, the name "../x" makes the destination
					// "/sdcard/.TeddyDiary_Free/../x~mp", which becomes "/sdcard/x~mp" and does
					// not start with the base folder.
					if (imageFile.exists()
							&& isWithin(new File(mTempFolderName), imageFile)
							&& isWithin(new File("/sdcard/.TeddyDiary_Free/"),
									new File("/sdcard/.TeddyDiary_Free/" + title + "~mp")))
					{
						tempPath = "/sdcard/.TeddyDiary_Free/" + title + "~mp";
						File imageFile2 = new File(tempPath);
						if (imageFile2.exists()){
							Utils.deleteDirectory(tempPath);
						}else
							imageFile2.mkdirs();
						imageFile.renameTo(imageFile2);
						// The diary row and its image rows are deleted before the backup's rows
						// are inserted, so a diary restored over an existing one is replaced
						// rather than duplicated.
						db.deleteDiary(title);
						db.insertDiary(diaryItem);	
						db.deleteImageByTitle(title);
						cursor = backupDB.getImageInDiary(diaryItem.getDiaryName());

						if(cursor != null && cursor.getCount() > 0)
						{
							String content;
							ImageItem imageItem;
							do
							{
								content = cursor.getString(cursor.getColumnIndex("ImagePath"));
								imageItem = new ImageItem();
								imageItem.setTitle(title);
								imageItem.setPath(content);
								db.insertImage(imageItem);
							}while (cursor.moveToNext());
						}	
						if (cursor != null){
							cursor.close();
						}
						cursor = backupDB.getPreview(title);
						PreviewItem pitem;
						if(cursor != null && cursor.getCount() > 0)
						{				
							// One PreviewItem is reused for every row; each insertPreview call
							// uses the values set just before it, and Height and Width are not
							// copied.
							pitem = new PreviewItem();
							do
							{
								pitem.setType(cursor.getString(cursor.getColumnIndex("Type")));
								pitem.setContent(cursor.getString(cursor.getColumnIndex("Content")));
								pitem.setDiaryName(title);
								db.insertPreview(pitem);
							}while (cursor.moveToNext());
						} 
						if (cursor != null){
							cursor.close();
						}
					}
				}
			}
			db.endTransaction();
			time1 = System.currentTimeMillis();
			Utils.outLog("restore insert db " + (time1 - time2));
			if (backupDB != null){
				backupDB.close();
			}
			// Deletes the copied backup database after closing it, so the next run's BackupDB does
			// not reopen stale rows.
			File tempfile = new File("/data/data/com.jaldetec.teddydiary_free/databases/" + BackupDB.DB_BACKUP_FILENAME);
			if (tempfile.exists()){	
				tempfile.delete();
			}
			if (tempFolder.exists()){
				Utils.deleteDirectory(mTempFolderName);	 
			}
			// Sent whenever the space check passes, even if unzipping or copying failed.
			mHandler.sendEmptyMessage(Utils.MSG_RESTORE_FINISH);
		}
		else
		{
			mHandler.sendEmptyMessage(Utils.MSG_RESTORE_NOFREESPACE);
		}

	}

	/**
	 * Does nothing when the archive had no Backup.db; otherwise it overwrites the file in the
	 * databases folder in 1 KB chunks until read returns -1 at end of file.
	 */
	private static void copyDbFiletoSystem(String filePath) throws IOException {    
		File f = new File(filePath);
		if (!f.exists()) {
			return;
		}

		InputStream myInput = new FileInputStream(f);
		String outFileName = "/data/data/com.jaldetec.teddydiary_free/databases/" + BackupDB.DB_BACKUP_FILENAME;
		File fDb = new File(outFileName);
		if (!fDb.exists()) {
		};

		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}  

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Adds a trailing separator to the base so that "/a/b" does not count as containing "/a/bc";
	 * if either path cannot be resolved, the file is treated as outside.
	 */
	private static boolean isWithin(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uses available() on a fresh stream, which for a regular file gives its length in bytes.
	 */
	private static long getFileSizes(File f){
		long s=0;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			try {
				s= fis.available();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
}
