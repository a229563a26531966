package com.jaldetec.teddydiary_free.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Drives one backup run: picks the diaries in a date range, zips the exported backup database plus
 * each diary's media folder into one file, and reports back through the caller's Handler (4 done,
 * 5 cancelled or nothing to do, 6 failed and acknowledged).
 */
public class Backup
{
	private String mRealStartTitle = null;
	private String mRealEndTitle = null;
	private String mBackupFileTitle = null;
	private String mRangeStringInMsg = null;
	private String mAppName = null;
	private String mOutFolderPath = null;
	private boolean mbDeleteSrcData = false;
	private Handler mHandler = null;
	private ProgressDialog mProgressDialog = null;
       
    public Backup() 
	{
		// Derives the folder name from the diary root: the text after the last '.' with the
		// trailing separator dropped, so the backup folder becomes "<external
		// storage>/TeddyDiary_Free_backup".
		mAppName = "/sdcard/.TeddyDiary_Free/";
		int start_index = mAppName.lastIndexOf(".");
        int end_index = mAppName.length();
        if(mAppName.endsWith(File.separator))
        {
        	end_index -= 1;
        }
        
		mAppName = mAppName.substring(start_index + 1, end_index);
		mOutFolderPath = Environment.getExternalStorageDirectory().toString() + "/" + mAppName + "_backup";
	}
    
	/**
	 * Get the backup save path folder.
	 *  
	 * @return String.
	 */
	public String getBackupSaveFolderPath()
	{
		return mOutFolderPath;
	}
	
	/**
	 *  Get the backup file path.
	 *  
	 * @return String.
	 */
	public String getBackupFilePath()
	{
		return mOutFolderPath + File.separator + mBackupFileTitle;
	}
	
	 /**
     * Backup the diary between start and end date. 
     * 
     * @param context			The Context which create the task.
     * @param fromDate			The date of the first diary which will be backed up.
     * @param endDate			The date of the last diary which will be backed up.
     * @param bDeleteSrcFiles	If true, the diarys in database which has been backed-up will be deleted.
     * @param handler			The handler to record the work state after finishing.
     * 
     */
    public void backup(Context context, Date fromDate, Date endDate, boolean bDeleteSrcFiles, Handler handler)
    {
    	mHandler = handler;
    	mbDeleteSrcData = bDeleteSrcFiles;
    	// exchange if date error
    	if(fromDate.after(endDate))
    	{
    		Date temp = endDate;
    		endDate = fromDate;
    		fromDate = temp;
    	}
    	
    	// Titles are the date string plus a two-digit suffix; "00" and "99" widen the query to
    	// every entry on the first and last day. Date.getYear() is years since 1900 and getMonth()
    	// is 0-based, hence the +1.
    	String startTitle = Utils.getDate(fromDate.getDate(), fromDate.getMonth() + 1, fromDate.getYear()) + "00";
    	String endTitle = Utils.getDate(endDate.getDate(), endDate.getMonth() + 1, endDate.getYear()) + "99";
    	// If the diary root does not exist nothing happens at all, and the handler gets no
    	// message.
    	File srcFile = new File("/sdcard/.TeddyDiary_Free/"); // check diary root
    	if(srcFile.exists())
    	{
    		File outFolder = new File(mOutFolderPath);
    		if(!outFolder.exists())
    		{
    			outFolder.mkdirs(); // make backup directory
    		}
    		
    		// get diary data by title and query by count
            Cursor cursor = Utils.getDiaryDB(context).getDiary(startTitle, endTitle);
            // A null or empty cursor shows a dialog that reports 5; the method then returns
            // without touching files.
            if(cursor == null || cursor.getCount() <= 0)
            {
            	// no diarys between the date rang
            	showNoEntryDialog(context);
            	if(cursor != null)
            	{
            		cursor.close();
            	}
            }
            else
            {
            	// move to last and get the first real diary title that will be backup
        		cursor.moveToLast();
        		mRealStartTitle = cursor.getString(cursor.getColumnIndex("DiaryName"));
        		// move to first and get the last real diary title that will be backup
        		cursor.moveToFirst();
        		mRealEndTitle = cursor.getString(cursor.getColumnIndex("DiaryName"));
        		
        		// The file name uses the requested range, not the real titles, so the same range
        		// always maps to the same file and triggers the replace prompt. Example:
        		// 2012-01-05..2012-02-10 gives "TeddyDiary_Free20120105_20120210.backup".
        		mBackupFileTitle = mAppName
                					+ (new SimpleDateFormat("yyyyMMdd")).format(Utils.getDateByDiaryTitle(startTitle))
                					+ "_"
                					+ (new SimpleDateFormat("yyyyMMdd")).format(Utils.getDateByDiaryTitle(endTitle))
                					+ ".backup";
                
                mRangeStringInMsg = (new SimpleDateFormat("yyyy/MM/dd")).format(Utils.getDateByDiaryTitle(startTitle))
                					+ "-"
                					+ (new SimpleDateFormat("yyyy/MM/dd")).format(Utils.getDateByDiaryTitle(endTitle));
                // mRealStartTitle and mRealEndTitle must be set before the task starts, because
                // the task re-queries and exports with them.
                cursor.close();
                
                // note here is must get mRealStartTitle and mRealEndTitle
        		File backupFile = new File(mOutFolderPath + File.separator + mBackupFileTitle);
        		if(!backupFile.exists())
        		{
        			createBackupFile(context);
        		}
        		else
        		{
        			// An existing file of the same name is only overwritten after the user
        			// confirms.
        			showReplaceDialog(context);
        		}
            }
    	}
    }
       
	private void showNoEntryDialog(Context context)
	{
		// show the no diarys in date exception.
        (new AlertDialog.Builder(context))
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(R.string.backup_no_diary_in_dates)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// just send cancel back
					mHandler.sendEmptyMessage(Utils.MSG_BACKUP_CANCLE);
				}
			})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					mHandler.sendEmptyMessage(Utils.MSG_BACKUP_CANCLE);				
				}
			})
			.show();
	}
	
	private void showReplaceDialog(Context context)
	{
		(new AlertDialog.Builder(context))
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getString(R.string.replace_backupFile_question, mRangeStringInMsg))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// A negative haveSpace() means storage cannot be used at all; the zip step
					// separately treats any non-zero value as no room.
					if(Utils.haveSpace() < 0)
					{
						Utils.showErrDialog(context);
					}
					else
					{
						createBackupFile(context);	
					}
				}
			 })
	         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	         {
	        	 public void onClick(DialogInterface dialog, int which) 
	        	 {
	        		 mHandler.sendEmptyMessage(Utils.MSG_BACKUP_CANCLE);
	        	 }
	         })
	         .setCancelable(true)
	         .setOnCancelListener(new DialogInterface.OnCancelListener() 
	         {
	        	 public void onCancel(DialogInterface dialog) 
	        	 {
	        		 mHandler.sendEmptyMessage(Utils.MSG_BACKUP_CANCLE);
	        	 }
	         })
	         .show();
	}
	
	/**
	 * The progress dialog is indeterminate and not cancelable; it stays open until onPostExecute
	 * closes it.
	 */
	private void createBackupFile(Context context)
	{
		// create a new progressdialog
		mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.backup_wait, ""), true, false);
		
		// start backup file
		BackupTask task = new BackupTask(context);
		task.execute();
	}
	
	/**
	 * Moves the exported Backup.db from app storage to the diary root so it can be zipped, then
	 * deletes the source; a missing source is skipped silently.
	 */
	private void copyBackupDbtoLocal()throws IOException
	{
        // copy the backup db from the application's data folder to the diary folder.
		File backupDBFile = new File("/data/data/com.jaldetec.teddydiary_free/databases/Backup.db");
		if(backupDBFile.exists())
		{
			InputStream myInput = new FileInputStream(backupDBFile);
			String outFileName = "/sdcard/.TeddyDiary_Free/Backup.db";
			OutputStream myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			try
			{
				while ((length = myInput.read(buffer)) > 0) 
				{
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
			}
			finally
			{
				myOutput.close();
				myInput.close();
			}
			buffer = null;
			
			boolean rtn = backupDBFile.delete();
			Utils.outLog("rtn = " + rtn);
		}
	}
	
	/**
	 * Compress a file or directory into the zip stream.
	 * 
	 * @param folderString :	Parent folder path, ending with a separator.
	 * @param fileString :		Name of the file or folder inside the parent folder, used as entry name.
	 * @param zipOutputStream :	The zip stream to write to.
	 * 
	 * @return 0 on success, -1 if the stream is null, -2 if there is no free space.
	 */
	private int ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputStream)throws Exception
    {
		int rCode = -1;
        if(zipOutputStream == null)
        {
        	return rCode;
        }
        
        // Checked before every entry, so running out of space partway stops the archive at the
        // next file rather than after it.
        if(Utils.haveSpace() != 0)
        {
        	rCode = -2;
        	return rCode;
        }
              
        File file = new File(folderString + fileString);
        if (file.isFile())
        {
            ZipEntry zipEntry =  new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            try
            {
                zipOutputStream.putNextEntry(zipEntry);

                int len;
                byte[] buffer = new byte[4096];

                while((len = inputStream.read(buffer)) != -1)
                {
                    zipOutputStream.write(buffer, 0, len);
                }

                zipOutputStream.closeEntry();
            }
            finally
            {
                inputStream.close();
            }
        }
        else
        {
            // A path that is neither a file nor a listable folder gives a null list here.
            String fileList[] = file.list();
            // If the folder is empty, add an entry for the folder itself
            if(fileList.length <= 0)
            {
            	// An empty folder still gets a "name/" entry so it is recreated on restore.
            	ZipEntry zipEntry =  new ZipEntry(fileString + File.separator);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.closeEntry();
            }

            // add each file and folder in the folder
            for (int i = 0; i < fileList.length; i++) 
            {
                // A no-space result inside a subfolder stops the folder and is passed up.
                rCode = ZipFiles(folderString, fileString + File.separator + fileList[i], zipOutputStream);
                if(rCode != 0)
                {
                	return rCode;
                }
            }
        }     
        
        rCode = 0;
        return rCode;
    }   
       
	/**
	 * Codes are negative on failure; onPostExecute maps them to messages and deletes the partial
	 * archive.
	 */
	class BackupTask extends AsyncTask<Void, String, Integer>
	{		
		private static final int BACKUP_OK = 0;
		private static final int NO_FREESPACE = -1;
		private static final int ZIP_FAILED = -2;
		
		Context mContext = null;
		
		BackupTask(Context context)
		{
			mContext = context;
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			if(Utils.haveSpace() != 0)
			{
				return NO_FREESPACE;
			}
			
			// backup db to local device.
			BackupDB exportDb = new BackupDB(mContext);
			// Exports the exact real range into a separate Backup.db before anything is zipped.
			exportDb.exportDbToBackup(mRealStartTitle, mRealEndTitle);
			exportDb.close();
			
			try{
				copyBackupDbtoLocal();
			}catch(IOException e){
				e.printStackTrace();
				return ZIP_FAILED;
			}
			
			// create backup file by zip the files
			File outFolder = new File(mOutFolderPath);
			Cursor cursor = Utils.getDiaryDB(mContext).getDiary(mRealStartTitle, mRealEndTitle);
			if(cursor != null && cursor.getCount() > 0)
			{
				// create zip file
				ZipOutputStream outZip = null;
				try{
					File outputFile = new File(outFolder, mBackupFileTitle);
					FileOutputStream outputStream = new FileOutputStream(outputFile);
					outZip = new ZipOutputStream(outputStream);
					int rCode;
					
					//add backupDB to zip file
		        	File backupDBFile = new File("/sdcard/.TeddyDiary_Free/Backup.db");
					if(backupDBFile.exists()){
						// The entry name is only "Backup.db", relative to the diary root.
						rCode = ZipFiles(backupDBFile.getParent() + File.separator, backupDBFile.getName(), outZip);
			        	if(rCode == -2){
			        		outZip.finish();
							outZip.close();
							cursor.close();

			        		return NO_FREESPACE;
			        	}
			        	// The copied Backup.db is removed once it is in the archive, so it is not
			        	// left beside the diaries.
			        	backupDBFile.delete();
					}
					
					// Rows are read from the position the query left, which is taken as the first
					// row; entries with a null title are skipped.
					do 
					{
						String diaryTitle = cursor.getString(cursor.getColumnIndex("DiaryName"));
		                if(diaryTitle != null)
		                {
		                	// send the progress message.
		                	// diaryTitle means the date.
		                	String curProgress = "(" + (cursor.getPosition() + 1) + "/" + cursor.getCount() + ")";
		                	publishProgress(new String[]{diaryTitle, curProgress});
		                	
		                	String mediaPath = "/sdcard/.TeddyDiary_Free/" + diaryTitle + "~mp" + "/";
		            		File mediaFolder = new File(mediaPath);
		            		
		            		if(mediaFolder.exists())
							{
		            			// Media folders go in under their own name, "<title>~mp/...", next
		            			// to Backup.db.
		            			rCode = ZipFiles(mediaFolder.getParent() + File.separator, mediaFolder.getName(), outZip);
			            		if(rCode == -2)
			                	{
			        				outZip.finish();
			        				outZip.close();
			        				cursor.close();
			            			return NO_FREESPACE;
			                	}
		                	}
		                }
					}while(cursor.moveToNext());
					
					outZip.finish();
					outZip.close();
				}catch(Exception e){
					e.printStackTrace();
					cursor.close();
					try{
						if(outZip != null) outZip.close();
					}catch(IOException e1){
					}
					return ZIP_FAILED; // zip failed
				}
				
				// try to delete the source data from database
				if(mbDeleteSrcData)
				{
					cursor.moveToFirst();
					Utils.getDiaryDB(mContext).beginTransation();
					
					do
					{
						String diaryTitle = cursor.getString(cursor.getColumnIndex("DiaryName"));
		                if(diaryTitle != null)
		                {
		                	String mediaPath = "/sdcard/.TeddyDiary_Free/" + diaryTitle + "~mp" + "/";
		                	
		                	// delete diary in database
		                	Utils.getDiaryDB(mContext).deleteDiary(diaryTitle);
		                	
		                	// delete the media file folder
		                	Utils.deleteDirectory(mediaPath);
		                }
					}while(cursor.moveToNext());
					
					Utils.getDiaryDB(mContext).endTransaction();
				}
				cursor.close();
			}
			
			// Success is reported before onPostExecute runs; the finish dialog is shown by the
			// handler.
			mHandler.sendEmptyMessage(Utils.MSG_BACKUP_FINISH);
			
			return BACKUP_OK;
		}
		
		@Override
		protected void onProgressUpdate(String... values) 
		{
			// values[0] is title, values[1] is progress.
			if (mProgressDialog != null) 
			{
				String curDate = (new SimpleDateFormat("yyyy/MM/dd")).format(Utils.getDateByDiaryTitle(values[0]));				
				String showMessage = mContext.getString(R.string.backup_wait, curDate);					
				showMessage = showMessage + " " + values[1]; 
				
				mProgressDialog.setMessage(showMessage);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			closeProgressDialog();
			int message_string_id = -1;
			
			if(result == NO_FREESPACE)
			{
				message_string_id = R.string.backup_no_freespace;
			}
			else if(result == ZIP_FAILED)
			{
				message_string_id = R.string.backup_failed;
			}
			
			// Failure codes map to positive resource IDs and success leaves -1, so only failures
			// delete the output file and show an error.
			if(message_string_id > 0)
			{
				File file = new File(mOutFolderPath + File.separator + mBackupFileTitle);
				if(file.exists())
				{
					file.delete();
				}
			
				 //Create a dialog to show info.
				(new AlertDialog.Builder(mContext))
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(message_string_id)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							mHandler.sendEmptyMessage(Utils.MSG_BACKUP_FAILED);
						}
					})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() 
					{
						public void onCancel(DialogInterface dialog) 
						{
							mHandler.sendEmptyMessage(Utils.MSG_BACKUP_FAILED);					
						}
					})
					.show();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Clearing the field makes a second call a no-op.
	 */
	private synchronized void closeProgressDialog()
	{
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
