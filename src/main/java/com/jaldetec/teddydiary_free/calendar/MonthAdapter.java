package com.jaldetec.teddydiary_free.calendar;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The day grid of one month, Sunday first: six weeks of cells, the days that have a diary
 * marked and the given day selected. onDate gets each cell's {day, month 0-11, year}, or null
 * for a cell outside the month.
 */
public abstract class MonthAdapter extends BaseAdapter {
	private static final int CELLS = 42;
	private Context mContext;
	private int mMonth; // 0-11
	private int mYear;
	private int mDay;
	private int mLeadingCells;
	private int mDaysInMonth;
	private int mCellHeight;
	private Set<Integer> mDiaryDays = new HashSet<Integer>();

	public MonthAdapter(Context c, int month, int year, int day, DisplayMetrics metrics) {
		mContext = c;
		// month arrives as 1-12; Calendar and onDate use 0-11.
		mMonth = month - 1;
		mYear = year;
		mDay = day;
		Calendar first = new GregorianCalendar(year, mMonth, 1);
		// These are the empty cells before day 1: 0 for a month that starts on a Sunday, 6 for one
		// that starts on a Saturday.
		mLeadingCells = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		mDaysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Cells are square, a seventh of the screen width each.
		mCellHeight = metrics.widthPixels / 7;

		// A diary name begins with its date string, whose last two digits are the day, so one
		// prefix query finds the month's diaries.
		String firstDate = Utils.getDate(1, month, year);
		// Dropping the two day digits leaves the part that every date of this month shares.
		String monthPrefix = firstDate.substring(0, firstDate.length() - 2);
		Cursor cursor = Utils.getDiaryDB(c).getDiaryByDate(monthPrefix);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// The first row is read before any move, so the cursor must already stand on it.
				do {
					String name = cursor.getString(cursor.getColumnIndex("DiaryName"));
					// The two characters after the prefix are the day; "05" parses to 5.
					mDiaryDays.add(Integer.parseInt(name.substring(monthPrefix.length(), monthPrefix.length() + 2)));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	protected abstract void onDate(int[] date, int position, View item);

	public int getCount() {
		return CELLS;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView item = new TextView(mContext);
		item.setGravity(Gravity.CENTER);
		item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellHeight));
		// With 3 leading cells, position 3 is day 1; cells past the last day, up to position 41,
		// stay empty.
		int day = position - mLeadingCells + 1;
		int[] date = null;
		if (day >= 1 && day <= mDaysInMonth) {
			date = new int[] { day, mMonth, mYear };
			item.setText(String.valueOf(day));
			// Column 0 is Sunday and column 6 is Saturday, and both take the weekend colour.
			int weekDay = position % 7;
			item.setTextColor(mContext.getResources().getColor(
					weekDay == 0 || weekDay == 6 ? R.color.sunday_saturday_color : R.color.day_color));
			// The selected day's highlight wins over the diary mark.
			if (day == mDay) {
				item.setBackgroundResource(R.drawable.diarydate_hl);
			} else if (mDiaryDays.contains(day)) {
				item.setBackgroundResource(R.drawable.diarydate_bg);
			}
		}
		onDate(date, position, item);
		return item;
	}
}
