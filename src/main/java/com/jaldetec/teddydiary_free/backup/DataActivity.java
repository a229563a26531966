/*
 * A full-screen, untitled activity with two buttons. Backup launches BackupActivity for a result.
 * Restore opens the file explorer at the backup folder, then runs Restore on a worker thread while
 * a progress dialog shows. The worker reports through mHandler, created with the activity, which
 * closes the dialog and shows the outcome. A finished restore sets RESULT_OK for the caller.
 */
package com.jaldetec.teddydiary_free.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.paper.io.FileExplorer;

/**
 * The Data screen: backup opens BackupActivity; restore picks a ".backup" file with the file
 * explorer and brings its diaries back.
 */
public class DataActivity extends Activity 
{
	private static final int REQUEST_RESTORE_FILE = 1;
	private static final int REQUEST_BACKUP = 2;
	
	private ProgressDialog mProgressDialog = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.data_activity);
        
        findViewById(R.id.backup_btn).setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				startActivityForResult(new Intent(DataActivity.this, BackupActivity.class), REQUEST_BACKUP);
			}
		});
        
        findViewById(R.id.restore_btn).setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				Intent intent = new Intent(DataActivity.this, FileExplorer.class);
				// The explorer starts in the folder where backups are saved and lists only backup
				// files.
				intent.putExtra(FileExplorer.PATH, new Backup().getBackupSaveFolderPath());
				intent.putExtra(FileExplorer.FILES_FORMAT, FileExplorer.BACKUP_FILE);
				startActivityForResult(intent, REQUEST_RESTORE_FILE);
			}
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A backup that deleted its diaries answers RESULT_CODE_EXIT: passed up, so the app closes.
		if (resultCode == Utils.RESULT_CODE_EXIT)
		{
			setResult(resultCode);
			finish();
		}
		else if (requestCode == REQUEST_RESTORE_FILE && resultCode == RESULT_OK)
		{
			// The explorer returns the chosen file under the same PATH key that set its start
			// folder.
			final String path = data.getStringExtra(FileExplorer.PATH);
			// The dialog is shown before the thread starts, so the handler always finds it to
			// dismiss.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.restore_wait));
			new Thread()
			{
				public void run() 
				{
					// The handler is passed in so that the worker thread can report back to the UI
					// thread.
					Restore.restore(DataActivity.this, path, mHandler);
				}
			}.start();
		}
	}
	
	private Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// The dialog is dismissed for any message, so an unexpected code still closes it.
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			if (msg.what == Utils.MSG_RESTORE_NOFREESPACE)
			{
				Utils.showMessage(getString(R.string.restore_no_freespace), DataActivity.this);
			}
			else if (msg.what == Utils.MSG_RESTORE_FINISH)
			{
				// The result is set, but the activity stays open; the caller receives RESULT_OK
				// when the user leaves this screen.
				setResult(RESULT_OK);
				Utils.showMessage(getString(R.string.restore_finish_msg), DataActivity.this);
			}
		}
	};
}
