package com.jaldetec.teddydiary_free.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.database.ImageItem;
import com.jaldetec.teddydiary_free.database.PreviewItem;
import com.jaldetec.teddydiary_free.paper.player.AudioView;
import com.jaldetec.teddydiary_free.paper.player.VideoPlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The model of a page: its items in order and the paperView that shows them, one view an item,
 * the view's id being the item's id. The item's data is its text or the absolute path of its file.
 */
public class PaperManger {
	// 0 when a tool-button drag starts; DragLayer sets it to 1 once it has put the temp view on the page
	public static int first = 0;

	/**
	 * This is the widest, in pixels, that a newly added picture without a size is shown.
	 */
	private static final int IMAGE_MAX_WIDTH = 450;
	/**
	 * This is the number of pixels scrolled per move event while a drag is near the page's edge.
	 */
	private static final int SCROLL_STEP = 20;

	private MediaPaper mMediaPaper;
	private LinearLayout mPaperView;
	private Context mContext;
	private ScrollView mScrollView = null;
	private Handler mHandler;

	/**
	 * mItems is kept in the same order as mPaperView's children: every add, move and remove
	 * changes both at the same index.
	 */
	private LinkedList<PaperUtils.childViewData> mItems = new LinkedList<PaperUtils.childViewData>();
	// the players of the page, stopped together
	private ArrayList<View> mMediaList = new ArrayList<View>();
	/**
	 * mNextId always stays above every item id in use; an id of 0 or below means the item has no
	 * id yet.
	 */
	private int mNextId = 1;
	private boolean mbFromCam = false;

	private AudioView.AudioBarTrackingTouchListener mAudioBarListener = null;
	private VideoPlay.VideoBarTrackingTouchListener mVideoBarListener = null;

	public PaperManger(MediaPaper paper, LinearLayout paperView, Context context) {
		mMediaPaper = paper;
		mPaperView = paperView;
		mContext = context;
		mHandler = new Handler();
	}

	public void setmMediaPaper(MediaPaper paper) {
		mMediaPaper = paper;
	}

	public MediaPaper getmMediaPaper() {
		return mMediaPaper;
	}

	public void setmScrollView(ScrollView scrollView) {
		mScrollView = scrollView;
	}

	/**
	 * A new item with the next free id; a negative top margin becomes 0. It joins the page with
	 * addView.
	 */
	public PaperUtils.childViewData createNewView(String name, String data, int marginTop, int w, int h, int pos) {
		PaperUtils.childViewData item = new PaperUtils.childViewData();
		item.mViewName = name;
		item.mViewData = data;
		// The id is taken now, so two items made in a row never share one.
		item.mViewId = mNextId++;
		item.mMarginTop = Math.max(marginTop, 0);
		item.width = w;
		item.height = h;
		return item;
	}

	/**
	 * Adds the item and its view at pos (-1: at the end). An item without an id, or with one in use,
	 * gets a new id. A picture the user adds now (AddViewFirst) is copied into the page's images
	 * folder, unless it is there already, and gets an Image row; a new text box takes the focus.
	 * Returns the view, or null when there is none for the item (a file that is no picture).
	 */
	public View addView(PaperUtils.childViewData data, int firstOrLoad, int pos) {
		// A clash would make findViewById and getDataByItemId find the wrong item, so a missing or
		// clashing id is replaced.
		if (data.mViewId <= 0 || getDataByItemId(data.mViewId) != null) {
			data.mViewId = mNextId;
		}
		// mNextId stays above a loaded item's own id: loading id 7 moves it to at least 8.
		mNextId = Math.max(mNextId, data.mViewId + 1);

		// Only a picture added now is copied and recorded; a loaded one is left as it is.
		if ("imageview".equals(data.mViewName) && firstOrLoad == PaperUtils.AddViewFirst
				&& !addImageFile(data)) {
			return null;
		}

		View view = createView(data);
		if (view == null) {
			return null;
		}

		// A position out of range appends the item.
		if (pos < 0 || pos > mItems.size()) {
			pos = mItems.size();
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = data.mMarginTop;
		lp.bottomMargin = PaperUtils.bottomMargin;
		// The item and its view go in at the same index, keeping mItems aligned with the children.
		mItems.add(pos, data);
		mPaperView.addView(view, pos, lp);

		if (firstOrLoad == PaperUtils.AddViewFirst) {
			if (view instanceof EditText) {
				view.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
			}
			// The page scrolls to show the new item only when it is the last one.
			if (pos == mItems.size() - 1) {
				handleScroll(PaperUtils.SCROLL_BOTTOM);
			}
		}
		return view;
	}

	/**
	 * Copies a new picture into the page's images folder and adds its Image row (path relative to
	 * the app folder, as ImageBrowse reads it). Without a size the picture is shown at its own,
	 * at most IMAGE_MAX_WIDTH wide.
	 */
	private boolean addImageFile(PaperUtils.childViewData data) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This reads only the picture's size, without decoding the pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(data.mViewData, opts);
		// No size means the file is no picture that BitmapFactory can decode.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			Utils.showMessage(mContext.getString(R.string.local_img_error), mContext);
			return false;
		}

		String folder = mMediaPaper.getPathName() + "images" + File.separator;
		// A picture already in the images folder is not copied again.
		if (!data.mViewData.startsWith(folder)) {
			String dst = getDstFilePath(data.mViewData, data.mViewName);
			if (!copyFile(data.mViewData, dst)) {
				return false;
			}
			data.mViewData = dst;
		}

		if (data.width <= 0 || data.height <= 0) {
			data.width = Math.min(opts.outWidth, IMAGE_MAX_WIDTH);
			// This keeps the aspect ratio: 900x600 becomes 450x300, while 300x200 stays 300x200.
			data.height = opts.outHeight * data.width / opts.outWidth;
		}

		ImageItem image = new ImageItem();
		image.setTitle(PaperUtils.getFileNameFromPathName(mMediaPaper.getPathName()));
		image.setPath(getRootRelativePath(data.mViewData));
		Utils.getDiaryDB(mContext).insertImage(image);
		return true;
	}

	private View createView(PaperUtils.childViewData data) {
		View view = null;
		if ("editview".equals(data.mViewName)) {
			EditText edit = new EditText(mContext);
			edit.setText(data.mViewData);
			edit.setTextColor(Utils.EDIT_TEXT_COLOR);
			edit.setGravity(Gravity.TOP);
			edit.setBackgroundDrawable(null);
			edit.setEnabled(mMediaPaper.isEditMode());
			view = edit;
		} else if ("imageview".equals(data.mViewName)) {
			ImageHold image = new ImageHold(mContext);
			ViewGroup.LayoutParams lp = image.getBaseLayout().getLayoutParams();
			lp.width = data.width;
			lp.height = data.height;
			image.getBaseLayout().setLayoutParams(lp);
			image.setImageBitmap(PaperUtils.LoadBitmap(data.mViewData, data.width, data.height, 0));
			image.setOnRotateListener(mRotateListener);
			view = image;
		} else if ("videoview".equals(data.mViewName)) {
			VideoPlay video = new VideoPlay(mContext, data.mViewData, this);
			video.setSeekbarTrackingTouchListener(mVideoBarListener);
			// Players are listed here so stopAll can stop them together.
			mMediaList.add(video);
			view = video;
		} else if ("recordview".equals(data.mViewName)) {
			AudioView audio = new AudioView(mContext, data.mViewData, this);
			audio.setSeekbarTrackingTouchListener(mAudioBarListener);
			mMediaList.add(audio);
			view = audio;
		}

		if (view != null) {
			// The view id equals the item id; getDataByItemId and updateDataFromViews rely on it.
			view.setId(data.mViewId);
			// Pictures get their own listener, which passes the click on to the shared one.
			view.setOnClickListener((view instanceof ImageHold) ? mImageClickListener : MediaPaper.mClickLinster);
			view.setOnLongClickListener(MediaPaper.mLongClickListener);
		}
		return view;
	}

	/**
	 * In edit mode a click on a picture shows or hides its stretch handles; the page does not
	 * scroll while they show.
	 */
	private View.OnClickListener mImageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mMediaPaper.isEditMode()) {
				// This is read before ClearAllNeedFocusViewFocus clears it, so a second click on
				// the same picture hides the handles.
				boolean bFocus = !((ImageHold) v).getFocus();
				ClearAllNeedFocusViewFocus();
				if (bFocus) {
					((ImageHold) v).setFocus(true);
					mMediaPaper.sketchSetScrollViewScrollableOrNot(false, false);
				}
			}
			MediaPaper.mClickLinster.onClick(v);
		}
	};

	// a turned picture is written back to its file
	private ImageHold.OnRotateListener mRotateListener = new ImageHold.OnRotateListener() {
		public void OnRotate(View view, Bitmap bitmap, int width, int height) {
			PaperUtils.childViewData data = getDataByItemId(view.getId());
			if (data == null) {
				return;
			}
			try {
				OutputStream out = new FileOutputStream(data.mViewData);
				// The turned picture is written as a JPEG at quality 90 over the same path,
				// whatever its extension.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The placeholder of a tool button's item while it is dragged onto the page; its tag is an
	 * item naming the kind. DragLayer puts it on the page and takes it off at the drop.
	 */
	public View addTempView(int toolButtonId) {
		PaperUtils.childViewData data = new PaperUtils.childViewData();
		ImageView view = new ImageView(mContext);
		// Every button other than video and record gives a picture.
		if (toolButtonId == R.id.videoButton) {
			data.mViewName = "videoview";
			view.setImageResource(R.drawable.videobtn);
		} else if (toolButtonId == R.id.recordButton) {
			data.mViewName = "recordview";
			view.setImageResource(R.drawable.recbtn);
		} else {
			data.mViewName = "imageview";
			view.setImageResource(R.drawable.picbtn);
		}
		// Only the name in the tag is read at the drop; the item has no id or data yet.
		view.setTag(data);
		return view;
	}

	/**
	 * Moves a view to pos among the page's other views, and its item with it (DragLayer).
	 */
	void moveView(View v, int pos) {
		PaperUtils.childViewData data = getDataByItemId(v.getId());
		if (data != null) {
			// pos counts the views other than v, so it applies once v is removed.
			mItems.remove(data);
			mItems.add(pos, data);
		}
		mPaperView.removeView(v);
		mPaperView.addView(v, pos);
	}

	/**
	 * Splits a text box where a tool button is dropped, y being the drop point in the box: at the
	 * start of the paragraph at the line boundary nearest y. Returns the position for the new item:
	 * before the box, between its two halves or after it. mergeEditTextForTollbarDrag joins the
	 * halves again.
	 */
	int splitEditTextForTollbarDrag(EditText edit, int y) {
		int index = mPaperView.indexOfChild(edit);
		String text = edit.getText().toString();
		int offset = 0;
		Layout layout = edit.getLayout();
		if (layout != null) {
			// This converts to the layout's coordinates: padding taken off, scroll added back.
			y = y - edit.getTotalPaddingTop() + edit.getScrollY();
			int line = layout.getLineForVertical(y);
			// Below a line's middle, the split moves to the start of the next line.
			if (y > (layout.getLineTop(line) + layout.getLineBottom(line)) / 2) {
				line++;
			}
			offset = (line < layout.getLineCount()) ? layout.getLineStart(line) : text.length();
		}
		// A split at or past the end puts the item after the box and leaves the box whole.
		if (offset >= text.length()) {
			return index + 1;
		}
		// This goes back to the start of that paragraph: "ab\ncd" with offset 4 gives 3.
		offset = text.lastIndexOf('\n', offset - 1) + 1;
		if (offset == 0) {
			// A split inside the first paragraph puts the item before the box.
			return index;
		}
		// The line break before the paragraph is dropped; mergeEditTextForTollbarDrag puts one
		// back.
		edit.setText(text.substring(0, offset - 1));
		addView(createNewView("editview", text.substring(offset), -1, -1, -1, index + 1),
				PaperUtils.AddViewLoad, index + 1);
		return index + 1;
	}

	/**
	 * Joins the text box at pos to the one before it, with a line break between the texts: the
	 * two halves of a text box split for a tool-button drop whose item was not added.
	 */
	public void mergeEditTextForTollbarDrag(int pos) {
		// The box at pos 0 has nothing before it to join.
		if (pos <= 0 || pos >= mItems.size()) {
			return;
		}
		View upper = mPaperView.getChildAt(pos - 1);
		View lower = mPaperView.getChildAt(pos);
		if (upper instanceof EditText && lower instanceof EditText) {
			((EditText) upper).append("\n" + ((EditText) lower).getText());
			mItems.remove(pos);
			mPaperView.removeViewAt(pos);
		}
	}

	/**
	 * Deletes an item: its view, its data and its file when that lies in the page's folder. A
	 * picture also loses its Image row, a video its thumbnail.
	 */
	void deleteView(View v) {
		PaperUtils.childViewData data = getDataByItemId(v.getId());
		// A player is stopped before its view goes.
		if (v instanceof VideoPlay) {
			((VideoPlay) v).stopPlay();
		} else if (v instanceof AudioView) {
			((AudioView) v).stopPlayAndRecord();
			if (data != null)
				data.mViewData = ((AudioView) v).getPath();
		}
		mMediaList.remove(v);
		mPaperView.removeView(v);
		if (data == null) {
			return;
		}
		mItems.remove(data);

		// Only a file inside the page's folder is deleted; text items and files outside are left
		// alone.
		if ("editview".equals(data.mViewName) || data.mViewData == null
				|| !data.mViewData.startsWith(mMediaPaper.getPathName()) || !new File(data.mViewData).isFile()) {
			return;
		}
		new File(data.mViewData).delete();
		if ("imageview".equals(data.mViewName)) {
			Utils.getDiaryDB(mContext).deleteImageByPath(getRootRelativePath(data.mViewData));
		} else if ("videoview".equals(data.mViewName)) {
			// The thumbnail path is the video path with each "video" made "thumb" and a .jpg
			// extension: .../video/123.mp4 gives .../thumb/123.jpg.
			String thumb = data.mViewData.replace("video", "thumb");
			new File(thumb.substring(0, thumb.lastIndexOf('.')) + ".jpg").delete();
		}
	}

	public PaperUtils.childViewData getDataByItemId(int id) {
		for (PaperUtils.childViewData data : mItems) {
			if (data.mViewId == id) {
				return data;
			}
		}
		return null;
	}

	/**
	 * True while a picture shows its stretch handles.
	 */
	public boolean isViewFocusMode() {
		for (int i = 0; i < mPaperView.getChildCount(); i++) {
			View v = mPaperView.getChildAt(i);
			if (v instanceof ImageHold && ((ImageHold) v).getFocus()) {
				return true;
			}
		}
		return false;
	}

	public void ClearAllNeedFocusViewFocus() {
		for (int i = 0; i < mPaperView.getChildCount(); i++) {
			View v = mPaperView.getChildAt(i);
			if (v instanceof ImageHold && ((ImageHold) v).getFocus()) {
				((ImageHold) v).setFocus(false);
			}
		}
		// This always makes the page scrollable again.
		mMediaPaper.sketchSetScrollViewScrollableOrNot(true, false);
	}

	/**
	 * The number of items on the page.
	 */
	public int getCamImageCount() {
		return mItems.size();
	}

	public void setFromCam(boolean bFromCam) {
		mbFromCam = bFromCam;
	}

	/**
	 * A new file name in the page's folder for a video, audio or picture: the time in ms with the
	 * source's extension.
	 */
	public String getDstFilePath(String src, String viewName) {
		String folder = "images";
		if ("videoview".equals(viewName)) {
			folder = "video";
		} else if ("recordview".equals(viewName)) {
			folder = "audio";
		}
		String ext = "";
		int i = src.lastIndexOf('.');
		// A dot counts only in the file name, not in a folder: /a.b/c has no extension.
		if (i > src.lastIndexOf(File.separator)) {
			ext = src.substring(i);
		}
		// The file is named after the current time in ms.
		return mMediaPaper.getPathName() + folder + File.separator + System.currentTimeMillis() + ext;
	}

	/**
	 * Copies the file off the UI thread; then, on the UI thread, MediaPaper.copyFileEnd makes the
	 * thumbnail of a video and closes the progress dialog.
	 */
	public void copyAudioVideoViewDataToPath(final String src, final String dst, String viewName, final int viewId) {
		new Thread() {
			public void run() {
				// copyFileEnd is posted whether or not the copy succeeded, so the dialog always
				// closes.
				copyFile(src, dst);
				mHandler.post(new Runnable() {
					public void run() {
						mMediaPaper.copyFileEnd(viewId);
					}
				});
			}
		}.start();
	}

	private static boolean copyFile(String src, String dst) {
		try {
			// The target folder is created first, for example a page's video folder on its first
			// use.
			new File(dst).getParentFile().mkdirs();
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void loadvideoThumb(int viewId) {
		View v = mPaperView.findViewById(viewId);
		if (v instanceof VideoPlay) {
			((VideoPlay) v).setVideoImage();
		}
	}

	public void handleScroll(int mode) {
		if (mScrollView == null) {
			return;
		}
		switch (mode) {
		case PaperUtils.SCROLL_TOP:
			mScrollView.scrollTo(0, 0);
			break;
		case PaperUtils.SCROLL_BOTTOM:
			// after the new item is laid out
			mScrollView.post(new Runnable() {
				public void run() {
					mScrollView.scrollTo(0, mPaperView.getHeight());
				}
			});
			break;
		case PaperUtils.SCROLL_UP:
			mScrollView.scrollBy(0, -SCROLL_STEP);
			break;
		case PaperUtils.SCROLL_DOWN:
			mScrollView.scrollBy(0, SCROLL_STEP);
			break;
		}
	}

	/**
	 * The preview rows of the page, in its order: texts that are not empty, pictures, videos and
	 * recorded audio, with paths relative to the app folder. Null when there is none.
	 */
	public ArrayList<PreviewItem> getSaveThumbData(String diaryName) {
		updateDataFromViews();
		ArrayList<PreviewItem> preview = new ArrayList<PreviewItem>();
		for (PaperUtils.childViewData data : mItems) {
			if (data.mViewData == null || data.mViewData.trim().length() == 0
					|| ("recordview".equals(data.mViewName) && data.mViewData.endsWith(File.separator))) {
				continue;
			}
			PreviewItem item = new PreviewItem();
			item.setDiaryName(diaryName);
			item.setType(data.mViewName);
			item.setContent("editview".equals(data.mViewName) ? data.mViewData : getRootRelativePath(data.mViewData));
			item.setWidth(data.width);
			item.setHeight(data.height);
			preview.add(item);
		}
		return preview.isEmpty() ? null : preview;
	}

	public LinkedList<PaperUtils.childViewData> getPaperItems() {
		// This returns the live list, brought up to date from the views first.
		updateDataFromViews();
		return mItems;
	}

	// the text, recorded file and picture size as the views hold them now
	private void updateDataFromViews() {
		for (PaperUtils.childViewData data : mItems) {
			View v = mPaperView.findViewById(data.mViewId);
			if (v instanceof EditText) {
				data.mViewData = ((EditText) v).getText().toString();
			} else if (v instanceof AudioView) {
				data.mViewData = ((AudioView) v).getPath();
			} else if (v instanceof ImageHold) {
				ViewGroup.LayoutParams lp = ((ImageHold) v).getBaseLayout().getLayoutParams();
				data.width = lp.width;
				data.height = lp.height;
			}
		}
	}

	private static String getRootRelativePath(String path) {
		// A path outside ROOT_PATH stays absolute.
		return path.startsWith(Utils.ROOT_PATH) ? path.substring(Utils.ROOT_PATH.length()) : path;
	}

	/**
	 * Text boxes can be edited only in edit mode; leaving it hides the stretch handles.
	 */
	public void EnableOrDisableAllChild(boolean bEnable) {
		if (!bEnable && isViewFocusMode()) {
			ClearAllNeedFocusViewFocus();
		}
		for (int i = 0; i < mPaperView.getChildCount(); i++) {
			View v = mPaperView.getChildAt(i);
			if (v instanceof EditText) {
				v.setEnabled(bEnable);
			}
		}
	}

	public void stopAll() {
		for (int i = 0; i < mMediaList.size(); i++) {
			View v = mMediaList.get(i);
			if (v instanceof VideoPlay) {
				((VideoPlay) v).stopPlay();
			} else if (v instanceof AudioView) {
				((AudioView) v).stopPlayAndRecord();
			}
		}
	}

	public void clearMediaList() {
		mMediaList.clear();
	}

	public void releaseAllImages() {
		if (isViewFocusMode()) {
			ClearAllNeedFocusViewFocus(); // a turned picture is written before its bitmap goes
		}
		for (int i = 0; i < mPaperView.getChildCount(); i++) {
			View v = mPaperView.getChildAt(i);
			if (v instanceof ImageHold) {
				Bitmap bmp = ((ImageHold) v).getImageBitmap();
				((ImageHold) v).setImageBitmap(null);
				if (bmp != null) {
					// The bitmap is taken off the view before it is recycled, so nothing draws a
					// recycled bitmap.
					bmp.recycle();
				}
			}
		}
	}

	/**
	 * This reloads the bitmaps freed by releaseAllImages, at each picture's current size.
	 */
	public void restoreImageBitmap() {
		for (int i = 0; i < mPaperView.getChildCount(); i++) {
			View v = mPaperView.getChildAt(i);
			PaperUtils.childViewData data = getDataByItemId(v.getId());
			if (v instanceof ImageHold && ((ImageHold) v).getImageBitmap() == null && data != null) {
				ViewGroup.LayoutParams lp = ((ImageHold) v).getBaseLayout().getLayoutParams();
				((ImageHold) v).setImageBitmap(PaperUtils.LoadBitmap(data.mViewData, lp.width, lp.height, 0));
			}
		}
	}

	public void setAudioSeekbarTrackingTouchListener(AudioView.AudioBarTrackingTouchListener l) {
		// The listener is kept for players made later, which createView passes it to.
		mAudioBarListener = l;
		for (int i = 0; i < mMediaList.size(); i++) {
			if (mMediaList.get(i) instanceof AudioView) {
				((AudioView) mMediaList.get(i)).setSeekbarTrackingTouchListener(l);
			}
		}
	}

	public void setVideoSeekbarTrackingTouchListener(VideoPlay.VideoBarTrackingTouchListener l) {
		mVideoBarListener = l;
		for (int i = 0; i < mMediaList.size(); i++) {
			if (mMediaList.get(i) instanceof VideoPlay) {
				((VideoPlay) mMediaList.get(i)).setSeekbarTrackingTouchListener(l);
			}
		}
	}

	/**
	 * The page folder is renamed: the items' paths follow, and the players, which keep their path,
	 * are built again on the new one.
	 */
	public void updateForPathNameChange(String oldPath, String newPath) {
		// The players stop first, while they are still on the old path.
		stopAll();
		// This takes each audio view's recorded path before any path is rewritten.
		updateDataFromViews();
		for (int i = 0; i < mItems.size(); i++) {
			PaperUtils.childViewData data = mItems.get(i);
			// Only paths under oldPath change: with oldPath /d/a/, /d/a/video/1.mp4 becomes
			// newPath + "video/1.mp4".
			if ("editview".equals(data.mViewName) || data.mViewData == null || !data.mViewData.startsWith(oldPath)) {
				continue;
			}
			data.mViewData = newPath + data.mViewData.substring(oldPath.length());
			// Index i fits both lists, since mItems matches the children one to one.
			View old = mPaperView.getChildAt(i);
			if (old instanceof VideoPlay || old instanceof AudioView) {
				mMediaList.remove(old);
				mPaperView.removeViewAt(i);
				// The player is rebuilt at the same place with the old layout params, so its
				// margins are kept.
				mPaperView.addView(createView(data), i, old.getLayoutParams());
			}
		}
	}
}
