/*
 * Full-screen activity that shows one diary through a PaperSwitcher it owns. The intent extras
 * choose the title and the start mode, and a missing title forces create mode. Raw touches are
 * watched to tell taps from horizontal swipes and are passed to the switcher, while audio and
 * video seek bars block swiping as they are dragged. Bitmaps are released on stop and restored a
 * second after resume. The switcher is torn down when external storage is shared or the activity
 * is destroyed.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.jaldetec.teddydiary_free.paper.PaperSwitcher;
import com.jaldetec.teddydiary_free.paper.player.AudioView;
import com.jaldetec.teddydiary_free.paper.player.VideoPlay;

public class FullDiary extends Activity {
	public static final String START_MODE = "start mode";
	public static final String TITLE = "title";
	public static final int CREATE_NEW = 1;
	public static final int LOAD_HISTORY = 2; 
	public static final int IMAGE_BROWSE_REQUEST=50;
	
	private Cursor mCursor = null;
	private boolean mbSwitchAble = true;
	private PaperSwitcher mPaperSwitcher = null;
	/**
	 * When external storage is shared, the diary's media files on it become unreachable, so the
	 * switcher is prepared for destruction and an error dialog is shown.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				Utils.outLog("wmtest******** fulldiary receiver");
				mPaperSwitcher.prepareDestroy();
				Utils.showErrDialog(FullDiary.this);
			}
		}	
	};
	/**
	 * Set on stop and on results from other activities, so onResume knows to restore the released
	 * images.
	 */
	private boolean mbNeedRestore = false; 	
	Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int start = LOAD_HISTORY;
		String title = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without a mode extra the diary loads as history.
			start = bundle.getInt(START_MODE, LOAD_HISTORY);
			title = bundle.getString(TITLE);
			if (null == title) {
				start = CREATE_NEW;
			}
			// Leaves mCursor on the row for this title; it is closed in onDestroy or on the next
			// call.
			getCurrentCursorFromDB(title);
		} else {
			Utils.outLog("FullDiary bundle is null");
		}
		mPaperSwitcher = new PaperSwitcher(this);
		mPaperSwitcher.setBackgroundResource(R.drawable.bg_full);
		// While a seek bar thumb is held down, page swiping is disabled, so dragging the bar does
		// not switch papers.
		mPaperSwitcher.setAudioSeekbarTrackingTouchListener(new AudioView.AudioBarTrackingTouchListener() {
             public void onTouchChange(View view, boolean down) {
            	 setSwitcherEnableOrNot(!down);
             }
        });
		mPaperSwitcher.setVideoSeekbarTrackingTouchListener(new VideoPlay.VideoBarTrackingTouchListener() {
             public void onTouchChange(View view, boolean down) {
          	 	 setSwitcherEnableOrNot(!down);
             }
        });
		mPaperSwitcher.setDiaryPaper(title, start);
		setContentView(mPaperSwitcher);
		
		IntentFilter mIntentFilter =  new IntentFilter();
	    mIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
	    mIntentFilter.addDataScheme("file");
	    // The "file" data scheme is needed because media broadcasts carry the mount path as a file
	    // URI; without it the filter would not match.
	    this.registerReceiver(mBroadcastReceiver, mIntentFilter);
		MyApplication.getInstance().addActivity(FullDiary.this);
		ViewConfiguration mVC = ViewConfiguration.get(this);
		// System distance a finger must move before a touch counts as a drag.
		mTouchSlop = mVC.getScaledTouchSlop();

		// Go back when the return button is pressed
		View returnBtn = findViewById(R.id.returnbtn);
		if (returnBtn != null) {
			returnBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 onBackPressed();
				}				
			});
		}
	}
	
	protected void onStop() {
		mbNeedRestore = true;
		// Frees the bitmaps while the activity is not visible; onResume reloads them.
		mPaperSwitcher.releaseCurrentPaperImages();
		Utils.outLog("release all bmp when stop");
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// The switcher handles back first; only when it returns false does the activity finish
		// with RESULT_OK.
		if (!mPaperSwitcher.handleBackPressed()) {
			setResult(RESULT_OK);
			FullDiary.this.finish();
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
        this.unregisterReceiver(mBroadcastReceiver);
		mPaperSwitcher.prepareDestroy();
		if (null != mCursor) {
			mCursor.close();
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		mbNeedRestore = true;
		// The exit code is passed on to this activity's caller, and it finishes without restoring
		// images.
		if (resultCode == Utils.RESULT_CODE_EXIT) {
			setResult(Utils.RESULT_CODE_EXIT);
			finish();
			mbNeedRestore = false;
		} else if (resultCode == RESULT_OK && requestCode == IMAGE_BROWSE_REQUEST) {
			String title=intent.getStringExtra("title");
			if (null != title) {
				mPaperSwitcher.setDiaryPaper(title, LOAD_HISTORY);
				mbNeedRestore = false;
			}
		} else {
			mPaperSwitcher.backToPaper(requestCode, resultCode, intent);
		}
		Utils.outLog("*************************onActivityResult");
	}
	
	@Override
	protected void onResume() {
		if (mbNeedRestore && mPaperSwitcher != null) {
			// Restoring is delayed by 1000 ms after resume.
			mHandler.postDelayed(new Runnable() {
				public void run()
				{
					mPaperSwitcher.restoreCurrentPaperImages();
				}
			}, 1000);
		}
		super.onResume();
	}
	
	private int mInitX = 0;
	private int mInitY = 0;
	private int mBaseX = 0;
	private int mBaseY = 0;
	/**
	 * -1 means no horizontal swipe, 1 a swipe with the finger moving left, 0 a swipe to the right.
	 */
	private int mDirection = -1;///**down -1; left 1; right 0
	private boolean mbClick = true;
	private int mHScrollY = 0;
	private int mTouchSlop;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int rawY = (int) ev.getRawY();
		int rawX = (int) ev.getRawX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mBaseY = rawY;
			mBaseX = rawX;
			mInitX = rawX;
			mInitY = rawY;
			mDirection = -1;
			mbClick = true;
			// Vertical threshold: only drags that start below it can count as horizontal swipes.
			mHScrollY = findViewById(R.id.switcher).getTop() + mPaperSwitcher.getPaperScrollTop();
			break;
		case MotionEvent.ACTION_UP:
			if (mbClick) {
				mPaperSwitcher.paperSwitcherOnClick(rawY);
			} else {
				// While a seek bar is held, no scroll is reported at all.
				if (!mbSwitchAble) {
					break;
				}
				if (Math.abs(mInitX - rawX) > mTouchSlop
						&& Math.abs(mInitX - rawX) > Math.abs(mInitY - rawY)
						&& mInitY > mHScrollY) {
					if (mInitX > rawX) {
						mDirection = 1;
					} else {
						mDirection = 0;
					}
				}
				// Receives -1 when the drag was mostly vertical, too short, or started above the
				// threshold.
				mPaperSwitcher.paperSwitcherOnScroll(mDirection);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(mBaseX - rawX) > mTouchSlop
					|| Math.abs(mBaseY - rawY) > mTouchSlop) {
				mbClick = false;
			}
			break;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	 /* Get the mCursor from DB */
	private void getCurrentCursorFromDB(String fileTitle) {
		if (null == Utils.getDiaryDB(this)) {
			return;
		}
		if (mCursor != null) {
			mCursor.close();
		}
		
		mCursor = Utils.getDiaryDB(this).getAllDiarys();
		if (mCursor != null && mCursor.moveToFirst()) {
			String title;
			do {
				title = mCursor.getString(mCursor.getColumnIndex("DiaryName"));
				if(fileTitle != null && fileTitle.equals(title)) {
					break;
				}
			} while (mCursor.moveToNext());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(Utils.initMenu(this, menu));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if(item.getItemId()==Menu.FIRST+5) {
			mPaperSwitcher.handleBackPressed();
		}
		mPaperSwitcher.handleBackPressed();
		return Utils.handleMenu(this, item);
	}

	/**
	 * On confirm, asks the switcher to end the process.
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(FullDiary.this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.confirm_exit)
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mPaperSwitcher.killProcessInPaper();
					}
				})
		.setNegativeButton(R.string.alert_dialog_cancel, null).show();
	}

	/**
	 * The seek bar listeners call this with the inverse of their touch-down state.
	 */
	public void setSwitcherEnableOrNot(boolean bEnable) {
		mbSwitchAble = bEnable;
	}
}
