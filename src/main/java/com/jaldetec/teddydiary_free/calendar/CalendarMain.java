/*
 * Shows a full-screen month calendar with an ad, month arrows and buttons to create or open a
 * diary for the selected date. findViews links the CalendarSwitcher to the month label and the
 * view button, and onClick sends button presses to the switcher or to the diary helpers.
 * dispatchTouchEvent sees every touch before the child views and turns mostly horizontal drags
 * within the switcher's vertical range into month changes, while still passing each event on. When
 * a diary opened from here returns, onActivityResult moves the calendar to that diary's date, and
 * a CLOSE result closes this screen as well.
 */
package com.jaldetec.teddydiary_free.calendar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jaldetec.teddydiary_free.DiaryManager;
import com.jaldetec.teddydiary_free.MyApplication;
import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.database.DBAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarMain extends Activity implements View.OnClickListener{

	private CalendarSwitcher mCalSwitcher = null;
	private ImageView mPreMonth = null;
	private ImageView mNextMonth = null;
	private TextView mCalDate = null;
	private ImageView mNewDiary = null;
	private ImageView mViewDiary = null;
	private ImageView returnBtn = null;

	/**
	 * A result code returned by child activities, which this screen passes on to its own caller
	 * before finishing.
	 */
	private static final int CLOSE = 100;

	private DiaryManager mDiaryManager = null;
	private int mBaseX;
	private int mBaseY;
	private long downtime = 0;
	/**
	 * Set to -1 when no swipe is seen yet, 0 for a rightward drag (previous month) and 1 for a
	 * leftward drag (next month).
	 */
	private int mDirection = -1;
	private int mTouchSlop;
	private boolean mbClick = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.calactivity);
		ViewConfiguration configuration = ViewConfiguration.get(this);
		// The platform's minimum movement, in pixels, before a touch counts as a drag.
		mTouchSlop = configuration.getScaledTouchSlop();
		mDiaryManager = new DiaryManager(this);

		MyApplication.getInstance().addActivity(this);	

		findViews();
	}

	private void findViews(){
		if ("/sdcard/.TeddyDiary_Free/".equals("/sdcard/.TeddyDiary_Free/"))
		{
			AdView view = (AdView)findViewById(R.id.ad);
			AdRequest request = new AdRequest();
			view.loadAd(request);
		}
		mPreMonth = (ImageView)findViewById(R.id.premonth);
		mNextMonth = (ImageView)findViewById(R.id.nextmonth);
		mCalDate = (TextView)findViewById(R.id.caldate);
		mNewDiary = (ImageView)findViewById(R.id.newdiary);	
		mViewDiary = (ImageView)findViewById(R.id.viewdiary);	
		returnBtn = (ImageView)findViewById(R.id.returnbtn);
		returnBtn.setOnClickListener(this);	
		mNextMonth.setOnClickListener(this);
		mPreMonth.setOnClickListener(this);
		mNewDiary.setOnClickListener(this);
		mViewDiary.setOnClickListener(this);
		mCalSwitcher = (CalendarSwitcher)findViewById(R.id.calswitcher);
		Calendar _calendar = Calendar.getInstance(Locale.getDefault());
		// Calendar.MONTH counts from zero, so March gives 2 here, becomes 3, and then indexes
		// month_str[2].
		int month = _calendar.get(Calendar.MONTH) + 1;  
		int year = _calendar.get(Calendar.YEAR);  
		int day = _calendar.get(Calendar.DAY_OF_MONTH);
	    String[] month_str = this.getResources().getStringArray(R.array.month_name);
		String temp = month_str[month-1] + " " + year;
		mCalDate.setText(temp);

		// Gives the switcher the label and button it updates, then builds the month view.
		if (mCalSwitcher != null){
			mCalSwitcher.setDiaryText(mCalDate);	
			mCalSwitcher.setViewDiary(mViewDiary);
			mCalSwitcher.setCalendarView();
		}	
	}

	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.premonth:
			mCalSwitcher.scrollToPrevious();
			break;	
		case R.id.nextmonth:
			mCalSwitcher.scrollToNext();
			break;	
		case R.id.newdiary:
			String str = mCalSwitcher.getDate();
			newDiary(str);
			break;
		case R.id.viewdiary:
			str = mCalSwitcher.getDate();
			openDiaryByDate(str);
			break;
		case R.id.returnbtn:		
			if (returnBtn != null)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		}
	}

	private void newDiary(String title)
	{
		// A result of 0 means there is room to write; a positive value shows the card-full message
		// and a negative value shows the not-mounted message.
		int havefree = Utils.haveSpace();
		if (havefree == 0)
		{
			createNewDiaryByDate(title);
		}else if (havefree > 0){
			Utils.showMessage(getString(R.string.sdcard_full), this);
		}else if (havefree < 0){
			Utils.showMessage(getString(R.string.sdcard_mount), this);
		}
	}

	private void createNewDiaryByDate(String dateStr){
		// A null title means no new diary can be made for that date, and nothing happens.
		String newTitle = Utils.getNewDiaryTitleInDate(this,dateStr);
		if (newTitle != null)
		{
			int iDiarySize = getNewDiaryPositionByTitle(newTitle);

			DiaryManager.DiaryItem diaryItem = new DiaryManager.DiaryItem();
			diaryItem.mTitle = newTitle;
			diaryItem.mDate = Utils.getDateByDiaryTitle(newTitle);
			mDiaryManager.insertDiary(diaryItem, iDiarySize);
			Utils.openDiaryByTitle(this, newTitle,false);
		}
	}


	private void openDiaryByDate(String dateStr){
		DBAdapter db = Utils.getDiaryDB(this);
		if (db != null){
			Cursor cur = Utils.getDiaryDB(this).getDiaryByDate(dateStr);
			if (cur != null && cur.getCount() > 0){
				// open the most recent diary of that date
				cur.moveToFirst();
				String name = cur.getString(cur.getColumnIndex("DiaryName"));
				if (name != null){
					Utils.openDiaryByTitle(this,name,true);
				}
			}
			if (cur != null){
				cur.close();
			}
		}
	}

	/**
	 * Finds the index of the first entry whose numeric title is less than or equal to the new one,
	 * which suits a list sorted newest first. For example, with titles [305, 210, 100] and a new
	 * title of 250, the loop stops at index 1. It returns size when every title is larger and 0
	 * for an empty list; a non-numeric title throws NumberFormatException.
	 */
	private int getNewDiaryPositionByTitle(String title){
		int title_int = Integer.parseInt(title);
		ArrayList<DiaryManager.DiaryItem> diaries = mDiaryManager.getDiaries();	
		int size = diaries.size();

		if (diaries != null && diaries.size() > 0)
		{
			for (int i = 0; i < size; i++) {
				DiaryManager.DiaryItem item = diaries.get(i);
				int item_title = Integer.parseInt(item.mTitle);
				if (title_int >= item_title)
				{
					return i;
				}
			}
			return size;
		}
		return 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Raw screen coordinates are used so the gesture is measured the same way whichever child
		// view it crosses.
		int y = (int) event.getRawY();
		int x = (int) event.getRawX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mBaseY = y;
			mBaseX = x;
			mDirection = -1;
			mbClick = true;
			downtime = event.getEventTime();
			break;
		case MotionEvent.ACTION_UP:
			if (mDirection==0)
			{
				// mBaseY now holds the last recorded y, so the check uses where the finger was
				// just before it lifted.
				if (mBaseY > mCalSwitcher.getTop() && mBaseY < mCalSwitcher.getBottom()) {
					mCalSwitcher.scrollToPrevious();
				}
			}else if (mDirection==1)
			{
				if (mBaseY > mCalSwitcher.getTop() && mBaseY < mCalSwitcher.getBottom()) {
					mCalSwitcher.scrollToNext();
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:	
			if (Math.abs(mBaseX - x) > mTouchSlop || Math.abs(mBaseY - y) > mTouchSlop)
			{
				mbClick = false;
			}
			// The direction is judged between consecutive move samples, because the base is
			// updated after every move. For example, with x going from 300 to 280, a slop of 16
			// and a y change of 5, dx is 20, which beats both, so mDirection becomes 1.
			if (Math.abs(mBaseX - x) > mTouchSlop && Math.abs(mBaseX - x) > Math.abs(mBaseY - y)){
				if (mBaseX > x){
					mDirection=1;
				}else{
					mDirection=0;
				}
			}
			mBaseY = y;
			mBaseX = x;
			break;
		case MotionEvent.ACTION_CANCEL:

			break;
		}

		// The event always goes on to the normal dispatch, so child views still receive the
		// touches that make up a swipe.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(Utils.initMenu(this,menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		return Utils.handleMenu(this,item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == CLOSE){
			setResult(CLOSE);
			finish();
		} else if (resultCode == RESULT_OK && requestCode == Utils.OPEN_DIARY){
			String date =  Utils.getPaperTitle();
			if (date != null && mCalSwitcher != null){
				// Strips the suffix and reads the number as year offset, month and day. For
				// example, "120315" gives day 15, then 1203 gives month 3, and the year is
				// INIT_YEAR + 12.
				String s_date = date.substring(0, date.length()-Utils.FIRST_DIARY_SUFFIX.length());
				int idate = Integer.parseInt(s_date);
				int day = idate % 100;
				idate /= 100;
				int month = idate % 100;
				int year = Utils.INIT_YEAR + idate / 100;
				mCalSwitcher.setCalendarView(month,year,day);
			}
		}
	}
}
