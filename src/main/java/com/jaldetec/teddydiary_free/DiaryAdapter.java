/*
 * Shows diary entries in a list, either all of them or only those picked by a list of indices into
 * the full entry list. Each row shows the entry's day, weekday, month and year from its Date, the
 * user title, and a preview block built from the diary database's preview cursor. The preview
 * holds at most two lines of text, image, audio and video previews. Rows with a preview open the
 * diary on tap and ask to delete it on long press, then refresh the list. The filter is shared
 * state: count, item and id lookups all map the list position through it when it is set.
 */
package com.jaldetec.teddydiary_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DiaryAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, stored by reference, so entries the caller adds or removes show up
	 * after notifyDataSetChanged.
	 */
	private ArrayList<DiaryManager.DiaryItem> mDiaries;
	/**
	 * When non-null, each element is an index into mDiaries and list positions map through it;
	 * null shows every diary in order. Example: a filter of [4, 7] gives a two-row list showing
	 * diaries 4 and 7.
	 */
	private ArrayList<Integer> mFilters;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Indexed by Date.getMonth() (0 to 11) and Date.getDay() (0 for Sunday to 6), so the arrays
	 * need at least 12 and 7 entries.
	 */
	private String[] mMonth_str = null;
	private String[] mWeek_str = null;
	
	public DiaryAdapter(Context c, ArrayList<DiaryManager.DiaryItem> set, ArrayList<Integer> filter) {
		mContext = c;
		mDiaries = set;
		setFilters(filter);
		mInflater = LayoutInflater.from(mContext);
		mMonth_str = c.getResources().getStringArray(R.array.month_name);
		mWeek_str = c.getResources().getStringArray(R.array.week_name);
	}
	
	/**
	 * Replaces the filter and returns the new row count; it does not call notifyDataSetChanged, so
	 * the list redraws only when the caller asks.
	 */
	public int setFilters(ArrayList<Integer> filter) {
		mFilters = filter;
		return (mFilters == null ? mDiaries.size() : mFilters.size());
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View re = null;
		// Positions past the end return null instead of throwing.
		if ((mFilters == null ? mDiaries.size() : mFilters.size()) <= position) {
			return re;
		}
		// From here on, position is the index into mDiaries, which is also what the long-press
		// listener later passes to openDialog.
		position = (mFilters == null ? position : mFilters.get(position));
		DiaryManager.DiaryItem item = mDiaries.get(position);
		if (convertView == null) {
			// Inflated without a parent; later code casts the root to LinearLayout, so the row
			// layout's root must be one.
			convertView = mInflater.inflate(R.layout.diaryitem, null);
		}
		TextView diary_day = (TextView) convertView.findViewById(R.id.diary_day);
		TextView diary_week = (TextView) convertView.findViewById(R.id.diary_week);
		TextView diary_mon_year = (TextView) convertView.findViewById(R.id.diary_monyear);
		TextView diary_title = (TextView) convertView.findViewById(R.id.diary_list_title);
		
		Date date_item = mDiaries.get(position).mDate;
		// Date.getYear counts years since 1900, hence the addition; getMonth is 0-based and
		// indexes the month array directly.
		int year = date_item.getYear() + 1900;
		int month = date_item.getMonth();
		int day = date_item.getDate();
		int weekday = date_item.getDay();
		// Pads single-digit days, so 7 shows as "07".
		if (day < 10) {
			diary_day.setText("0" + String.valueOf(day));
		} else {
			diary_day.setText(String.valueOf(day));
		}
		diary_week.setText(mWeek_str[weekday]);
		diary_mon_year.setText(mMonth_str[month] + "," + String.valueOf(year));
		diary_title.setText(mDiaries.get(position).mUserTitle);
		
		// A recycled row may still hold the preview of another diary under id 100; removing it
		// first keeps previews from stacking when views are reused.
		View previewGroup = convertView.findViewById(100);
		if (null != previewGroup) {
			((LinearLayout)convertView).removeView(previewGroup);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		previewGroup = getPreviewGroup(position);
		if (previewGroup == null) {
			re = convertView;
		} else {
			previewGroup.setMinimumHeight(Utils.PREVIEW_MIN_H);
			// The id 100 lets the next getView on this recycled view find and remove this preview.
			previewGroup.setId(100);
			((LinearLayout)convertView).addView(previewGroup, lp);
			
			re = convertView;
			// Recycled views keep their old listeners, so both are replaced here for the current
			// diary each time.
			convertView.setOnClickListener(new PreviewClick(mDiaries.get(position).mTitle, mDiaries.get(position).mDate.toString()));
			convertView.setOnLongClickListener(new PreviewLongPress(mDiaries.get(position).mTitle, position));
		}

		return re;
	}
	
	public int getCount() {
		return (mFilters == null ? mDiaries.size() : mFilters.size());
	}
	
	public Object getItem(int position) {
		return (mFilters == null ? mDiaries.get(position) : mDiaries.get(mFilters.get(position)));
	}
	
	/**
	 * Returns the index into mDiaries rather than the list position, so an entry's id stays the
	 * same when the filter changes.
	 */
	public long getItemId(int position) {
		return (mFilters == null ? position : mFilters.get(position));
	}

	/**
	 * Builds a delete prompt titled with the entry's date, year-month-day with Chinese characters
	 * when the default language is Chinese and "day month year" otherwise. Yes calls the hosting
	 * Diary activity's deleteDiaryByTitle, then notifyDataSetChanged. mContext must be a Diary
	 * activity for the cast to succeed, and pos must be an mDiaries index.
	 */
	protected void openDialog(String title, int pos) {
		String msg = null;
		Date date_item = mDiaries.get(pos).mDate;
		int year = date_item.getYear() + 1900;
		int month = date_item.getMonth();
		int day = date_item.getDate();
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals(Locale.CHINESE.getLanguage())) {
			msg = mContext.getString(R.string.delete_alart, 
				String.valueOf(year) + "年" + mMonth_str[month] + String.valueOf(day) + "日");
		} else {
			msg = mContext.getString(R.string.delete_alart, 
					String.valueOf(day) + " " + mMonth_str[month] + " " + year);
		}
		new AlertDialog.Builder(mContext)
		.setTitle(msg)
		.setPositiveButton(mContext.getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((Diary)mContext).deleteDiaryByTitle(title);
						notifyDataSetChanged();
					}
				})
		.setNegativeButton(mContext.getString(android.R.string.no), null) 
		.setCancelable(true)
		.show();
	}
	
	/**
	 * Placeholder text whose message depends on whether the entry is today's.
	 */
	private View getPreviewWhenEmpty(boolean bToday) {
        TextView tv = new TextView(mContext);
        tv.setTextSize(17);
        tv.setTextColor(0xFF5f330a);
        tv.setLineSpacing(5, 1);
        if (bToday) {
        	tv.setText(R.string.empty_msg_today);
        } else {
        	tv.setText(R.string.empty_msg_history);
        }
        return tv;
	}
	
	/**
	 * Fills a vertical container with preview lines from the database cursor, reading rows in
	 * order. When no database is available or the cursor has no rows, it shows the empty
	 * placeholder instead.
	 */
	private View getPreviewGroup(int position) {
        LinearLayout preVLinear = new LinearLayout(mContext);
        preVLinear.setOrientation(LinearLayout.VERTICAL);
        if (mDiaries == null) {
        	String title = mDiaries.get(position).mTitle;
        	preVLinear.addView(getPreviewWhenEmpty(title.equals(Utils.getTodayDateString())));
        	Utils.outLog("pos = " + position);
        	return preVLinear;
        } else if (Utils.getDiaryDB(mContext) == null) {
        	String title = mDiaries.get(position).mTitle;
        	preVLinear.addView(getPreviewWhenEmpty(title.equals(Utils.getTodayDateString())));
        	Utils.outLog("pos = " + position);
        	return preVLinear;
        }
		Cursor cursor = Utils.getDiaryDB(mContext).getPreview(mDiaries.get(position).mTitle);
		LinearLayout hLinear = null;
		int childCnt = 0;
		int childInLineCnt = 0;
		int lineCnt = 0;
		int mediaCntInLine = 0;
		// childCnt keeps the total row count for the line-count choice below.
		if (cursor != null && (childCnt=cursor.getCount()) > 0) {
			cursor.moveToFirst();
			do {
				String type = cursor.getString(cursor.getColumnIndex("Type"));
				// A text row that follows two or more media in the current line starts a new line
				// instead of sharing it.
				if (type.equals("editview") && mediaCntInLine >= 2) {
					hLinear = null;
				}
				if (null == hLinear) {
					// At most two lines are built; needing a third ends the loop.
					if (lineCnt >= 2) {
						break;
					}
					hLinear = createNewLine(preVLinear);
					lineCnt++;
				}
				String content = cursor.getString(cursor.getColumnIndex("Content"));
				LinearLayout.LayoutParams childlp = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				childlp.bottomMargin = PaperUtils.bottomMargin;
				childlp.rightMargin = 10;
				childlp.weight = 0;
				// Max lines for text: 4 when it is the only row, 2 when it is the first of
				// several, 2 when it comes after the second row and the line already holds two or
				// more media, otherwise 3. Example: rows [editview, imageview] give the text 2
				// lines.
				int line = 3;
				if (type.equals("editview")) {
					if (childCnt == 1) {
						line = 4;
					} else if (cursor.getPosition() == 0) {
						line = 2;
					} else if (cursor.getPosition() > 1) {
						if (mediaCntInLine > 1) {
							line = 2;
						}
					} else {
						line = 3;
					}
				} else {
					// Only non-text rows count toward the media in the current line.
					mediaCntInLine++;
				}
				View childView = getPreviewChild(type, content, childlp, line);
				hLinear.addView(childView, childlp);
				
				// A text row closes its line, and a text row after the first row ends the preview.
				if (type.equals("editview")) {
					hLinear = null;
					mediaCntInLine = 0;
					if (cursor.getPosition() > 0) {
						break;
					}
				} else if (++childInLineCnt >= 3) {
					hLinear = null;
					if (cursor.moveToNext()) {
						String nextType = cursor.getString(cursor.getColumnIndex("Type"));
						if (!nextType.equals("editview")) {
							break;
						} else {
							cursor.moveToPrevious();
						}
					}
				}
			} while (cursor.moveToNext());
		} else {
			if (cursor != null) {
				cursor.close();
			}
        	String title = mDiaries.get(position).mTitle;
        	// Here the title only has to begin with today's date string, unlike the equality
        	// checks above.
        	preVLinear.addView(getPreviewWhenEmpty(title.startsWith(Utils.getTodayDateString())));
        	Utils.outLog("pos = " + position);
        	return preVLinear;
		}
		if (cursor != null) {
			cursor.close();
		}
		Utils.outLog("pos = " + position);
		return preVLinear;
	}
	
	/**
	 * Adds a horizontal line to parent and returns it so the following children land in it.
	 */
	private LinearLayout createNewLine(LinearLayout parent) {
		LinearLayout hLinear = new LinearLayout(mContext);
        hLinear.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(hLinear);
        return hLinear;
	}

	/**
	 * Builds one preview view for a row type and adjusts the passed params in place. Text fills
	 * the remaining width with weight 1; images take the bitmap's size. Any other type yields
	 * null.
	 */
	private View getPreviewChild(String type, String value, LinearLayout.LayoutParams params, int maxLines) {
		View view = null;
		if (type.equals("editview")) {
            TextView tv = new TextView(mContext);
            tv.setTextSize(17);
            tv.setTextColor(0xFF5f330a);
            tv.setLineSpacing(5, 1);
            tv.setText(value);
            tv.setMaxLines(maxLines);
            // At two lines or fewer, overflowing text ends in an ellipsis.
            if (maxLines <= 2) {
            	tv.setEllipsize(TextUtils.TruncateAt.END);
            }
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = 1;
            params.leftMargin = 10;
            view = tv;
		} else if (type.equals("imageview")) {
			ImageView iv = new ImageView(mContext);
			iv.setBackgroundResource(R.drawable.image_frame);
			Bitmap bmp = null;
			// Relative image names get the app's storage folder prefixed; values that already
			// contain it are used as they are.
			if (value != null && !value.contains("/sdcard/.TeddyDiary_Free/")) {
				value = "/sdcard/.TeddyDiary_Free/" + value;
			}
			bmp = PaperUtils.LoadPreviewBmp(value, Utils.PREVIEW_IMAGE_W, Utils.PREVIEW_IMAGE_H, 0);
			// If the preview cannot be loaded, the loading icon is shown in its place.
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_loading);
			}
			if (bmp != null) {
				params.width = bmp.getWidth();
				params.height = bmp.getHeight();
			}
			iv.setImageBitmap(bmp);
			view = iv;
		} else if (type.equals("recordview")) {
			ImageView iv = new ImageView(mContext);
			// Audio and video rows show a fixed icon, not their content.
			Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_preview);
			if (bmp != null) {
				params.width = bmp.getWidth();
				params.height = bmp.getHeight();
			}
			iv.setImageBitmap(bmp);
			view = iv;
		} else if (type.equals("videoview")) {
			ImageView iv = new ImageView(mContext);
			Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_preview);
			if (bmp != null) {
				params.width = bmp.getWidth();
				params.height = bmp.getHeight();
			}
			iv.setImageBitmap(bmp);
			view = iv;
		}
		return view;
	}
	
	/**
	 * Opens this entry's diary by title in the hosting Diary activity.
	 */
	private class PreviewClick implements View.OnClickListener {
		int position;
		String title = null;
		String date = null;
		
		PreviewClick(String title, String date) {
			this.title = title;
			this.date = date;
		}
		
		public void onClick(View v) {
			Utils.openDiaryByTitle((Diary)mContext, title, true);
		}			
	}
	
	private class PreviewLongPress implements View.OnLongClickListener {
		String title = null;
		int position = -1;
		PreviewLongPress(String title, int pos) {this.title = title; position = pos;}
		public boolean onLongClick(View v) {
			openDialog(title, position);
			// Returning true consumes the long press, so no tap fires after the delete prompt.
			return true;
		}
	}
}
