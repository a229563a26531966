package com.jaldetec.teddydiary_free.paper.io;

import android.content.Context;

import com.jaldetec.teddydiary_free.paper.PaperManger;
import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a page file written by Saver back into the page: each item is added to the PaperManger
 * with its media path made absolute again, and the user title is filled in.
 */
public class Loader {
	private Context mContext;
	private PaperManger mPaperManger;

	public Loader(Context context, PaperManger manager) {
		mContext = context;
		mPaperManger = manager;
	}

	/**
	 * Returns false when the folder has no readable page file; nothing is added then.
	 */
	public boolean restoreChild(String pathName) {
		if (!pathName.endsWith(File.separator))
			pathName += File.separator;
		File file = new File(pathName + Saver.FILE_NAME);
		if (!file.exists())
			return false;

		XmlReadHandler handler = new XmlReadHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any parse failure returns false before items are added, so a broken file never
			// yields a half-restored page.
			factory.newSAXParser().parse(file, handler);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		ArrayList<PaperUtils.childViewData> items = handler.getdata();
		if (items != null) {
			for (PaperUtils.childViewData item : items) {
				// Text items hold text, not a path. Media paths that Saver wrote relative to the
				// folder get the folder prefixed again, and paths that start with a separator are
				// already absolute.
				if (item.mViewData != null && !"editview".equals(item.mViewName)
						&& !item.mViewData.startsWith(File.separator)) {
					item.mViewData = pathName + item.mViewData;
				}
				mPaperManger.addView(item, PaperUtils.AddViewLoad, -1);
			}
		}
		// The title is filled even when the file has no items.
		mPaperManger.getmMediaPaper().fillUserTitle(handler.getUserTitle());
		return true;
	}
}
