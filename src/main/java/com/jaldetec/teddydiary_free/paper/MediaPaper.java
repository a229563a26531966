/*
 * A diary page view that holds text, sketch, image, video and audio items. It lets the user add
 * items from a toolbar and saves the page when leaving edit mode. paperInitialize inflates the
 * layout, creates the PaperManger that owns the item list, and either restores the page directory
 * on the handler or creates a new one; a Saver writes it back. Media is added through openDialog,
 * which starts a picker, file explorer or capture request; backToPaper then turns the result into
 * an item at mInsertPos. mFormat, mFileName, mInsertPos and dlg carry state from the dialog to
 * that result.
 */
package com.jaldetec.teddydiary_free.paper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.ImageBrowse;
import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.database.PreviewItem;
import com.jaldetec.teddydiary_free.paper.io.FileExplorer;
import com.jaldetec.teddydiary_free.paper.io.Loader;
import com.jaldetec.teddydiary_free.paper.io.Saver;
import com.jaldetec.teddydiary_free.paper.player.AudioView;
import com.jaldetec.teddydiary_free.paper.player.VideoPlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Also serves as the click listener for the image, video and record toolbar buttons; see onClick.
 */
public class MediaPaper extends FrameLayout implements View.OnClickListener{
	/**
	 * Start mode that restores the saved page directory, loaded 700 ms after inflation, and opens
	 * it in read mode.
	 */
	public static final int LOAD_HISTORY = 2;

	/**
	 * Start mode that opens the page in edit mode, loading the directory if it already exists or
	 * creating it otherwise.
	 */
	public static final int CREATE_NEW = 1;

	/**
	 * Request codes passed to startActivityForResult and matched in backToPaper; CAMERA_PATH is
	 * shared by photo and video capture, and mFormat tells them apart.
	 */
	public static final int REQUEST_PATH = 10;
	public static final int REQUEST_IMAGE_PATH = 11;
	public static final int CAMERA_PATH = 20;
	public static final int RECORD_PATH = 40;
	/**
	 * Passed to PaperManger.setFromCam when an image comes from the gallery or the file explorer.
	 */
	public static final boolean IMG_FROM_CAM = false;

	/**
	 * Request code used when a double-clicked image is opened in ImageBrowse.
	 */
	public final int PAGE_PREVIEW = 50;

	public static final int MENU_PREVIEW = Menu.FIRST;
	public static final int MENU_PAGEBREAK = Menu.FIRST + 1;

	/**
	 * Milliseconds after a first click during which a second click counts as a double click.
	 */
	private static final int DOUBLE_CLICK_TIME = 350;

	/**
	 * Static, so each paper's setupViews replaces the listeners of any earlier paper.
	 */
	static View.OnLongClickListener mLongClickListener;
	static View.OnClickListener mClickLinster;
	static View.OnTouchListener touchListener;

	private ImageView mimageButton;
	private ImageView mvideoButton;
	private ImageView mrecordButton;
	private LinearLayout mPaperView;
	private LinearLayout mPaperDateLinear;
	private EditText mTitleEdit;
	private ImageView mOtherFocus;

	private PaperManger mPaperManger;

	private MyScrollView mScrollView;
	private FrameLayout mToolbarView;

	int startX;
	int startY;
	int point1;
	int point2;

	DragLayer mDragLayer;
	private DeleteZone mDeleteZone;

	/**
	 * Page directory; after checkPathName, and also after updateDisplay, it ends in "~mp/".
	 */
	private String mPathName;
	private String mPaperTitle;
	/**
	 * Output path of the last camera capture, used by backToPaper when the camera result carries
	 * no URI.
	 */
	private String mFileName;
	private int mStartMode;
	/**
	 * Kind of media the open source dialog and the next capture result refer to; set before each
	 * openDialog call and read by the dialog buttons and by backToPaper.
	 */
	private int mFormat;
	private Context mContext;

	/**
	 * When false, prepareDestroy clears focus from all items.
	 */
	public boolean mbScrollable;

	public Saver mSaver;

	public PaperUtils.setEditModeListener mSetEditModeListener;

	/**
	 * True only while paperInitialize runs, so its setEditMode(false) neither shows the save
	 * dialog nor posts a save.
	 */
	private boolean mbBegin;
	/**
	 * Volatile because the UI thread sets these and the waiter thread clears waitDoubleClick;
	 * mDoubleClickWait marks which waiter is the latest.
	 */
	private volatile boolean waitDoubleClick;
	private volatile Thread mDoubleClickWait;

	static int numEdit = -1;

	/**
	 * Position passed to PaperManger for the next added item; every toolbar button click resets it
	 * to -1.
	 */
	private int mInsertPos;
	private Handler mHandler;

	/**
	 * Starts true so that a LOAD_HISTORY setEditMode(false) really switches and hides the toolbar.
	 */
	private boolean mbEditMode;

	/**
	 * Background resource id, -1 for none; kept so setupViews can apply a background chosen before
	 * inflation.
	 */
	int mPaperContentBg;
	
	private TextView mon_year;
	private TextView diary_week;
	private TextView diary_day;
	/**
	 * Date shown in the header and used to seed the date picker; mMonth is 0-based as in
	 * DatePicker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private String[] mMonth_str;
	private String[] mWeek_str;

	/**
	 * Gate the record and video buttons; enableVideoAudioViewById sets them back to true, and
	 * copyFileEnd acts only when both are true.
	 */
	private boolean mbAudioBtnEnable;
	private boolean mbVideoBtnEnable;

	/**
	 * Non-null while a source dialog is open; openDialog does nothing until a button, a cancel or
	 * backToPaper clears it.
	 */
	AlertDialog.Builder dlg;
	/**
	 * On cancel the dialog slot is freed and PaperManger merges text at the insert position, the
	 * same call backToPaper makes for a non-OK result.
	 */
	protected OnCancelListener dlgCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dlg = null;
			mPaperManger.mergeEditTextForTollbarDrag(mInsertPos);

		}
	};

	/**
	 * At most one progress dialog at a time: every show is guarded by a null check, and
	 * closeProgressDialog clears the field.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Stores the picked date and calls updateDisplay, which may move the whole page to a new title
	 * and directory.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDisplay();
			}
	};

	/**
	 * When false, onDoubleClick returns at once.
	 */
	private boolean mbDoubleClickable;

	public MediaPaper(Context context) {
		this(context, null);
	}

	public MediaPaper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only sets defaults and loads name arrays; no child views exist until paperInitialize
	 * inflates the layout.
	 */
	public MediaPaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPathName = null;
		mPaperTitle = null;
		mFileName = null;
		mStartMode = LOAD_HISTORY;
		mFormat = FileExplorer.PIC_FILES;
		mbScrollable = true;
		mSaver = null;

		mbBegin = false;
		waitDoubleClick = false;
		mInsertPos = -1;

		mHandler = new Handler();

		mbEditMode = true;

		mPaperContentBg = -1;

		mon_year = null;
		diary_week = null;
		diary_day = null;
		
		this.mMonth_str =null;
		this.mWeek_str = null;

		mbAudioBtnEnable = true;
		mbVideoBtnEnable = true;

		mbDoubleClickable = true;

		mContext = context;
		
		// month_name is indexed by Date.getMonth() (0 to 11) and week_name by Date.getDay() (0 is
		// Sunday to 6).
		this.mMonth_str = context.getResources().getStringArray(R.array.month_name);
		this.mWeek_str = context.getResources().getStringArray(R.array.week_name);
	}

	/**
	 * Must run before any method that touches child views or mPaperManger, since it inflates the
	 * layout and creates both.
	 */
	public void paperInitialize(Context context, String title, int startmode) {
		mbBegin = true;
		mContext = context;

		mStartMode = startmode;
		mPaperTitle = title;
		// Example: title "abc" gives "/sdcard/.TeddyDiary_Free/abc~mp/", which checkPathName
		// leaves unchanged.
		String pathname = "/sdcard/.TeddyDiary_Free/" + title + "~mp/";

		if (pathname != null) {
			mPathName = checkPathName(pathname);
		}
		else {
			mStartMode = CREATE_NEW;
		}


		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.mediapaper, this);

		setupViews();

		// The load is posted with a delay, while setEditMode(false) below runs at once; mbBegin is
		// still true, so that switch saves nothing.
		if (mStartMode == LOAD_HISTORY && mPaperManger != null) {
			Runnable runable = new LoadRunnable();
			mHandler.postDelayed(runable, 700);
			

			setEditMode(false);
		}

		if (mStartMode == CREATE_NEW) {
			// Forcing the flag to false makes setEditMode(true) a real change, so the toolbar is
			// shown and the children are enabled.
			mbEditMode = false;
			setEditMode(true);

			File distFile = new File(mPathName);
			// An existing directory is loaded right away; otherwise the root folder, a ".nomedia"
			// marker that keeps the media scanner out, and a fresh page are created.
			if (distFile.exists()) {
				Runnable runable = new LoadRunnable();
				mHandler.post(runable);
			}
			else {
				PaperUtils.CreateLocalDiskPath("/sdcard/.TeddyDiary_Free/");
				PaperUtils.CreateLocalFile("/sdcard/.TeddyDiary_Free/" + ".nomedia");

				mPathName = PaperUtils.createNew(mContext, mPathName);

				// Nothing is loaded in this case, so the loading indicator is hidden here instead
				// of in LoadRunnable.
				View v = findViewById(R.id.pgr);
				if (v != null)
					v.setVisibility(View.GONE);
			}
		}

		// The Saver is bound to the current directory; updateDisplay calls UpdatePath when the
		// directory is renamed.
		mSaver = new Saver(mContext, mPathName);

		if (mPaperTitle != null) {
			mon_year  = (TextView) findViewById(R.id.paper_mon_year);
			diary_week  = (TextView) findViewById(R.id.paper_week);
			diary_day  = (TextView) findViewById(R.id.paper_day);
			PaperUtils.getFileNameFromPathName(mPathName);


			Date date = Utils.getDateByDiaryTitle(mPaperTitle);

			// Date.getYear() counts from 1900; adding Utils.INIT_YEAR gives the year form that
			// mYear and the date picker use.
			int year = date.getYear() + Utils.INIT_YEAR;
			int month = date.getMonth();
			int day = date.getDate();
			int weekday = date.getDay();


			mon_year.setText(mMonth_str[month] + " ," + year);

			diary_week.setText(mWeek_str[weekday]);

			// Days below 10 are zero padded, for example 7 shows as "07".
			if(day < 10) {
				diary_day.setText("0" + String.valueOf(day));
			} else {
				diary_day.setText(String.valueOf(day));
			}

			mYear = date.getYear()+Utils.INIT_YEAR;
			mMonth = date.getMonth();
			mDay = date.getDate();

		}

		View editModeBtn = findViewById(R.id.editmodebtn);
		if (editModeBtn != null) {
			editModeBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setEditMode();
				}
			});
		}

		// From here on, leaving edit mode shows the save dialog and posts a save.
		mbBegin = false;
	}

	/**
	 * Returns true when the back press was used to leave edit mode, which also triggers a save;
	 * false lets the caller handle it.
	 */
	public boolean onBackPressed() {
		boolean bMediaPaperHandled = false;
		if (mbEditMode ) {
			setEditMode(false);
			bMediaPaperHandled = true;
		}

		return bMediaPaperHandled;
	}

	/**
	 * Closes any progress dialog, posts a save without finishing if still editing, then stops
	 * media and releases images held by PaperManger.
	 */
	public void prepareDestroy() {
		closeProgressDialog();

		if (mbEditMode) {
			Runnable runable = new ExitEditRunnable(false);
			mHandler.post(runable);
		}

		if (!mbScrollable) {
			mPaperManger.ClearAllNeedFocusViewFocus();
		}

		mDragLayer.editTextLoseFocus(-100);

		if (mPaperManger != null) {
			mPaperManger.releaseAllImages();
			
			mPaperManger.stopAll();
			mPaperManger.clearMediaList();
		}
	}

	public void releaseImagesBitmap() {
		mPaperManger.releaseAllImages();
	}

	public void restoreImageBitmap() {
		if (mPaperManger != null)
			mPaperManger.restoreImageBitmap();
	}

	/**
	 * Normalises a path to end in "~mp/". Examples: "/x/a~mp/" stays the same, "/x/a" becomes
	 * "/x/a~mp/", and "/x/a~b" becomes "/x/a~b~mp/" because its suffix after the last "~" is not
	 * "~mp". Null gives null.
	 */
	private String checkPathName(String pathName) {
		String path;
		if (pathName == null) {
			path =  null;
		}
		else {
			if (pathName.endsWith(File.separator)){
				pathName = pathName.substring(0, pathName.length() - 1);
			}

			int i = pathName.lastIndexOf("~");
			if (i >= 0){
				String suffix = pathName.substring(i, pathName.length());
				if (suffix.equals("~mp") == false){
					pathName += "~mp";
				}
			}
			else {
				pathName += "~mp";
			}

			pathName += File.separator;
			path = pathName;
		}

		return path;
	}

	/**
	 * Runs after inflation: finds the views, links PaperManger, DragLayer and DeleteZone to each
	 * other and to this paper, and builds the shared click and long click listeners.
	 */
	private void setupViews() {
		if (mPaperContentBg > 0) {
			setpaperBackground(mPaperContentBg);
		}

		mDragLayer = (DragLayer) findViewById(R.id.dragLayer);
		mDeleteZone = (DeleteZone) findViewById(R.id.delete_zone);
		mOtherFocus = (ImageView) findViewById(R.id.otherFocus);
		mimageButton = (ImageView)findViewById(R.id.imageButton);
		mvideoButton = (ImageView)findViewById(R.id.videoButton);
		mrecordButton = (ImageView)findViewById(R.id.recordButton);
		mPaperView = (LinearLayout)findViewById(R.id.paperView);
		mToolbarView = (FrameLayout)findViewById(R.id.save_bar);
		mPaperDateLinear = (LinearLayout)findViewById(R.id.paper_date_linear);
		mScrollView = (MyScrollView) findViewById(R.id.scrollview);
		mTitleEdit = (EditText) findViewById(R.id.diary_title);
		mTitleEdit.setHint(R.string.no_title);
		
		mimageButton.setOnClickListener(this);
		mvideoButton.setOnClickListener(this);
		mrecordButton.setOnClickListener(this);

		mPaperManger = new PaperManger(this, mPaperView, mContext);
		mPaperManger.setmMediaPaper(this);
		mDeleteZone.setDragController(mDragLayer);
		mDragLayer.setDragListener(mDeleteZone);
		mDragLayer.setMediaPaper(this);
		mDragLayer.setPaperManger(mPaperManger);
		mPaperManger.setmScrollView(mScrollView);

		// Long click starts a drag only in edit mode; returning false outside edit mode leaves the
		// event unconsumed. Playing media is stopped first so it is not dragged while running.
		mLongClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean bLongProcessed = false;

				PaperUtils.outLog("test************long click");
				if (!mbEditMode) {

					return bLongProcessed;
				}

				if (v instanceof VideoPlay)
					((VideoPlay)v).stopPlay();

				if (v instanceof AudioView)
					((AudioView)v).stopPlayAndRecord();

				View parentView = (View) v.getParent();

				// A toolbar button is recognised by its parent; dragging it drags a temporary view
				// from PaperManger.addTempView with the toolbar action, while items on the page
				// are dragged themselves.
				if (parentView.getId() == R.id.toolbar_linearlayout) {

					PaperManger.first = 0;
					mDragLayer.setTempView(mPaperManger.addTempView(v.getId()));

					mDragLayer.startDrag(v, null, null, PaperUtils.DRAG_ACTION_TOOLBUTTON);
					v.setFocusable(false);
				}
				else {
					mDragLayer.startDrag(v, null, null, PaperUtils.DRAG_ACTION_VIEW);
				}
				bLongProcessed = true;

				return bLongProcessed;
			}
		};

		mimageButton.setOnLongClickListener(mLongClickListener);
		mvideoButton.setOnLongClickListener(mLongClickListener);
		mrecordButton.setOnLongClickListener(mLongClickListener);
		// The date bar opens the date picker, and only in edit mode; every other view goes through
		// double click detection.
		mClickLinster= new OnClickListener() {
			public void onClick(View v) {
				if(v.equals(mPaperDateLinear) ) {
					if(mbEditMode) {
						Dialog dlg = onCreateDialog(DATE_DIALOG_ID);
						dlg.show();
					}
					return;
				}

				// A second click within DOUBLE_CLICK_TIME counts as a double click
				if (!waitDoubleClick) {
					waitDoubleClick = true;
					
					PaperUtils.outLog("wmtest*********" , "waitDoubleClick");
										
					// Example: a click at 0 ms sets the flag and starts a 350 ms waiter; a click
					// at 200 ms finds the flag set, clears it and counts as a double click; a
					// click at 400 ms starts a new wait.
					Thread clickWait = new Thread()
					{
						public void run() {
							try {
								sleep(DOUBLE_CLICK_TIME);

								// only the latest click's wait clears the flag
								if (waitDoubleClick && mDoubleClickWait == this) {
									waitDoubleClick = false;
									PaperUtils.outLog("wmtest********" , "cancle waitDoubleClick");
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
					mDoubleClickWait = clickWait;
					clickWait.start();

				}
				else {
					waitDoubleClick = false;
					onDoubleClick(v);
				}


				// Editable text gets focus on every click, whether single or double.
				if (v instanceof EditText) {
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();

					PaperUtils.outLog("wmtest*******selection start**" + ((EditText)v).getExtendedPaddingTop() + "****");
					PaperUtils.outLog("wmtest*******selection end**" + ((EditText)v).getScrollY());
 

				}
			}
		};

		mPaperDateLinear.setOnClickListener(mClickLinster);

	}

	/**
	 * Opens the file in an external app through a chooser, with the MIME type from PaperUtils; if
	 * no activity matches, nothing happens.
	 */
	private void openFile(File f) {

		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = PaperUtils.getMIMEType(f);

		intent.setDataAndType(Uri.fromFile(f), type);
		Intent ins = Intent.createChooser(intent,f.getName());
		try {
			mContext.startActivity(ins);
		}
		catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Looks up the item's stored data by view id. A video opens in an external player, only
	 * outside edit mode and after stopping playback; an image opens in ImageBrowse under the
	 * "first image path" key. Requires mContext to be an Activity.
	 */
	public void onDoubleClick(View v) {


		if (!mbDoubleClickable) {
			return;
		}

		PaperUtils.outLog("wmtest********" , "DoubleClick");
		PaperUtils.childViewData data = mPaperManger.getDataByItemId(v.getId());

		String filename = null;
		if (data != null)
			filename = data.mViewData;

		if (v instanceof VideoPlay && filename != null) {
			if (!mbEditMode) {
				PaperUtils.outLog("wmtest*****video double click" , filename);

				if (mPaperManger != null) {
					mPaperManger.stopAll();
				}

				File f = new File(filename);

				openFile(f);
			}

		}
		else if (v instanceof ImageHold && filename != null) {
			Intent intent = new Intent();
			intent.setClass(mContext, ImageBrowse.class);
			
			Bundle bundle = new Bundle();

			
			if (filename != null)
				bundle.putString("first image path", filename);
			
			intent.putExtras(bundle);
			((Activity)mContext).startActivityForResult(intent, PAGE_PREVIEW);



		}
	}

	/**
	 * Stores only the first flag, which prepareDestroy reads.
	 */
	public void sketchSetScrollViewScrollableOrNot(boolean bScrollable, boolean bSketchView ) {
		mbScrollable = bScrollable;
	}

	public String getPathName() {
		return mPathName;
	}

	/**
	 * For each toolbar button: reset the insert position, refuse when PaperManger already counts
	 * 20 camera images, then check Utils.haveSpace(). A result of 0 goes on, above 0 shows a card
	 * full message, and below 0 shows a not mounted message.
	 */
	public void onClick(View v) {

		// Leaves item focus mode first, so a new item is not added while another item holds focus.
		if (mPaperManger.isViewFocusMode()
				&& (v.getId() == R.id.imageButton
						|| v.getId() == R.id.videoButton
						|| v.getId() == R.id.recordButton)) {
			mPaperManger.ClearAllNeedFocusViewFocus();
		}

		switch(v.getId()){
		case R.id.imageButton:
			resetInertPos();
			if (mPaperManger.getCamImageCount() >= 20) {
				Utils.showMessage(mContext
				.getString(R.string.reach_max),mContext);
			} else {
				int havefree = Utils.haveSpace();
				if (havefree == 0) {
					mFormat = FileExplorer.PIC_FILES;
					openDialog(R.string.fromcam);
				} else if (havefree > 0) {
					Utils.showMessage(mContext.getString(R.string.sdcard_full), mContext);
				} else if (havefree < 0) {
					Utils.showMessage(mContext.getString(R.string.sdcard_mount), mContext);
				}
			}
			break;
		case R.id.recordButton:
			resetInertPos();
			if (mPaperManger.getCamImageCount() >= 20) {
				Utils.showMessage(mContext
				.getString(R.string.reach_max),mContext);
			} else {
				int havefree = Utils.haveSpace();
				if (havefree == 0) {
					if (mbAudioBtnEnable) {
						mFormat = FileExplorer.RECORD_FILES;
						openDialog(R.string.frommic);
					}

				} else if (havefree > 0) {
					Utils.showMessage(mContext.getString(R.string.sdcard_full), mContext);
				} else if (havefree < 0) {
					Utils.showMessage(mContext.getString(R.string.sdcard_mount), mContext);
				}
			}

			break;
		case R.id.videoButton:
			resetInertPos();
			if (mPaperManger.getCamImageCount() >= 20) {
				Utils.showMessage(mContext
				.getString(R.string.reach_max),mContext);
			} else {
				int havefree = Utils.haveSpace();
				if (havefree == 0) {
					// Playback is stopped before the video source dialog opens; id 0 gives that
					// dialog only the library button.
					if (mbVideoBtnEnable) {
						mPaperManger.stopAll();

						mFormat = FileExplorer.VIDEO_FILES;
						openDialog(0);
					}
				} else if (havefree > 0) {
					Utils.showMessage(mContext.getString(R.string.sdcard_full), mContext);
				} else if (havefree < 0) {
					Utils.showMessage(mContext.getString(R.string.sdcard_mount), mContext);
				}

			}

			break;	
		default:
			break;
		}
	}

	/**
	 * Sets where the next item is added; a toolbar button click resets it.
	 */
	public void setmInertPos(int pos) {
		mInsertPos = pos;
	}

	public void resetInertPos() {
		mInsertPos = -1;
	}

	/**
	 * Handles a toolbar item dropped on the page. Text and sketch items are added at once at
	 * mInsertPos, but a sketch in focus mode only clears focus. Media kinds open the source
	 * dialog, and the item is added later in backToPaper at the same position.
	 */
	public void addViewByNameForDrag(PaperUtils.childViewData data) {

		if (data.mViewName.equals("editview")) {
			mPaperManger.addView(mPaperManger.createNewView("editview", null, -1, -1, -1, mInsertPos),
					PaperUtils.AddViewFirst, mInsertPos);
		}

		else if (data.mViewName.equals("sketchpad")) {
			if (mPaperManger.isViewFocusMode()) {
				mPaperManger.ClearAllNeedFocusViewFocus();
			}
			else {
				mPaperManger.addView(mPaperManger.createNewView("sketchpad", null, -1, -1, -1, mInsertPos),
						PaperUtils.AddViewFirst, mInsertPos);
			}
		}

		else if (data.mViewName.equals("imageview")) {
			mFormat = FileExplorer.PIC_FILES;
			openDialog(R.string.fromcam);
		}

		else if (data.mViewName.equals("videoview")) {
			mFormat = FileExplorer.VIDEO_FILES;
			openDialog(0);
		}

		else if (data.mViewName.equals("recordview")) {
			mFormat = FileExplorer.RECORD_FILES;
			openDialog(R.string.frommic);
		}
	}
	
	void setDialogPosition(Dialog dialog, int x, int y)
	{
		Window mWindow =  dialog.getWindow(); 
		WindowManager.LayoutParams lp = mWindow.getAttributes();
			lp.x = x;
			lp.y = y;
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount = 0.0f;

	}

	/**
	 * Names the photo after the current time, for example mPathName + "images/1300000000000.jpg".
	 * It registers a MediaStore row with that path and asks the camera to write to the returned
	 * URI; mFileName keeps the path for backToPaper.
	 */
	protected void cameraImageView() {
		String folder = mPathName + "images" + File.separator ;
		long dateTaken = System.currentTimeMillis();        	
		String name = Long.toString(dateTaken) + ".jpg";
		String fileName = folder + name ;
		mFileName = fileName;
		Utils.outLog("wmtest*********mFileName1111*******" + mFileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DATA, fileName);
		values.put(MediaStore.Images.Media.PICASA_ID, fileName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, fileName);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, fileName);
		Uri photoUri = 
			mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent inttPhoto = new Intent("android.media.action.IMAGE_CAPTURE");
		inttPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		((Activity)mContext).startActivityForResult(inttPhoto, CAMERA_PATH);

	}

	/**
	 * Same as cameraImageView but for a ".3gp" file under "video/"; it shares CAMERA_PATH, so
	 * mFormat must already be VIDEO_FILES.
	 */
	protected void cameraVideoView() {

		String folder;

		folder = mPathName + "video" + File.separator ;

		long dateTaken = System.currentTimeMillis();        	
		String name = Long.toString(dateTaken) + ".3gp";
		String fileName = folder + name ;
		mFileName = fileName;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, fileName);
		values.put(MediaStore.Video.Media.DATA, fileName);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Video.Media.DESCRIPTION, fileName);
		values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, fileName);
		Uri videoUri = 
			mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

		Intent inttVideo = new Intent("android.media.action.VIDEO_CAPTURE");
		inttVideo.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		((Activity)mContext).startActivityForResult(inttVideo, CAMERA_PATH);

	}

	/**
	 * Adds a recording item directly, with the page's audio folder as its data, using AddViewLoad
	 * instead of AddViewFirst.
	 */
	protected void myrecordView() {

		String path = mPathName + "audio" + File.separator;
		mPaperManger.addView(mPaperManger.createNewView("recordview", path, -1, -1, -1, mInsertPos),
				PaperUtils.AddViewLoad, mInsertPos);		
	}


	/**
	 * Builds the source dialog for mFormat. The positive button opens the library: the gallery for
	 * images, FileExplorer for others. The negative button exists only when id is non-zero; it is
	 * labelled with that string and starts camera capture for fromcam or a recording view for
	 * frommic.
	 */
	protected void openDialog(int id) {
		
		
		final int btnid = id;
		

		if (dlg == null) {

			dlg = new AlertDialog.Builder(mContext)
			.setTitle(R.string.select_file);

			int tempid;
			if (mFormat == FileExplorer.PIC_FILES) {
				tempid = R.string.photolib;
			} else if (mFormat == FileExplorer.VIDEO_FILES) {
				tempid = R.string.videolib;
			} else {
				tempid = R.string.audiolib;
			}

			dlg.setPositiveButton(tempid,
					new DialogInterface.OnClickListener() {                  
				public void onClick(DialogInterface dialog, int whichButton) {

					// Cleared before leaving so the next toolbar press can open a dialog again.
					dlg = null;
					if (mFormat == FileExplorer.PIC_FILES) {
						Intent i = new Intent();
						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						((Activity)mContext).startActivityForResult(i, REQUEST_IMAGE_PATH);
					} else {
						openFileExplorer(mFormat);
					}

				}
			});

			if (id != 0) {
				dlg.setNegativeButton(btnid,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {

						dlg = null;
						if (btnid == R.string.fromcam) {
							cameraImageView();
						} else if (btnid == R.string.frommic) {
							myrecordView();
						}

					}

				});
			}

			dlg.setCancelable(true)
			.setOnCancelListener(dlgCancelListener)
			.show();		

		}
	}

	/**
	 * Starts FileExplorer at "/sdcard/" with the wanted format under "files format"; the chosen
	 * file comes back under "path" in backToPaper.
	 */
	protected void openFileExplorer(int file_format) {

		Intent intent = new Intent();
		intent.setClass(mContext, FileExplorer.class);

		Bundle bundle = new Bundle();

		bundle.putString("path", "/sdcard/");
		bundle.putInt("files format",
				file_format);
		intent.putExtras(bundle);
		((Activity)mContext).startActivityForResult(intent, REQUEST_PATH);
	}

	/**
	 * Dispatches activity results by request code. Any result other than RESULT_OK only merges
	 * text at mInsertPos, so the branches below run only for RESULT_OK.
	 */
	public void backToPaper(int requestCode, int resultCode, Intent resultData) {

		// Frees the dialog slot, whatever the result.
		dlg = null;

		
		if (resultCode != Activity.RESULT_OK) {
			mPaperManger.mergeEditTextForTollbarDrag(mInsertPos);
		} 
		else if (requestCode == REQUEST_IMAGE_PATH && resultCode == Activity.RESULT_OK) {

			boolean bAddok = false;


			// The gallery returns a content URI; its DATA column gives the file path that the
			// image item stores.
			Uri uri = resultData.getData();
			String[] proj = { MediaStore.Images.Media.DATA };


			if (uri != null && proj != null) {

				Cursor cursor = ((Activity)mContext).managedQuery(uri, proj, null, null,
						null);


				if (cursor != null && cursor.getCount() > 0) {

					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					final String path = cursor.getString(column_index);

					if (path != null) {

						bAddok = true;

						mPaperManger.setFromCam(IMG_FROM_CAM);
						
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(mContext, "",
									mContext.getText(R.string.load_file), true, false);
						}


						// The image is added 500 ms later behind a progress dialog, which is
						// closed once the item is added.
						mHandler.postDelayed(new Runnable(){                             

							public void run() {         
								mPaperManger.addView(mPaperManger.createNewView("imageview", path, -1, -1, -1, mInsertPos),
										PaperUtils.AddViewFirst, mInsertPos);
								
								closeProgressDialog();


							}
						}, 500);


					}
				}

			} 

			if (bAddok == false) {
				Utils.showMessage(mContext
						.getString(R.string.local_img_error), mContext);
			}
		} 

		else if (requestCode == REQUEST_PATH && resultCode == Activity.RESULT_OK) {
			// Format and path come from the extras FileExplorer returns.
			int format = resultData.getIntExtra("files format", 0);
			String data = resultData.getStringExtra("path");

			if (format == FileExplorer.PIC_FILES && data != null) {

				mPaperManger.setFromCam(IMG_FROM_CAM);
				mPaperManger.addView(mPaperManger.createNewView("imageview", data, -1, -1, -1, mInsertPos),
						PaperUtils.AddViewFirst, mInsertPos);

			} else if (format == FileExplorer.VIDEO_FILES && data != null) {
				// Video and audio files are copied into the page directory: getDstFilePath picks
				// the destination, and the item then points at the copy. The progress dialog shown
				// here stays open; copyFileEnd closes it.
				PaperUtils.childViewData viewData = mPaperManger.createNewView("videoview", data, -1, -1, -1, mInsertPos);
				String vpath = mPaperManger.getDstFilePath(viewData.mViewData, viewData.mViewName);
				
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(mContext, "",
							mContext.getText(R.string.load_file), true, false);
				}
				mPaperManger.copyAudioVideoViewDataToPath(viewData.mViewData, vpath, viewData.mViewName, viewData.mViewId);
				viewData.mViewData = vpath;
				
				mPaperManger.addView(viewData,
						PaperUtils.AddViewFirst, mInsertPos);
			} else if (format == FileExplorer.RECORD_FILES && data != null) {
				PaperUtils.childViewData viewData = mPaperManger.createNewView("recordview", data, -1, -1, -1, mInsertPos);
				String apath = mPaperManger.getDstFilePath(viewData.mViewData, viewData.mViewName);
				
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(mContext, "",
							mContext.getText(R.string.load_file), true, false);
				}
				mPaperManger.copyAudioVideoViewDataToPath(viewData.mViewData, apath, viewData.mViewName, viewData.mViewId);
				viewData.mViewData = apath;
				
				mPaperManger.addView(viewData,
						PaperUtils.AddViewFirst, mInsertPos);

			}

		} else if (requestCode == CAMERA_PATH) {

			PaperUtils.outLog("wmtest camera *******" + resultCode);
			// The photo path comes from the returned URI's DATA column when the result has one;
			// otherwise it falls back to mFileName from cameraImageView.
			if (mFormat == FileExplorer.PIC_FILES && resultCode != Activity.RESULT_CANCELED) {
				mPaperManger.stopAll();

				String temp;
				temp = mFileName;
				Utils.outLog("wmtest*********mFileName2222*******" + mFileName);
				
				if (resultData != null) {
					Uri uri = resultData.getData();
					if (uri != null) {
						Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
						if(cursor != null){
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							temp = cursor.getString(column_index);
							Utils.outLog("wmtest*****get from uri photo path******" + temp);
							cursor.close();
						}
					}
					else {
						temp = mFileName;
					}
				}	
				else {
					temp = mFileName;
				}

				if (temp != null) {
					mPaperManger.addView(mPaperManger.createNewView("imageview", temp, -1, -1, -1, mInsertPos),
							PaperUtils.AddViewFirst, mInsertPos);
				}
				
			} else if (mFormat == FileExplorer.VIDEO_FILES  && mFileName != null && resultCode != Activity.RESULT_CANCELED) {
				
			    // Same fallback for video, and mFileName is overwritten with the resolved path.
			    String videoPath = mFileName;
	
			    Uri uri = null;
			    if (resultData != null) {
			    	uri = resultData.getData();
			    }
			    if (uri != null) {
				    Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null); 
				    if(cursor != null){
				    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				    	cursor.moveToFirst();
				    	videoPath = cursor.getString(column_index);
				    	Utils.outLog("wmtest*****get from uri video path******" + videoPath);
				    	cursor.close();
				    }
			    }
				
			    mFileName = videoPath;
				mPaperManger.addView(mPaperManger.createNewView("videoview", mFileName, -1, -1, -1, mInsertPos),
						PaperUtils.AddViewFirst, mInsertPos);
			}
		} else if (requestCode == RECORD_PATH) {
			PaperUtils.outLog("wmtest record *******" + mFileName);
			if (mFileName != null && resultCode != Activity.RESULT_CANCELED) {
				mPaperManger.addView(mPaperManger.createNewView("recordview", mFileName, -1, -1, -1, mInsertPos),
						PaperUtils.AddViewFirst, mInsertPos);
			}

		}
	}

	/**
	 * Synchronized and clears the field, so a later show creates a new dialog.
	 */
	private synchronized void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Scroll view top within its parent plus that parent's top, for example 80 + 40 = 120.
	 */
	int getToolBarHeight() {
		int scrollParentTop = mScrollView.getTop();
		int parentTop = ((View) mScrollView.getParent()).getTop();
		return scrollParentTop + parentTop;
	}

	View getTitleView() {
		return mTitleEdit;
	}

	int getTitleHeight() {
		return mTitleEdit.getHeight();
	}

	/**
	 * Moves focus to the otherFocus image so that no text item or title keeps it.
	 */
	void setOtherFocus() {
		mOtherFocus.setFocusableInTouchMode(true);
		mOtherFocus.setFocusable(true);
		mOtherFocus.requestFocus();
	}

	/**
	 * Restores items from mPathName through Loader. On success it focuses the placeholder and
	 * scrolls to the top; on failure it clears this page's title, media and image rows in the
	 * diary database. Both paths close the progress dialog and hide the loading indicator.
	 */
	private class LoadRunnable implements Runnable {
		public void run() {

			Loader loader = new Loader(mContext, mPaperManger);
			boolean rtn = loader.restoreChild(mPathName);

			if (rtn) {
				setOtherFocus();
				mPaperManger.handleScroll(PaperUtils.SCROLL_TOP);
			}
			else {
				if (Utils.getDiaryDB(mContext) != null) { 
					Utils.outLog("clean db when load false");
					String fileName = PaperUtils.getFileNameFromPathName(mPathName);
					Utils.getDiaryDB(mContext).updateDiaryTitle(fileName,null);
					Utils.getDiaryDB(mContext).updateDiaryMedia(fileName,null,null);
					Utils.getDiaryDB(mContext).deleteImageByTitle(fileName);
				}
			}
			closeProgressDialog();
			View v = findViewById(R.id.pgr);
			if (v != null)
				v.setVisibility(View.GONE);

		}
	};

	/**
	 * Shows a waiting dialog, then after 100 ms saves and finishes the activity with
	 * Utils.RESULT_CODE_EXIT.
	 */
	public void paperKillProcess() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(mContext, "",
					mContext.getText(R.string.waiting), true, false);
		}

		Runnable runable = new ExitEditRunnable(true);
		mHandler.postDelayed(runable, 100);
	}

	private class ExitEditRunnable implements Runnable {
		boolean bKillProcess;

		ExitEditRunnable(boolean isKillProcess) {
			bKillProcess = isKillProcess;
		}

		public void run() {


			// Saving is skipped when haveSpace() is below 0, the case onClick reports as card not
			// mounted.
			if (Utils.haveSpace() >= 0)
			{
				String fileName = PaperUtils.getFileNameFromPathName(mPathName);

				savePaperAndPreview(fileName);
			}

			closeProgressDialog();

			if (bKillProcess) {
				((Activity)mContext).setResult(Utils.RESULT_CODE_EXIT);
				((Activity)mContext).finish();

			}
		}
	};

	/**
	 * Builds preview rows through PaperManger. A page counts as empty when there is no preview or
	 * only one text item with null or empty content. For a non-empty page the first non-text item
	 * becomes the diary's media; otherwise the media is cleared. The items are written through
	 * Saver in every case. Example: [editview "hi", imageview p] stores imageview p as media.
	 */
	private boolean savePaperAndPreview(String fileName){
		boolean bEmpty = false;

		if (mPathName != null) {
			ArrayList<PreviewItem> preview = mPaperManger.getSaveThumbData(fileName);

			
			if (preview == null) {
				bEmpty = true;
			}else if (preview.size() == 1){
					PreviewItem pitem = preview.get(0);
					if (pitem.getType().equals("editview") )
					{
						if (pitem.getContent() == null || pitem.getContent().equals(""))
						{
							bEmpty = true;
						}	
					}
			}
			
			if (Utils.getDiaryDB(mContext) != null) {
				boolean bUpdateMedia = false;
				String userTitle = getUserTitle();
				Utils.outLog("user title = " + userTitle);
				Utils.getDiaryDB(mContext).updateDiaryTitle(fileName,userTitle);
				if (!bEmpty) {
					Utils.getDiaryDB(mContext).updatePreview(preview);
					for (int i = 0; i < preview.size(); i++) {
						PreviewItem item = preview.get(i);
						if (!item.getType().equals("editview")) {
							Utils.outLog("save type = " + item.getType() + " date = " + item.getContent() );
							Utils.getDiaryDB(mContext).updateDiaryMedia(fileName,item.getType(),item.getContent());
							bUpdateMedia = true;
							break;
						}
					}
				} else {
					// An empty page has its preview rows deleted, not updated.
					Utils.getDiaryDB(mContext).deletePreview(fileName);
				}
				if (!bUpdateMedia) {
					Utils.outLog("clean save media");
					Utils.getDiaryDB(mContext).updateDiaryMedia(fileName,null,null);
				}
			}
		}
		
		LinkedList<PaperUtils.childViewData> items = mPaperManger
		.getPaperItems();

		// The title text is saved with the items, separate from the database title above.
		String userTitle = mTitleEdit.getEditableText().toString();
		mSaver.save(userTitle, items);
		
		return bEmpty;
	};

	public void setEditMode() {
		setEditMode(!mbEditMode);
	}

	/**
	 * Playback always stops. Only a real change toggles the children and the toolbar; leaving edit
	 * mode outside paperInitialize saves after 100 ms behind a progress dialog. setListener must
	 * have been called before, as the listener is notified on every call.
	 */
	public void setEditMode(boolean bEdit) {
		ImageView view = (ImageView)findViewById(R.id.editmodebtn);

		mPaperManger.stopAll();

		if (mbEditMode != bEdit) {
			mbEditMode = bEdit;

			mPaperManger.EnableOrDisableAllChild(mbEditMode);

			if (mbEditMode) {
				mToolbarView.setVisibility(View.VISIBLE);
			}
			else {
				mToolbarView.setVisibility(View.GONE);
				if (!mbBegin && mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(mContext, "",
							mContext.getText(R.string.save), true, false);
				}

				if (!mbBegin) {
					Runnable runable = new ExitEditRunnable(false);
					mHandler.postDelayed(runable,100);
				}
			}
		}

		mSetEditModeListener.setEditMode();

		// Leaving edit mode also hides the soft keyboard.
		if (!mbEditMode) {
			
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}



		if (mbEditMode) {
			
				mPaperDateLinear.setBackgroundResource(R.drawable.datebg);
			
		}
		else {
			mPaperDateLinear.setBackgroundResource(R.drawable.datebg);
			// Resource 0 removes the background, so the date bar looks like a button only in edit
			// mode.
			mPaperDateLinear.setBackgroundResource(0);
		}
	}

	public boolean isEditMode() {
		return mbEditMode;
	}

	public String getPaperTitle() {
		return mPaperTitle;
	}


	public void stopMedia() {
		if (mPaperManger != null) 
			mPaperManger.stopAll();		
	}

    /**
     * Both seekbar listeners are handed straight to PaperManger.
     */
    public void setAudioSeekbarTrackingTouchListener(AudioView.AudioBarTrackingTouchListener l){
    	mPaperManger.setAudioSeekbarTrackingTouchListener(l);
    }
    public void setVideoSeekbarTrackingTouchListener(VideoPlay.VideoBarTrackingTouchListener l) {
    	mPaperManger.setVideoSeekbarTrackingTouchListener(l);    	
    }
    public void hideTitle() {
    	findViewById(R.id.date_title_bar).setVisibility(View.GONE);
    }

    public void fillUserTitle(String userTitle) {
    	mTitleEdit.setText(userTitle);
    }
    public String getUserTitle() {
    	return mTitleEdit.getEditableText().toString();
    }
    public View getUserTitleView() {
    	return mTitleEdit;
    }
    public void setListener(PaperUtils.setEditModeListener l) {
    	mSetEditModeListener = l;
    }

	    private static final int DATE_DIALOG_ID = 0;
	    
	    /**
	     * Builds a new picker each time, seeded with the stored date; any other id gives null.
	     */
	    protected Dialog onCreateDialog(int id) {
	        switch (id) {
	        case DATE_DIALOG_ID:
	        	
	        	Utils.getDateByDiaryTitle(mPaperTitle);
	        	
	            return new DatePickerDialog(mContext,
	                        mDateSetListener,
	                        mYear, mMonth, mDay);
	    
	        }
	        return null;    
	    }

	    /**
	     * Resets an existing picker to the stored date.
	     */
	    protected void onPrepareDialog(int id, Dialog dialog) {
	    switch (id) {
	    case DATE_DIALOG_ID:
	        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	        break;
	    }
	    }

	    public int getStartMode(){
	    	return mStartMode;
	    }
    /**
     * Asks Utils for a title for the picked date; null leaves everything unchanged. Otherwise it
     * updates the header, renames the database rows, the global title, the page directory and the
     * Saver path.
     */
    private void updateDisplay() {
    	
        int year = 0;
        
        // The deprecated Date constructor takes the year in offset form, so Utils.INIT_YEAR is
        // subtracted; the value stays 0 when mYear is not above it.
        if(mYear > Utils.INIT_YEAR) {
        	year = mYear - Utils.INIT_YEAR;
        }
        
    	// DatePicker months are 0-based, so one is added, for example March is 2 and becomes 3.
    	String s_date = Utils.getDate(mDay, mMonth+1,mYear);
    	
    	
    	String title = Utils.getNewDiaryTitleInDate(mContext , s_date);

    	if (title != null) {

    		 Date date = new Date(year, mMonth, mDay);
    		 int month = date.getMonth();
 			 int day = date.getDate();
 			 int weekday = date.getDay();

 			mon_year.setText(mMonth_str[month] + " ," + mYear);
 			diary_week.setText(mWeek_str[weekday]);

 			if(day < 10) {
 				diary_day.setText("0" + String.valueOf(day));
 			} else {
 				diary_day.setText(String.valueOf(day));
 			}             
             
             
            if (Utils.getDiaryDB(mContext) != null) { 
              	Utils.getDiaryDB(mContext).updateDiaryName(mPaperTitle ,title);
            	Utils.getDiaryDB(mContext).updateImage(mPaperTitle ,title);
            }

     		mPaperTitle = title;
    		Utils.setPaperTitle(mPaperTitle);
    		
    		String pathname = "/sdcard/.TeddyDiary_Free/" + title + "~mp/";
    		
    		File file = new File(mPathName);
    		String oldPath =mPathName;
    		mPathName = pathname;
    		
    		// PaperManger gets the old and new paths before the directory moves.
    		mPaperManger.updateForPathNameChange(oldPath,pathname);
    		
    		File tempF = new File(mPathName);
    		// Any directory already at the new path is deleted before the old one is renamed onto
    		// it.
    		if (tempF.exists()) {
    			PaperUtils.deleteDirectory(mPathName);
    		}
    		file.renameTo(new File(mPathName));
    		mSaver.UpdatePath(mPathName);
    	}
    }

    public void EnableDoubleClickOrNot(boolean enable) {
    	mbDoubleClickable = enable;
    }

    public void releaseAllImages() {
        mPaperManger.releaseAllImages();
    }
    
    /**
     * Stores the id so setupViews can apply it later, and applies it now if the content view
     * already exists.
     */
    public void setpaperBackground(int resid) {
       	mPaperContentBg = resid;
       	if (resid > 0) {
       		View v = findViewById(R.id.paper_content);
       		if (v != null) {
       			v.setBackgroundResource(resid);
       		}
       	}
    }


	/**
	 * Re-enables the video or audio item with this id and restores its toolbar button image; an id
	 * that is not positive does nothing.
	 */
	public void setAudioVideoEnableById(int view_id) {
		String format = null;
		if (view_id > 0) {
			format = enableVideoAudioViewById(view_id);
		}
		
		if (format != null) {
			if (format.equals("recordview")) {
				ImageView imageView = (ImageView)findViewById(R.id.recordButton);
				imageView.setImageResource(R.drawable.recbtn);
			}
			else {
				ImageView imageView = (ImageView)findViewById(R.id.videoButton);
				imageView.setImageResource(R.drawable.videobtn);
			}
			
			invalidate();
		}
	}

    /**
     * Searches the page children for the id; a VideoPlay or AudioView result is re-enabled with
     * its flag set, returning "videoview" or "recordview", and anything else returns null.
     */
    private String enableVideoAudioViewById(int ViewId) {
		int count = mPaperView.getChildCount();
		View v = null;
		String format = null;
		for (int i = 0; i < count; i++) {
			v = mPaperView.getChildAt(i);
			if (ViewId == v.getId()) {
				break;
			}
		}

		if (v instanceof VideoPlay) {
			mbVideoBtnEnable = true;
			((VideoPlay)v).setEnable(true);
			format = "videoview";
		}
		else if (v instanceof AudioView) {
			mbAudioBtnEnable = true;
			((AudioView)v).setEnable(true);
			format = "recordview";
		}

		return format;
	}

	/**
	 * When both buttons are enabled, makes a MICRO_KIND thumbnail of the item's file. The
	 * thumbnail path comes from replacing "video" with "thumb" and the extension with ".jpg", for
	 * example ".../video/123.3gp" becomes ".../thumb/123.jpg". The progress dialog is closed even
	 * if no thumbnail was made.
	 */
	public void copyFileEnd(int viewId) {
		if (mbAudioBtnEnable && mbVideoBtnEnable) {
			PaperUtils.childViewData data = mPaperManger.getDataByItemId(viewId);
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(data.mViewData, MediaStore.Video.Thumbnails.MICRO_KIND);
			if (bmp != null) {
				String path = data.mViewData.replace("video", "thumb");
				int i = path.lastIndexOf('.');
				path = path.substring(0, i);
				path = path + ".jpg";

				saveMyBitmap(path, bmp);
				mPaperManger.loadvideoThumb(viewId);
			}
			
			closeProgressDialog();
		}
	}

    /**
     * Writes the bitmap as JPEG at quality 50; if the file cannot be opened for writing it returns
     * without writing.
     */
    public void saveMyBitmap(String bitPath,Bitmap mBitmap) {
    	File f = new File(bitPath);
    	try {
			f.createNewFile();
		} catch (IOException e) {
			Utils.outLog("Error："+ e.toString());
		}
    	FileOutputStream fOut = null;
    	try {
    		fOut = new FileOutputStream(f);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return;
    	}
    	mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
    	try {
    		fOut.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	try {
    		fOut.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
	

}
