/*
 * Holds a media entry's title, file names, mood, weather, preview path and flag. String setters
 * trim and skip null, while setFileName appends rather than replaces, which builds a list joined
 * by DbUtils.KEY_SEPERATOR. copy duplicates every field, and equals compares all six fields while
 * hashCode uses only the four strings.
 */
package com.jaldetec.teddydiary_free.database;

/**
 * @class: MediaItem
 * @summary: Media data defined as a class
 */
public class MediaItem {

	private String  mTitle       = null;
	private String  mFileName    = null;
	private int		mMood		 = 0;
	private String  mWeather     = null;
	private String  mPreviewPath = null;
	private int     mFlag        = 0;


	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int mFlag) {
		this.mFlag = mFlag;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		if (title != null) {
			this.mTitle = title.trim();
		} 
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * The first non-null call sets the name and each later one appends, so "a.jpg" then "b.jpg"
	 * yields "a.jpg~b.jpg". The setters offer no way to remove an entry or reset the list.
	 */
	public void setFileName(String fileName) {
		if (fileName != null) {
			if (this.mFileName == null) {
				this.mFileName = fileName.trim();
			}
			else {
				this.mFileName += DbUtils.KEY_SEPERATOR + fileName.trim();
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

	public MediaItem copy() {
		MediaItem item = new MediaItem();
        item.mTitle = this.mTitle;
        item.mFileName = this.mFileName;
        item.mMood = this.mMood;
        item.mWeather = this.mWeather;
        item.mPreviewPath = this.mPreviewPath;
        item.mFlag = this.mFlag;
		return item;
	}
	
	@Override
	public String toString() {
		// The labels use the diary wording, so mTitle is printed under "Diary Name" and mFileName
		// under "Diary Tag".
		String output = "Flag " + mFlag + "\n" +
				        "Mood " + mMood + "\n" +
				        "Diary Name " + mTitle + "\n" +
				        "Diary Tag " + mFileName + "\n" +
				        "Weather " + mWeather + "\n" +
				        "PreviewPath " + mPreviewPath;
		return output;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Flag and mood are left out of the hash, so items that differ only there get the same
		// hash, while equal items, which must match on every field, still hash alike.
		result = prime * result
				+ ((mFileName == null) ? 0 : mFileName.hashCode());
		result = prime * result
				+ ((mWeather == null) ? 0 : mWeather.hashCode());
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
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
		MediaItem other = (MediaItem) obj;
		if (mFlag != other.mFlag)
			return false;
		if (mMood != other.mMood)
			return false;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		if (mFileName == null) {
			if (other.mFileName != null)
				return false;
		} else if (!mFileName.equals(other.mFileName))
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
