/*
 * Builds one month page: a header grid of weekday names and a day grid driven by a month adapter.
 * The page keeps the selected date as a string, which CalendarSwitcher reads through
 * getDateString. Clicking a day stores that day's string, refreshes the switcher's header and
 * diary button through the static updateUI, and replaces the day grid's adapter so the grid is
 * rebuilt for the chosen day.
 */
package com.jaldetec.teddydiary_free.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarView extends FrameLayout {
	private GridView mGridView, mWeekView;
	private Context mContext;
	private String mDateStr = null;
	private MyAdapter adapter = null;

	/**
	 * month is 1-based, as CalendarSwitcher passes it.
	 */
	public CalendarView(Context context, int month, int year, int day) {
		super(context);
		mContext = context;
		initView(context, month, year, day);
	}

	public CalendarView(Context context, AttributeSet attrs, int month,
			int year, int day) {
		super(context, attrs);
		mContext = context;
		initView(context, month, year, day);
	}

	public void initView(Context context, int month, int year, int day) {
		LayoutInflater.from(context).inflate(R.layout.calendar, this);

		mGridView = (GridView) findViewById(R.id.gridview);

		mWeekView = (GridView) findViewById(R.id.weekview);
		setAdapter(month, year, day);
	}

	private void setAdapter(int month, int year, int day) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		Calendar mCalendarToday = Calendar.getInstance();
		mWeekView.setAdapter(new WeekAdapter(mContext));
		adapter = new MyAdapter(mContext, month, year, day, metrics);
		mGridView.setAdapter(adapter);

	}

	public void setDateString(String str) {
		mDateStr = str;
	}

	public String getDateString() {
		return mDateStr;
	}

	/**
	 * Supplies the weekday header; each position takes its name from week_name and its background
	 * from the seven-entry week array, so week_name must hold no more than seven entries.
	 */
	public class WeekAdapter extends BaseAdapter {
		String[] text = mContext.getResources().getStringArray(
				R.array.week_name);
		private final int[] week = { R.drawable.bg_calandar_sun,
				R.drawable.bg_calandar_mon, R.drawable.bg_calandar_tue,
				R.drawable.bg_calandar_wed, R.drawable.bg_calandar_thu,
				R.drawable.bg_calandar_fir, R.drawable.bg_calandar_sat };
		Context activity;

		public WeekAdapter(Context context) {
			activity = context;
		}

		public int getCount() {
			return text.length;
		}

		public Object getItem(int position) {
			return text[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Creates a new TextView on every call instead of reusing convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(activity);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);
			tv.setText(text[position]);
			if (convertView != null) {
				convertView.setClickable(false);

			}
			tv.setBackgroundResource(week[position]);
			return tv;
		}
	}

	private class MyAdapter extends MonthAdapter {
		private int mMonth = 0;

		public MyAdapter(Context c, int month, int year, int day,
				DisplayMetrics metrics) {
			super(c, month, year, day, metrics);
			mMonth = month;
			// Seeds the page's date string with the requested date before any click replaces it.
			String str = Utils.getDate(day, month, year);
			CalendarView.this.setDateString(str);
		}

		@Override
		protected void onDate(final int[] date, int position, View item) {
			// date holds day, 0-based month and year at indexes 0, 1 and 2, as the Calendar.set
			// call shows, and the month is shifted to 1-based before use; a null date leaves the
			// cell with no click handler.
			if (date != null) {
				Calendar c = new GregorianCalendar();
				c.set(date[2], date[1], date[0]);
				int i = c.get(Calendar.DAY_OF_WEEK) - 1;
				final int month = date[1] + 1;
				final int year = date[2];
				final int day = date[0];
				final String str = Utils.getDate(date[0], date[1] + 1,date[2]);
				
				// The handler captures final copies, so each cell keeps its own date even after a
				// click rebuilds the adapter.
				item.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Utils.outLog("wmtest*********item**" + str);
						CalendarView.this.setDateString(str);
						CalendarSwitcher.updateUI(month,year,day);
						CalendarView.this.setAdapter(month, year, day);						
					}

				});
			}

		}
	};

}
