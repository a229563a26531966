/*
 * Holds one preview entry: the diary name it belongs to, a type, the text content, and a height
 * and width, the same fields as DbUtils.PREVIEWDB_CREATE apart from the id. String setters skip
 * null; type and content are trimmed, but the diary name is stored as given. copy makes a
 * field-by-field duplicate that compares equal to its source.
 */
package com.jaldetec.teddydiary_free.database;

/**
 * @class: PreviewItem
 * @summary: Preview data defined as a class
 */
public class PreviewItem {

    private String mDiaryName = null;
    private String mType = null;
    private String mContent = null;
    /**
     * Height and width default to 0 and take any int, including negatives, with no check.
     */
    private int mHeight = 0;
    private int mWidth = 0;

    public String getDiaryName() {
        return mDiaryName;
    }

    /**
     * No trim here, so a name with surrounding spaces is kept as it is and will not equal the
     * trimmed form of the same name.
     */
    public void setDiaryName(String value) {
        if (value != null) {
            this.mDiaryName = value;
        }
    }

    public String getType() {
        return mType;
    }

    public void setType(String value) {
        if (value != null) {
            this.mType = value.trim();
        } 	
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        if (content != null) {
            this.mContent = content.trim();
        } 
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public PreviewItem copy() {
        PreviewItem item = new PreviewItem();
        item.mDiaryName = mDiaryName;
        item.mType = mType;
        item.mContent = mContent;
        item.mHeight = mHeight;
        item.mWidth = mWidth;
        return item;
    }
    
    @Override
    public String toString() {
        // The double newline after the diary name sets it apart from the child fields printed
        // below it.
        String output = "Diary Name " + mDiaryName + "\n\n" +
                        "Child Type " + mType + "\n" +
                        "Child Content " + mContent + "\n" +
                        "Child Height " + mHeight + "\n" +
                        "Child Width " + mWidth;
        return output;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the three strings are hashed. equals checks height and width but they are left out
        // here, which stays consistent because equal items share every string.
        result = prime * result
                + ((mContent == null) ? 0 : mContent.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        result = prime * result
                + ((mDiaryName == null) ? 0 : mDiaryName.hashCode());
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
        PreviewItem other = (PreviewItem) obj;
        if (mHeight != other.mHeight)
        	return false;
        if (mWidth != other.mWidth)
        	return false;
        if (mDiaryName == null) {
            if (other.mDiaryName != null)
                return false;
        } else if (!mDiaryName.equals(other.mDiaryName))
            return false;
        if (mType == null) {
            if (other.mType != null)
                return false;
        } else if (!mType.equals(other.mType))
            return false;
        if (mContent == null) {
            if (other.mContent != null)
                return false;
        } else if (!mContent.equals(other.mContent))
            return false;
        return true;
    }
    
}
