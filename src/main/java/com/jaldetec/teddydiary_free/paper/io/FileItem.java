package com.jaldetec.teddydiary_free.paper.io;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One entry of the file explorer: a folder or a file in parentPath, with its icon and size text.
 * Entries sort by title.
 */
public class FileItem implements Comparable<FileItem> {
	public String title;
	public Drawable icon;
	public String size;
	public boolean mIsFolder;
	private String mParentPath;

	public FileItem(String title, String parentPath, Drawable icon, String size, boolean isFolder) {
		this.title = title;
		this.mParentPath = parentPath;
		this.icon = icon;
		this.size = size;
		this.mIsFolder = isFolder;
	}

	public String getFilePath() {
		// The File constructor joins parent and title with one separator.
		return new File(mParentPath, title).getPath();
	}

	public int compareTo(FileItem another) {
		// Case is ignored, and folders are not grouped before files.
		return title.compareToIgnoreCase(another.title);
	}
}
