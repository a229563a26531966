/*
 * Keeps diary entries in order in memory, each with a storage title, a display title and a date.
 * getDiaries hands out the live list itself, which DiaryAdapter uses as its backing list.
 */
package com.jaldetec.teddydiary_free;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

public class DiaryManager {
	Context mContext = null;
	private ArrayList<DiaryItem> mDiaries = new ArrayList<DiaryItem>();
	
	public DiaryManager(Context c) {
		mContext = c;
	}
	
	public static class DiaryItem {
		public String mTitle = null;
		String mUserTitle = null;
		public Date mDate = null;
	}
	
	public int getDiariesSize() {return mDiaries.size();}
	
	public ArrayList<DiaryItem> getDiaries() {return mDiaries;}
	
	public void addDiary(DiaryItem item) {
		if (item != null) mDiaries.add(item);
	}
	
	/**
	 * Negative positions give null; positions past the end throw.
	 */
	public DiaryItem getDiary(int pos) {
		return (pos >= 0 ? mDiaries.get(pos) : null);
	}
	
	public void insertDiary(DiaryItem item, int position) {
		if (item != null) mDiaries.add(position, item);
	}
}
