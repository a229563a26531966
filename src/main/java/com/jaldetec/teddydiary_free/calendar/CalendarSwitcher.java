/*
 * Hosts a two-child ViewSwitcher that shows one month calendar at a time and slides between
 * months. The current month, year and day live in static fields that every instance shares, and
 * the static updateUI also writes them, so CalendarView's date clicks can refresh the header label
 * and diary button. The header TextView and diary ImageView are handed in through setDiaryText and
 * setViewDiary, and updateUI skips whichever is still null. Each move builds a fresh CalendarView
 * in the hidden child and animates it in.
 */
package com.jaldetec.teddydiary_free.calendar;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarSwitcher extends ViewSwitcher implements ViewFactory {

	private Calendar _calendar;

	private CalendarView mCalendarView = null;
	/**
	 * Static so the static updateUI can reach it; each new instance overwrites the context that
	 * all instances use.
	 */
	private static Context mContext = null;
	private ViewSwitcher mSwitcher = null;
	private static TextView mText = null; 
	private static ImageView mviewDiary=null;
	/**
	 * Month is kept 1-based (1 to 12), unlike Calendar.MONTH; the constructor adds 1 when reading
	 * it and updateUI subtracts 1 when setting a Calendar.
	 */
	private static int month;
	private static int year;
	private static int day;
	private int mTouchSlop;
	
	public CalendarSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		calSwitcherInitialize();
	}

	public CalendarSwitcher(Context context) {
		this(context, null);
	}

	private void calSwitcherInitialize() {
		// Inflating must come first because findViews looks the switcher up inside the inflated
		// layout; if it is absent, mSwitcher stays null and the scroll methods only change the
		// month fields.
		LayoutInflater.from(mContext).inflate(R.layout.calswitch, this);
		findViews();

		if (mSwitcher != null) {
			mSwitcher.setFactory(this);
		}

		_calendar = Calendar.getInstance(Locale.getDefault());
		month = _calendar.get(Calendar.MONTH) + 1;
		year = _calendar.get(Calendar.YEAR);
		day = _calendar.get(Calendar.DAY_OF_MONTH);
	}

	private void findViews() {
		mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
	}

	/**
	 * The ViewSwitcher calls this to build its children, and every other method casts those
	 * children to LinearLayout, so it must keep returning one.
	 */
	public View makeView() {
		LinearLayout l = new LinearLayout(mContext);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return l;
	}

	public void setCalendarView() {
		// Rebuilds the visible child in place, with no animation, for the stored month, year and
		// day.
		LinearLayout linear = (LinearLayout) mSwitcher.getCurrentView();
		linear.removeAllViews();

		mCalendarView = new CalendarView(mContext, month, year, day);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linear.addView(mCalendarView, lp);
		updateUI(month, year,day);
		linear.invalidate();
	}

	public void setCalendarView(int newMonth, int newYear, int newDay) {
		month = newMonth;
		year = newYear;
		day = newDay;

		LinearLayout linear = (LinearLayout)
		mSwitcher.getCurrentView();
		linear.removeAllViews();

		mCalendarView = new CalendarView(mContext, newMonth,newYear, newDay);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linear.addView(mCalendarView, lp);
		updateUI(month, year,day);
		linear.invalidate();
	}

	public void setDiaryText(TextView weekView) {
		mText = weekView;
	}

	public void setViewDiary(ImageView view) {
		mviewDiary = view;
	}


	/**
	 * Fills the hidden child and then showNext slides it in; month 12 wraps to month 1 with the
	 * year raised by one.
	 */
	public void scrollToNext() {
		Utils.outLog("wmtest111111***scrollToNext*******"+month);
		if(month>11){
			month=1;
			year++;
		}else{
			month++;
		}
		if (mSwitcher != null) {
			mSwitcher.setInAnimation(mContext, R.anim.push_left_in);
			mSwitcher.setOutAnimation(mContext, R.anim.push_right_out);
			LinearLayout linear = (LinearLayout) mSwitcher.getNextView();
			linear.removeAllViews();
			Utils.outLog("wmtest***scrollToNext*******"+month);
			int day=1;
			// isCurrentMonth compares against Calendar's 0-based month, hence month-1; in today's
			// month the day is taken as the last two decimal digits of the date string, and
			// otherwise it is day 1.
			if (isCurrentMonth(month-1,year)) {
				day =Integer.valueOf(Utils.getTodayDateString()).intValue()%100;
			} 
			updateUI(month,year,day);
			mCalendarView = new CalendarView(mContext,month, year, day);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			linear.addView(mCalendarView, lp);
			mSwitcher.showNext();

		}
	}

	public void scrollToPrevious() {
		// Month 1 wraps to month 12 with the year lowered by one.
		if(month<=1){
			month=12;
			year--;
		}else{
			month--;
		}
		
		if (mSwitcher != null) {
			mSwitcher.setInAnimation(mContext, R.anim.push_right_in);
			mSwitcher.setOutAnimation(mContext, R.anim.push_left_out);
			// With only two children, the next and the previous view are the same hidden one, so
			// getNextView also serves before showPrevious.
			LinearLayout linear = (LinearLayout) mSwitcher.getNextView();
			linear.removeAllViews();
			int day=1;
			if (isCurrentMonth(month-1,year)) {
				day = Integer.valueOf(Utils.getTodayDateString()).intValue()%100;
			}
			updateUI(month,year,day);
			mCalendarView = new CalendarView(mContext, month, year, day);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			linear.addView(mCalendarView, lp);
			mSwitcher.showPrevious();

		}
	}
	public void setMonth(int value){
		month=value;
	}
	
	public	int getMonth(){
		return month;
	}
	public int getYear(){
		return year;
	}
	public void setYear(int value){
		year=value;
		}
	/**
	 * Gives the date string of the most recently built CalendarView, or null if none has been
	 * built yet.
	 */
	public String getDate(){
		String str=null;
		if(mCalendarView!=null)
			 str=mCalendarView.getDateString();
		return str;
	} 

	private boolean isCurrentMonth(int month,int year) {
		Calendar mCalendarToday =Calendar.getInstance();
		
		return (mCalendarToday.get(Calendar.MONTH) == month && mCalendarToday.get(Calendar.YEAR)==year);
    }
	
    /**
     * Static so CalendarView's click handlers can call it; while getDiaryDB returns null it does
     * nothing at all, not even storing the fields.
     */
    public	static void updateUI(int newMonth,int newYear,int newDay){ 
		if (Utils.getDiaryDB(mContext)!=null) {
			month = newMonth;
			year = newYear;
			day = newDay;

			Calendar c = new GregorianCalendar();
			c.set(newYear,newMonth-1,newDay);
			int i =c.get(Calendar.DAY_OF_WEEK) - 1;
			if(mText!=null){
				String[] month_str = mContext.getResources().getStringArray(
				R.array.month_name);
				// newMonth is 1-based, so month 3 reads entry 2 of the month_name array.
				String str =month_str[newMonth - 1] + " " + newYear;
				Utils.outLog("wmtest***getview**text****" +str );
				mText.setText(str);
		   }

			if (mviewDiary != null) {
	
				String str=Utils.getDate(newDay, newMonth,newYear);
				
				Cursor cur =Utils.getDiaryDB(mContext).getDiaryByDate(str);
				// The diary button gets the enabled image only when at least one row matches the
				// date, and the cursor is closed either way.
				if (cur != null&& cur.getCount() > 0) {
					mviewDiary.setImageResource(R.drawable.viewdiary);
				} else {
					mviewDiary.setImageResource(R.drawable.view_diary_disable);
				}
				if (cur != null) {
					cur.close();
				}
			}
	     }

    }
}
