/*
 * Holds the values of one diary row, and its fields mirror the columns that DbUtils.DIARYDB_CREATE
 * declares apart from the row id. The string setters trim their input and skip null, so once a
 * string field is set it can be replaced but never cleared back to null through this API. The tag
 * field grows with each call instead of being replaced, and each new value is joined on with
 * DbUtils.KEY_SEPERATOR. copy, equals and hashCode work field by field, so a copy compares equal
 * to its source.
 */
package com.jaldetec.teddydiary_free.database;

/**
 * @class: DbDiaryItem
 * @summary: Diary data defined as a class
 */
public class DbDiaryItem {

	private String  mDiaryName   = null; 
	private String  mDiaryTag    = null; // every tag are separate by ~
	private String  mDiaryTitle  = null;
	private String  mDiaryType   = null;
	private String  mDiaryPath   = null;
	/**
	 * Mood and flag are plain ints with no range check; both default to 0 and match the INTEGER
	 * columns of the diary table.
	 */
	private int		mMood		 = 0;
	private String  mWeather     = null;
	private String  mPreviewPath = null;
	private int     mFlag        = 0;


	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag) {
		this.mFlag = flag;
	}

	public String getDiaryName() {
		return mDiaryName;
	}

	/**
	 * As with the other string setters, a null argument leaves the current name untouched, and any
	 * other value is stored trimmed, so "  Day 1 " becomes "Day 1".
	 */
	public void setDiaryName(String mDiaryName) {
		if (mDiaryName != null) {
			this.mDiaryName = mDiaryName.trim();
		}
	}

	public String getDiaryTitle() {
		return mDiaryTitle;
	}

	/**
	 * The input is trimmed before it's stored, and null is ignored.
	 */
	public void setDiaryTitle(String mDiaryTitle) {
		if (mDiaryTitle != null) {
			this.mDiaryTitle = mDiaryTitle.trim();
		} 
	}

	public String getDiaryType() {
		return mDiaryType;
	}

	public void setDiaryType(String mDiaryType) {
		if (mDiaryType != null) {
			this.mDiaryType = mDiaryType.trim();
		} 	
	}

	public String getDiaryPath() {
		return mDiaryPath;
	}

	public void setDiaryPath(String mDiaryPath) {
		if (mDiaryPath != null) {
			this.mDiaryPath = mDiaryPath.trim();
		} 
	}

	public String getDiaryTag() {
		return mDiaryTag;
	}

   /*
    * Diary Tag format : tag1~tag2~tag3~...
    */
	public void setDiaryTag(String mDiaryTag) {
		// Each non-null call adds one tag, so calling with "park" and then " rain " leaves
		// "park~rain". An empty string still counts as a tag, so "" followed by "rain" gives
		// "~rain".
		if (mDiaryTag != null) {
			if (this.mDiaryTag == null) {
				this.mDiaryTag = mDiaryTag.trim();
			}
			else {
				this.mDiaryTag += DbUtils.KEY_SEPERATOR + mDiaryTag.trim();
			}
		}
	}

	public int getMood() {
		return mMood;
	}

	public void setMood(int mMood) {
		this.mMood = mMood;
	}

	public String getWeather() {
		return mWeather;
	}

	public void setWeather(String mWeather) {
		if (mWeather != null) {
			this.mWeather = mWeather.trim();			
		}
	}

	public String getPreviewPath() {
		return mPreviewPath;
	}

	public void setPreviewPath(String mPreviewPath) {
		if (mPreviewPath != null) {
			this.mPreviewPath = mPreviewPath.trim();
		}
	}

	/**
	 * Copies every field one by one. The strings are shared, which causes no problem because Java
	 * strings are immutable, so setting a field on either item afterwards does not affect the
	 * other.
	 */
	public DbDiaryItem copy() {
		DbDiaryItem item = new DbDiaryItem();
        item.mDiaryName = mDiaryName;
        item.mDiaryTag = mDiaryTag;
        item.mDiaryTitle = mDiaryTitle;
        item.mDiaryType = mDiaryType;
        item.mDiaryPath = mDiaryPath;
        item.mMood = mMood;
        item.mWeather = mWeather;
        item.mPreviewPath = mPreviewPath;
        item.mFlag = mFlag;
		return item;
	}
	
	@Override
	public String toString() {
		String output = "Flag " + mFlag + "\n" +
				        "Mood " + mMood + "\n" +
				        "Diary Name " + mDiaryName + "\n" +
				        "Diary Title " + mDiaryTitle + "\n" +
				        "Diary Media Type " + mDiaryType + "\n" +
				        "Diary Media Path " + mDiaryPath + "\n" +
				        "Diary Tag " + mDiaryTag + "\n" +
				        "Weather " + mWeather + "\n" +
				        "PreviewPath " + mPreviewPath;
		return output;
	}

	@Override
	public int hashCode() {
		// Mixes in only the seven string fields, and a null one counts as 0. Flag and mood are
		// left out, which still keeps the contract with equals because equal items hash alike, but
		// items that differ only in those ints get the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mDiaryTag == null) ? 0 : mDiaryTag.hashCode());
		result = prime * result
				+ ((mWeather == null) ? 0 : mWeather.hashCode());
		result = prime * result
				+ ((mDiaryName == null) ? 0 : mDiaryName.hashCode());
		result = prime * result
				+ ((mDiaryTitle == null) ? 0 : mDiaryTitle.hashCode());
		result = prime * result
				+ ((mDiaryType == null) ? 0 : mDiaryType.hashCode());
		result = prime * result
				+ ((mDiaryPath == null) ? 0 : mDiaryPath.hashCode());
		result = prime * result
				+ ((mPreviewPath == null) ? 0 : mPreviewPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DbDiaryItem other = (DbDiaryItem) obj;
		// The int fields are compared first and then each string with a null-aware check, so a
		// field that is null in both items counts as equal.
		if (mFlag != other.mFlag)
			return false;
		if (mMood != other.mMood)
			return false;
		if (mDiaryName == null) {
			if (other.mDiaryName != null)
				return false;
		} else if (!mDiaryName.equals(other.mDiaryName))
			return false;
		if (mDiaryTitle == null) {
			if (other.mDiaryTitle != null)
				return false;
		} else if (!mDiaryTitle.equals(other.mDiaryTitle))
			return false;
		if (mDiaryType == null) {
			if (other.mDiaryType != null)
				return false;
		} else if (!mDiaryType.equals(other.mDiaryType))
			return false;
		if (mDiaryPath == null) {
			if (other.mDiaryPath != null)
				return false;
		} else if (!mDiaryPath.equals(other.mDiaryPath))
			return false;
		if (mDiaryTag == null) {
			if (other.mDiaryTag != null)
				return false;
		} else if (!mDiaryTag.equals(other.mDiaryTag))
			return false;
		if (mWeather == null) {
			if (other.mWeather != null)
				return false;
		} else if (!mWeather.equals(other.mWeather))
			return false;
		if (mPreviewPath == null) {
			if (other.mPreviewPath != null)
				return false;
		} else if (!mPreviewPath.equals(other.mPreviewPath))
			return false;
		return true;
	}
	
}
