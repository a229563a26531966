package com.jaldetec.teddydiary_free.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.jaldetec.teddydiary_free.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers of the diary page: the item data, bitmaps, folders and files.
 */
public class PaperUtils {
	/**
	 * The drag kinds reuse DragController's values, so they can be compared with those directly.
	 */
	public static final int DRAG_ACTION_VIEW = DragController.DRAG_ACTION_MOVE;
	public static final int DRAG_ACTION_TOOLBUTTON = DragController.DRAG_ACTION_COPY;

	// addView: a new item the user adds now, or an item restored from the page file
	public static final int AddViewFirst = 0;
	public static final int AddViewLoad = 1;

	public static final int SCROLL_TOP = 0;
	public static final int SCROLL_BOTTOM = 1;
	public static final int SCROLL_UP = 2;
	public static final int SCROLL_DOWN = 3;

	// space below each item of a page and of a preview
	public static final int bottomMargin = 10;

	/**
	 * One item of a page: its kind (editview, imageview, videoview, recordview), id, data (text or
	 * file path), top margin and the size a picture is shown at.
	 */
	public static class childViewData {
		public String mViewName;
		public int mViewId;
		public String mViewData;
		public int mMarginTop;
		public int width;
		public int height;

		public childViewData() {
		}
	}

	public interface setEditModeListener {
		void setEditMode();
	}

	/**
	 * Loads a picture scaled to w x h. When one of them is 0 the other sets the scale and the
	 * aspect is kept; when both are 0 the picture keeps its size. The result is turned by rotate
	 * degrees. Returns null when the file is no picture or memory runs out.
	 */
	public static Bitmap LoadBitmap(String path, int w, int h, int rotate) {
		BitmapFactory.Options opts = decodeBounds(path);
		if (opts == null)
			return null;

		// Integer scaling keeps the aspect: a 1200x900 picture asked at w=0, h=300 gives w =
		// 1200*300/900 = 400.
		if (w <= 0 && h <= 0) {
			w = opts.outWidth;
			h = opts.outHeight;
		} else if (w <= 0) {
			w = opts.outWidth * h / opts.outHeight;
		} else if (h <= 0) {
			h = opts.outHeight * w / opts.outWidth;
		}
		// A very thin picture can scale to 0 on one side, and createScaledBitmap rejects sizes
		// below 1.
		w = Math.max(w, 1);
		h = Math.max(h, 1);

		int sample = 1;
		// The sample stays a power of two and never shrinks the decode below w x h. For example,
		// 4000x3000 asked at 500x375 gives sample 8, which decodes at 500x375.
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		// The same options object, which now holds the sample, decodes the pixels.
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;

		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(path, opts);
			if (bmp != null && (bmp.getWidth() != w || bmp.getHeight() != h)) {
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
				// createScaledBitmap can return its source unchanged, and recycling it then would
				// break the result.
				if (scaled != bmp)
					bmp.recycle();
				bmp = scaled;
			}
			if (bmp != null && rotate % 360 != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate);
				// The bitmap is exactly w x h here, so this rotates the whole picture. At 90 or
				// 270 degrees the result has its sides swapped.
				Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
				if (rotated != bmp)
					bmp.recycle();
				bmp = rotated;
			}
		} catch (OutOfMemoryError e) {
			return null;
		}
		return bmp;
	}

	/** The picture's size, or null when the file is no picture. */
	private static BitmapFactory.Options decodeBounds(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Only the bounds are read, so decodeFile returns no bitmap. A file that cannot be decoded
		// leaves no positive size.
		return opts.outWidth > 0 && opts.outHeight > 0 ? opts : null;
	}

	/**
	 * Loads a picture scaled to fit in w x h, keeping its aspect.
	 */
	public static Bitmap LoadPreviewBmp(String path, int w, int h, int rotate) {
		BitmapFactory.Options opts = decodeBounds(path);
		if (opts == null)
			return null;

		// the side that reaches its bound first decides the scale
		if (opts.outWidth * h > opts.outHeight * w) {
			h = 0;
		} else {
			w = 0;
		}
		return LoadBitmap(path, w, h, rotate);
	}

	/**
	 * Deletes a file or a folder with everything in it. The path may end in a separator.
	 */
	public static boolean deleteDirectory(String path) {
		return deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		// listFiles gives null for a plain file or an unlistable folder, which ends the recursion.
		// The results for children are ignored, and the parent's delete fails if any child is
		// left.
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i]);
			}
		}
		return file.delete();
	}

	public static void outLog(String info) {
		Utils.outLog(info);
	}

	public static void outLog(String tag, String info) {
		Utils.outLog(tag, info);
	}

	public static void CreateLocalDiskPath(String path) {
		File file = new File(path);
		if (!file.exists())
			file.mkdirs();
	}

	public static void CreateLocalFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the folder of a new page with its images, audio, video and thumb folders. Returns
	 * the folder's path ending in a separator.
	 */
	public static String createNew(Context context, String pathName) {
		// The sub-folder names are appended directly, so the separator has to be there.
		if (!pathName.endsWith(File.separator))
			pathName += File.separator;
		CreateLocalDiskPath(pathName + "images");
		CreateLocalDiskPath(pathName + "audio");
		CreateLocalDiskPath(pathName + "video");
		CreateLocalDiskPath(pathName + "thumb");
		return pathName;
	}

	/**
	 * The diary name of a page folder: ".../2012031501~mp/" gives "2012031501".
	 */
	public static String getFileNameFromPathName(String pathName) {
		String name = pathName;
		if (name.endsWith(File.separator))
			name = name.substring(0, name.length() - 1);
		// With no separator, lastIndexOf gives -1 and the whole name is kept.
		name = name.substring(name.lastIndexOf(File.separator) + 1);
		int i = name.lastIndexOf("~");
		if (i >= 0)
			name = name.substring(0, i);
		return name;
	}

	public static String getMIMEType(File f) {
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
			return "image/*";
		} else if (ext.equals("amr") || ext.equals("3gpp") || ext.equals("aac") || ext.equals("mp3") || ext.equals("wma")) {
			return "audio/*";
		} else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("wmv")) {
			return "video/*";
		}
		return "*/*";
	}
}
