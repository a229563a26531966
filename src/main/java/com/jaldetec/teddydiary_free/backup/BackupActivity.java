/*
 * Collects a date range and a delete-after-backup choice, then passes them with mHandler to
 * Backup.backup, which runs the work and reports back through that handler. The two dates start
 * from the first and last diary rows, or from today when there are none. The date pickers change
 * those same Date objects in place, so later reads of mStartDate and mEndDate see the picked
 * values. A finish message opens a result dialog that closes the screen, and a failed message
 * closes it at once. A storage-shared broadcast or a negative free-space check shows an error
 * dialog instead.
 */
package com.jaldetec.teddydiary_free.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Activity for backup the diary files.
 *  
 */
public class BackupActivity extends Activity 
{	
	/**
	 * java.util.Date counts years from 1900 while DatePickerDialog uses full years, so 2013 is
	 * stored as getYear() 113 and shown as 113 + 1900.
	 */
	private static final int ORIGIN_YEAR = 1900;
	
	private Button mStartDateButton = null;
	private Button mEndDateButton = null;
	private Button mOkButton = null;
	private ImageView mSelectDeleteBtn = null;
	private TextView mBackupFileSavePathText = null;
	
	private  Date mStartDate = null;
	private  Date mEndDate = null;
	/**
	 * Toggled by the image button. It is sent to Backup as the delete flag and later used as
	 * bRestart in the finish dialog.
	 */
	private boolean mbDeleteSrcData = false;
	
	/**
	 * Created lazily by getBackup(), so the path text, the backup run and the finish dialog all
	 * use one instance; getBackupFilePath() relies on the file title that backup() stored on it.
	 */
	private Backup mBackup = null;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Window features have to be requested before setContentView, so this order is fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.backup_activity);
        findViews();
        setViews();
        
        // Media broadcasts carry a file: URI, so without the data scheme this filter would not
        // match ACTION_MEDIA_SHARED.
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addDataScheme("file");
		
		registerReceiver(mBroadcastReceiver, intentFilter);
    } 
         
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Runs on every return to the screen, so a storage problem that started while the app was
    	// in the background is reported too.
    	if(Utils.haveSpace() < 0)
		{
			Utils.showErrDialog(this);
		}
    }
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if(action.equals(Intent.ACTION_MEDIA_SHARED))
			{
				Utils.showErrDialog(BackupActivity.this);
			}
		}		
	};
		
	@Override
	protected void onDestroy() 
	{	
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);	// Unregister the receiver
		super.onDestroy();
	}


    private void findViews() 
    {
    	mStartDateButton = (Button) findViewById(R.id.startdate_btn);
    	mEndDateButton = (Button) findViewById(R.id.enddate_btn);
    	mOkButton = (Button) findViewById(R.id.ok_btn);
    	mSelectDeleteBtn = (ImageView) findViewById(R.id.select_delete_btn);
    	mBackupFileSavePathText = (TextView) findViewById(R.id.backup_save_path_text);
	}

    private void setViews()
    {
    	// get start and end date
    	Cursor c = Utils.getDiaryDB(this).getAllDiarys();
    	// When the cursor is null or empty the else branch sets both dates to today, as two
    	// separate objects, because each picker changes its own Date in place.
    	if(c != null && c.getCount() > 0)
    	{
    		// The first row gives the end date and the last row the start date; Backup.backup
    		// swaps the two anyway if start is after end.
    		c.moveToFirst();
    		String title = c.getString(c.getColumnIndex("DiaryName"));
    		mEndDate = Utils.getDateByDiaryTitle(title);
    		
    		c.moveToLast();
    		title = c.getString(c.getColumnIndex("DiaryName"));
    		mStartDate = Utils.getDateByDiaryTitle(title);
    	}
    	else
    	{
    		// no diary: both dates start at today, as two objects the listener changes apart
    		mStartDate = new Date();
    		mEndDate = new Date();
    	}
    	if(c != null)
    	{
    		c.close();
    	}
    	
    	if(mStartDateButton != null)
    	{   	    
    	    if(mStartDate != null)
    	    {
	    	    String btnStr = formateDateString(mStartDate);
	    	    mStartDateButton.setText(btnStr);
    	    }
    	    
    	    mStartDateButton.setOnClickListener(new View.OnClickListener() 
    	    {
				public void onClick(View v) 
				{	
					// The listener holds mStartDate itself, not a copy, so onDateSet updates the
					// field. Month is zero-based in both Date and the picker, and getDate() is the
					// day of the month.
					DateSetListener listener = new DateSetListener(mStartDateButton, mStartDate);
					(new DatePickerDialog(BackupActivity.this, listener, 
					mStartDate.getYear() + ORIGIN_YEAR, mStartDate.getMonth(), mStartDate.getDate())).show();
				}
			});
    	}
    	
    	if(mEndDateButton != null)
    	{
    		if(mEndDate != null){
        	    String btnStr = formateDateString(mEndDate);
        	    mEndDateButton.setText(btnStr);
    		}
    		
    		mEndDateButton.setOnClickListener(new View.OnClickListener() 
    		{
				public void onClick(View v) 
				{
					DateSetListener listener = new DateSetListener(mEndDateButton, mEndDate);
					(new DatePickerDialog(BackupActivity.this, listener, 
					mEndDate.getYear() + ORIGIN_YEAR, mEndDate.getMonth(), mEndDate.getDate())).show();
				}
			});
    	}
    	
    	if(mSelectDeleteBtn != null)
    	{
    		mSelectDeleteBtn.setOnClickListener(new View.OnClickListener()
    		{

				@Override
				public void onClick(View v)
				{
					// The icon follows the flag: open while deletion is on, closed while it is
					// off.
					mbDeleteSrcData = !mbDeleteSrcData;
					
					if(mbDeleteSrcData)
					{
						mSelectDeleteBtn.setImageResource(R.drawable.open);
					}
					else
					{
						mSelectDeleteBtn.setImageResource(R.drawable.closed);
					}
				}    			
    		});
    	}
    	
    	if(mBackupFileSavePathText != null)
    	{
    		mBackupFileSavePathText.setText(getString(R.string.backup_save_path, getBackup().getBackupSaveFolderPath()));
    	}
    	
    	if(mOkButton != null)
    	{
    		mOkButton.setOnClickListener(new View.OnClickListener() 
    		{
				public void onClick(View v) 
				{
					// Free space is checked here and again when the confirmation is accepted,
					// because storage may change while the dialog is open.
					if(Utils.haveSpace() < 0)
					{
						Utils.showErrDialog(BackupActivity.this);
					}
					else
					{
						//Create a dialog to show info.
						(new AlertDialog.Builder(BackupActivity.this))
						.setIcon(R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage(R.string.backup_alart)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// On success the Backup object's tasks and dialogs post
								// MSG_BACKUP_FINISH, MSG_BACKUP_FAILED or MSG_BACKUP_CANCLE to
								// mHandler.
								if(Utils.haveSpace() < 0)
								{
									Utils.showErrDialog(BackupActivity.this);
								}
								else
								{
									// back up the diarys between the selected dates
									getBackup().backup(BackupActivity.this, mStartDate, mEndDate, mbDeleteSrcData, mHandler);				
								}
							}
						})
						.show();
					}
				}
			});
    	}
    }   
    
    private String formateDateString(Date date)
    {   	    	    	    
	    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	    return df.format(date);
    }
    
    /**
     * Writes the picked date into the Date it was given and updates the button text with it.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener
	{
    	Button mDateSetButton = null;
    	Date mOutputDate = null;

		public DateSetListener(Button dateSetButton, Date outputDate)
		{
			mDateSetButton = dateSetButton;
			mOutputDate = outputDate;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{			
			 // Picking 5 January 2013 gives setYear(113), setMonth(0) and setDate(5), changing the
			 // shared field in place.
			 if(mOutputDate != null)
			 {
				 mOutputDate.setYear(year - ORIGIN_YEAR);
				 mOutputDate.setMonth(monthOfYear);
				 mOutputDate.setDate(dayOfMonth);
			 }
			 
			if(mDateSetButton != null)
	    {
    			 mDateSetButton.setText(formateDateString(mOutputDate));
	    }
		}
	}
	
    // private methods
    private Backup getBackup()
    {
    	// The first call builds the Backup, which works out the backup folder path in its
    	// constructor.
    	if(mBackup == null)
    	{
    		mBackup = new Backup();
    	}
    	return mBackup;
    }
    
    /**
     * With bRestart the diaries were deleted, so the local database is copied back and result 100
     * closes the app (DataActivity and Diary pass it up); cancel and OK act the same.
     */
    private void showFinishDialog(final Context context, final boolean bRestart)
    {
    	// The chosen string gets the full backup file path as its format argument.
    	int msgId = R.string.backup_finish_msg;
    	
    	if(bRestart)
		{
    		msgId = R.string.backup_finish_restart_msg;
		}
    	
    	(new AlertDialog.Builder(context))
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getString(msgId, getBackup().getBackupFilePath()))
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// An IOException from copyDbtoLocal is only printed, so RESULT_CODE_EXIT is
					// still set and the activity still finishes.
					if(bRestart){
						try {
							Utils.copyDbtoLocal();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						((Activity)context).setResult(Utils.RESULT_CODE_EXIT);
						((Activity)context).finish();	
					}else{
						((Activity)context).finish();
					}
				}
			} )
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					// Same steps as the OK button, so dismissing the dialog has the same effect.
					if(bRestart){
						try {
							Utils.copyDbtoLocal();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						((Activity)context).setResult(Utils.RESULT_CODE_EXIT);
						((Activity)context).finish();	
					}else{
						((Activity)context).finish();
					}		
				}
			})
			.show();
    }
    
    private Handler mHandler = new Handler(){
    	
    	public void handleMessage(Message msg){
    		// MSG_BACKUP_CANCLE has no case here, so a cancelled backup leaves the screen open for
    		// another try.
    		switch(msg.what){
    		case Utils.MSG_BACKUP_FINISH:
    			showFinishDialog(BackupActivity.this, mbDeleteSrcData);
    			break;
    			
    		case Utils.MSG_BACKUP_FAILED:
    			BackupActivity.this.finish();
    			break;
    		}
    	}
    };
}
