package com.jaldetec.teddydiary_free.paper.io;

import android.content.Context;

import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;

/**
 * Writes a page file in the form XmlReadHandler reads: the user title, then one paragraph an
 * item with its class, id and top margin. Text lines are split by br, a picture is an img with
 * its size, an audio a Filename param and a video a file: link. Files inside the page folder are
 * written relative to it.
 */
public class Saver {
	public static final String FILE_NAME = "paper.html";

	private Context mContext;
	private String mPathName;

	public Saver(Context context, String pathName) {
		mContext = context;
		mPathName = pathName;
	}

	public void UpdatePath(String pathName) {
		mPathName = pathName;
	}

	public void save(String userTitle, LinkedList<PaperUtils.childViewData> items) {
		StringBuilder page = new StringBuilder();
		page.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html><body>\n");
		page.append("<p class=\"UserTitle\">").append(escape(userTitle)).append("</p>\n");

		for (PaperUtils.childViewData item : items) {
			page.append("<p class=\"").append(item.mViewName).append("\" id=\"").append(item.mViewId)
					.append("\" style=\"margin-top:").append(item.mMarginTop).append("px\">");
			String data = item.mViewData;
			if (data != null) {
				// Files inside the page folder are stored relative to it. This needs mPathName to
				// end in a separator. Otherwise the rest starts with one and Loader keeps it as an
				// absolute path.
				if (!"editview".equals(item.mViewName) && data.startsWith(mPathName)) {
					data = data.substring(mPathName.length());
				}
				// Escaping runs before newlines become br, so the br tags are not escaped.
				data = escape(data);
				if ("editview".equals(item.mViewName)) {
					page.append(data.replace("\n", "<br/>"));
				} else if ("imageview".equals(item.mViewName)) {
					page.append("<img src=\"").append(data).append("\" width=\"").append(item.width)
							.append("\" height=\"").append(item.height).append("\"/>");
				} else if ("recordview".equals(item.mViewName)) {
					page.append("<param name=\"Filename\" value=\"").append(data).append("\"/>");
				} else if ("videoview".equals(item.mViewName)) {
					page.append("<a href=\"file:").append(data).append("\"></a>");
				}
			}
			// An item without data still writes its paragraph with class, id and margin.
			page.append("</p>\n");
		}
		page.append("</body></html>\n");

		// The page folder is created before the file is written.
		new File(mPathName).mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(mPathName, FILE_NAME)), "UTF-8");
			writer.write(page.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		// The & goes first so the entities added after it are not escaped twice. For example, "<"
		// becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
