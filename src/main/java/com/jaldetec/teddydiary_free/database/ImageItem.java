/*
 * Holds one image entry with a title, a path and an existence marker, matching the columns of
 * DbUtils.IMAGEDB_CREATE apart from the id. Setters ignore null, and copy, equals and hashCode
 * work field by field.
 */
package com.jaldetec.teddydiary_free.database;

/**
 * @class: ImageItem
 * @summary: Image data defined as a class
 */
public class ImageItem {

    private String mTitle = null;
    private String mPath = null;   //Image Path
    /**
     * Defaults to 1, so a new item counts as existing until setExist changes it; any int is
     * accepted.
     */
    private int mExist = 1;

    public int getExist() {
        return mExist;
    }

    public void setExist(int value) {
        mExist = value;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Unlike setPath, this stores the title without trimming, so " a" and "a" make unequal items.
     */
    public void setTitle(String title) {
        if (title != null) {
            this.mTitle = title;
        }
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        if (path != null) {
            this.mPath = path.trim();
        } 
    }

    public ImageItem copy() {
        ImageItem item = new ImageItem();
        item.mExist = mExist;
        item.mTitle = mTitle;
        item.mPath = mPath;
        return item;
    }
    
    @Override
    public String toString() {
        String output = "Diary Title " + mTitle + "\n" +
                        "Image Path " + mPath + "\n" +
                        "Image Exist" + mExist;
        return output;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only path and title feed the hash and mExist is left out; equal items still hash alike
        // because equals also checks mExist.
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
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
        ImageItem other = (ImageItem) obj;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        if (mExist != other.mExist)
        	return false;
        return true;
    }
    
}
