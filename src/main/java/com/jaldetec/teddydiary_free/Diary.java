/*
 * The main activity shows the diary list, a calendar button, a new-diary button and the BabyInit
 * panel. It also checks for app updates and downloads them with a progress notification. On create
 * it shows a waiting dialog and posts database setup, and mHandler's MSG_UPGRADE case then
 * dismisses the dialog and rebuilds DiaryManager's list from the database. That case creates the
 * adapter on the first load and starts a background update check. MSG_DOWNLOAD downloads from the
 * static mDownUrl on a worker thread, which reports progress each second to handler so that
 * showNotification redraws notification 100 until the installer is launched.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jaldetec.teddydiary_free.calendar.CalendarMain;
import com.jaldetec.teddydiary_free.database.DBAdapter;
import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Diary extends Activity {
	DiaryManager mDiaryManager = null;

	MyListView mDiaryList = null;
	ImageView mCalendar = null;
	ImageView mInitBear = null;
	ImageView mNewDiary = null;

	DiaryAdapter mDiaryAdapter = null;
	private BabyInit mbabyInit = null;

	View.OnLongClickListener mLongClickListener = null;
	private String mphotoPath = null;
	private Context mContext = null;

	DBAdapter mDiaryDB = null;

	boolean mbFirstDiary = false;
	private String mTodayTitle = null;
	private int mTodayPos = -1;
	private ProgressDialog mProgressDialog = null;

	AlertDialog dlg = null;
	/**
	 * Shows the storage error dialog when external storage is shared over USB; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
				Utils.outLog("wmtest******** diary receiver");
				Utils.showErrDialog(mContext);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;
		initProgressDialog();
		setContentView(R.layout.diary);
		mDiaryManager = new DiaryManager(this);
		findViews();
		// The panel is hidden first and shown again only when the stored show flag is true or
		// absent.
		hideInit();
		mphotoPath = getSharedPreferences(Utils.SHAREFILE_NAME, Context.MODE_PRIVATE).getString(Utils.BABY_IMAGE, null);
		if (getSharedPreferences(Utils.SHAREFILE_NAME, Context.MODE_PRIVATE).getBoolean(Utils.INIT_SHOW, true))
			showInit();

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry a file: data Uri, so the filter needs this scheme to match.
		iFilter.addDataScheme("file");
		registerReceiver(mBroadcastReceiver, iFilter);
		// A negative result means no mounted card, as the checks in addNewDiary also read it.
		int havefree = Utils.haveSpace();
		if (havefree < 0) {
			Utils.outLog("wmtest *********diary check sdcard = -1");
			Utils.showErrDialog(mContext);

		}
		MyApplication.getInstance().addActivity(this);
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(Diary.this);
		mProgressDialog.setMessage(getString(R.string.waiting));

		mProgressDialog.show();
		// Posting the setup to the handler lets onCreate finish and the waiting dialog appear
		// before the work runs on the main thread. The handler passed to initDiaryDB is the one
		// whose MSG_UPGRADE case dismisses the dialog.
		mHandler.postDelayed(runnable, 1);

	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Utils.initDiaryDB(mContext, mHandler);
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// Any alert held in dlg is closed when the activity leaves the foreground.
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
	}

	/**
	 * Removes only the first in-memory item with this title and deletes its "~mp" folder on the
	 * card if present. The database rows are deleted even when no list item matched.
	 */
	public void deleteDiaryByTitle(String title) {
		ArrayList<DiaryManager.DiaryItem> diaries = mDiaryManager.getDiaries();
		for (int i = 0; i < diaries.size(); i++) {
			if (diaries.get(i).mTitle.equals(title)) {
				diaries.remove(i);
				String paperPath = "/sdcard/.TeddyDiary_Free/" + title + "~mp";
				File paperFile = new File(paperPath);
				if (paperFile != null && paperFile.exists()) {
					PaperUtils.deleteDirectory(paperPath);
				}
				break;
			}
		}

		Utils.getDiaryDB(this).deleteDiary(title);
	}

	/**
	 * Appends one diary built from the cursor's current row, and returns true when it is today's
	 * first diary so the caller can remember its position.
	 */
	public boolean setDiaryItem(Cursor mcur) {

		DiaryManager.DiaryItem ditem = new DiaryManager.DiaryItem();
		ditem.mTitle = mcur
				.getString(mcur
						.getColumnIndex("DiaryName"));
		ditem.mDate = Utils.getDateByDiaryTitle(ditem.mTitle);

		ditem.mUserTitle = mcur
				.getString(mcur
						.getColumnIndex("DiaryTitle"));

		mDiaryManager.addDiary(ditem);
		if (ditem.mTitle.equals(mTodayTitle)) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes only the user-visible title of the item already at pos, reading it from the
	 * cursor's current row.
	 */
	public boolean updateDiaryItem(int pos, Cursor cur) {
		DiaryManager.DiaryItem ditem = mDiaryManager.getDiary(pos);
		PaperUtils
				.outLog(""
						+ cur.getString(cur
								.getColumnIndex("DiaryTitle")));
		ditem.mUserTitle = cur
				.getString(cur
						.getColumnIndex("DiaryTitle"));
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// Closes the shared diary database opened during start-up.
		Utils.closeDiaryDB();
	}

	private void findViews() {
		if ("/sdcard/.TeddyDiary_Free/"
				.equals("/sdcard/.TeddyDiary_Free/")) {
			AdView adView = (AdView) this.findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}

		mDiaryList = (MyListView) findViewById(R.id.diarylist);
		// The baby panel is declared in the layout, so its attribute constructor has already bound
		// its fields.
		mbabyInit = (BabyInit) (findViewById(R.id.babyInit));
		mCalendar = (ImageView) (findViewById(R.id.cal_img));
		mInitBear = (ImageView) (findViewById(R.id.initbear));
		
		mNewDiary = (ImageView) (findViewById(R.id.new_img));

		mCalendar.setOnClickListener(calClickListener);
		mNewDiary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				addNewDiary();
			}
		});

	}

	public void showInit() {
		if (mDiaryList != null)
			mDiaryList.setVisibility(View.INVISIBLE);

		if (mCalendar != null)
			mCalendar.setVisibility(View.INVISIBLE);

		if (mInitBear != null)
			mInitBear.setVisibility(View.VISIBLE);

		if (mbabyInit != null) {
			mbabyInit.setVisibility(View.VISIBLE);
			// Reloads the photo each time the panel is shown, falling back to the default portrait
			// when no path is stored.
			setBabyPhoto(mphotoPath);
		}

	}

	public void hideInit() {
		if (mDiaryList != null)
			mDiaryList.setVisibility(View.VISIBLE);

		if (mCalendar != null)
			mCalendar.setVisibility(View.VISIBLE);

		if (mInitBear != null)
			mInitBear.setVisibility(View.INVISIBLE);

		if (mbabyInit != null)
			mbabyInit.setVisibility(View.INVISIBLE);

	}

	public DiaryManager getDiaryManager() {
		return mDiaryManager;
	}

	public void ListViewScrollableOrNot(boolean bScrollable) {

		mDiaryList.setMyScrollViewScrollableOrNot(bScrollable);
	}

	public MyListView getmDiaryList() {

		return mDiaryList;
	}

	public void setmDiaryList(MyListView mDiaryList) {

		this.mDiaryList = mDiaryList;
	}

	public void onBackPressed() {

		// Back first closes the baby panel; only when the panel is hidden does it ask about
		// exiting.
		if (mbabyInit.getVisibility() == View.VISIBLE) {
			hideInit();
		}

		else {
			Utils.showExitDialog(mContext);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// An exit result from a child screen is passed on to this activity's caller, and this
		// activity finishes too.
		if (resultCode == Utils.RESULT_CODE_EXIT) {
			setResult(Utils.RESULT_CODE_EXIT);
			finish();
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Utils.BABYIMG_PATH) {
				boolean bAddok = false;
				// The gallery returns a content Uri; querying its DATA column turns it into a file
				// path that LoadBitmap can read and setBabyPhoto can store.
				Uri uri = resultData.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				if (uri != null && proj != null) {
					Cursor cursor = ((Activity) mContext).managedQuery(uri,
							proj, null, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						mphotoPath = cursor.getString(column_index);
						if (mphotoPath != null) {
							bAddok = true;
							setBabyPhoto(mphotoPath);
						}

					}

				}

				// Every failure to resolve the Uri ends here, including an empty cursor or a null
				// path.
				if (bAddok == false) {
					Utils.showMessage(
							mContext.getString(R.string.local_img_error),
							mContext);
				}
			} else if (requestCode == Utils.BABY_BIRTHDATE) {
				// A date string from the child screen becomes the birth field's text.
				String title = resultData.getStringExtra("diary date");
				if (mbabyInit != null)
					mbabyInit.setBirth(title);

			} else if (requestCode == 51 || requestCode == 0) { // 0: the Data screen (a restore)
				// After the calendar (request 51) or a restore, the list is rebuilt from the
				// database the same way as at start-up.
				mHandler.sendEmptyMessage(Utils.MSG_UPGRADE);

			}

		}
	}

	protected void setBabyPhoto(String filename) {
		Bitmap bmp;

		if (filename != null) {
			// The path is saved under "Baby Image" in the same "babyInfo" file BabyInit uses; if
			// no bitmap loads, the current photo is kept.
			bmp = PaperUtils.LoadBitmap(filename, 0, Utils.INITIMG_HEIGHT, 0);

			SharedPreferences shp = getSharedPreferences("babyInfo",
					Activity.MODE_PRIVATE);

			SharedPreferences.Editor editor = shp.edit();

			editor.putString("Baby Image", filename);

			editor.commit();

		} else {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.baby_portrait);
		}

		if (bmp != null) {
			mbabyInit.setPhoto(bmp);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(Utils.initMenu(this, menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		return Utils.handleMenu(this, item);
	}

	@Override
	public void startManagingCursor(Cursor c) {
		super.startManagingCursor(c);
	}

	private void addNewDiary() {
		int havefree = Utils.haveSpace();
		// Only a zero result from haveSpace proceeds, by making a new title for today and opening
		// it.
		if (havefree == 0) {
			String date = Utils.getTodayDateString();
			if (date != null) {
				String title = Utils.getNewDiaryTitleInDate(this, date);
				if (title != null) {
					Utils.openDiaryByTitle(this, title, false);
				}
			}

		} else if (havefree > 0) {// have no enough sdcard space.
			Utils.showMessage(getString(R.string.sdcard_full), this);
		} else if (havefree < 0) {// have no sdcard to mount.
			Utils.showMessage(getString(R.string.sdcard_mount), this);
		}
	}

	private View.OnClickListener calClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(Diary.this, CalendarMain.class);
			// Request code 51 makes onActivityResult reload the list when the calendar returns OK.
			startActivityForResult(intent, 51);

		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Utils.MSG_UPGRADE: // reload the diary list from the database

				// Dismissed once; later reloads find the field null.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Clearing before reloading keeps items from being added twice, because
				// setDiaryItem only appends.
				if (!mDiaryManager.getDiaries().isEmpty()) {
					mDiaryManager.getDiaries().clear();
				}
				if (Utils.getDiaryDB(Diary.this) != null) {
					Cursor cursor = Utils.getDiaryDB(Diary.this)
							.getAllDiarys();
					Utils.outLog("<<<<<<<<<<<<<<<<<<<<<<<<<<<<MSG_UPGRADE size = "
							+ cursor.getCount());

					// Today's first diary is found by comparing titles, and its row position then
					// selects it in the list.
					mTodayTitle = Utils.getTodayDateString() + Utils.FIRST_DIARY_SUFFIX;
					if (cursor != null && cursor.moveToFirst()) {

						do {

							if (setDiaryItem(cursor))

								mTodayPos = cursor.getPosition();

						} while (cursor.moveToNext());

					}
					if (cursor != null)
						cursor.close();
				}

				// The adapter is created once and wraps the manager's own list, so later reloads
				// only need notifyDataSetChanged. The update check thread starts only on this
				// first load.
				if (mDiaryAdapter == null) {

					new Thread() { // device info and the upgrade check, off the UI thread
						public void run() {
							Utils.Setup(mContext);
							Utils.checkVesion(mContext, mHandler);
						}
					}.start();
					mDiaryAdapter = new DiaryAdapter(Diary.this, mDiaryManager
							.getDiaries(), null);
					if (mDiaryList != null)
						mDiaryList.setAdapter(mDiaryAdapter);
					if (mTodayPos >= 0) {

						mDiaryList.setSelection(mTodayPos);
					}
				} else

					mDiaryAdapter.notifyDataSetChanged();

				break;
			case Utils.MSG_DOWNLOAD: // start downloading the update
				// The URL must already have been set through setUrl.
				download(mDownUrl);

				break;

			default:
				break;
			}
		}

	};

	/**
	 * Stages passed to showNotification: FIRST shows an indeterminate bar, DOING updates it and
	 * FINISHED launches the installer.
	 */
	private static final int DOWNLOAD_TYPE_FIRST = 0;
	private static final int DOWNLOAD_TYPE_DOING = 1;
	private static final int DOWNLOAD_TYPE_FINISHED = 2;

	Notification mNotification;
	// 以下是自定义的notification的layout
	private RemoteViews mContentView;
	public static NotificationManager mNotificationManager = null;
	
	/**
	 * Static, so every instance shares it; it is set from outside through setUrl.
	 */
	private static String mDownUrl = null;

	private int downloadedSize = 0;
	private int fileSize = 0;

	Handler handler = new Handler() { //接收传递消息，更新进度条
		public void handleMessage(Message msg) {
			// Finished when the truncated percentage reaches 100: 999 of 1000 bytes gives 99.9,
			// truncated to 99, so DOING is shown. downloadTask sends this message once a second.
			if (Double.valueOf((downloadedSize * 1.0) / fileSize * 100)
					.intValue() == 100) {
				showNotification(fileSize, downloadedSize,
						DOWNLOAD_TYPE_FINISHED);
			} else {
				showNotification(fileSize, downloadedSize,
						DOWNLOAD_TYPE_DOING);
			}
			
		}
	};

	/**
	 * Splits the file into byte ranges, one per FileDownloadThread, then polls their counts until
	 * all report finished.
	 */
	public class downloadTask extends Thread { //下载apk线程
		private int threadNum = 1; //下载开启的线程数
		private int blockSize; //一个线程下载的byte
		String urlStr;
		String threadNo;
		String fileName;
		private int downloadSizeMore;

		public downloadTask(String urlStr, int threadNum, String fileName) {
			this.urlStr = urlStr;
			this.threadNum = threadNum;
			this.fileName = fileName;
		}

		public void run() {
			FileDownloadThread[] fds = new FileDownloadThread[threadNum];
			try {
				URL url = new URL(urlStr);
				URLConnection conn = url.openConnection();
				// The stream is opened and closed only so that the connection is made and the
				// content length can be read.
				conn.getInputStream().close();
				fileSize = conn.getContentLength();// 根据响应获取文件大小
				// With 1000 bytes and 3 threads, blockSize is 333 and the remainder 1; threads get
				// 0 to 332 and 333 to 665, and the last gets 666 to fileSize.
				blockSize = fileSize / threadNum; // 计算每个线程要下载的文件大小
				downloadSizeMore = (fileSize % threadNum);// 解决整除后下载所剩下的文件大小
				File file = new File(fileName);

				int i = 0;
				for (i = 0; i < threadNum - 1; i++) {
					Utils.outLog("wmtest", "======================i:" + i);
					FileDownloadThread fdt = new FileDownloadThread(url, file,
							blockSize * i, blockSize * (i + 1) - 1);
					fdt.setName("Thread" + i);
					fdt.start();
					fds[i] = fdt;
				}
				// The last range runs to fileSize so the remainder bytes are covered; with
				// threadNum 1 this is the only thread and covers the whole file.
				if (i == threadNum - 1) {
					Utils.outLog("wmtest", "======================i:" + i);

					FileDownloadThread fdt = new FileDownloadThread(url, file,
							blockSize * i, fileSize);
					fdt.setName("Thread" + i);
					fdt.start();
					fds[i] = fdt;
				}

				boolean finished = false;
				while (!finished) {
					// 先把整除的余数搞定
					downloadedSize = downloadSizeMore;
					finished = true;
					for (int j = 0; j < fds.length; j++) {
						downloadedSize += fds[j].getDownloadSize();
						if (!fds[j].isFinished()) {
							finished = false;
						}
					}

					// 通知handler去更新视图组件
					handler.sendEmptyMessage(0);
					Thread.sleep(1000);// 休息1秒后再读取下载进度
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Notification and dialog work must run on the main thread; notification 100 is
				// removed and an error shown.
				runOnUiThread(new Runnable() {
					public void run() {
						mNotificationManager.cancel(100);
						Utils.showMessage("Connection Error", mContext);
					}
				});
			}
		}
	}

	/**
	 * Opens the system package installer on the downloaded file in the jaldetec folder on external
	 * storage.
	 */
	void update() {
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/jaldetec/", "TeddyDiary.apk");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	private void download(String url) { //开启下载线程
		String dowloadDir = Environment.getExternalStorageDirectory()
				+ "/jaldetec/";
		File file = new File(dowloadDir);
		if (!file.exists()) { 
			file.mkdirs(); 
		}
		File apkFile = new File(dowloadDir + "TeddyDiary.apk");

		// Any earlier download of the same file is removed before a new one starts.
		if (file.exists()) {
			apkFile.delete();
		}
		showNotification(0, 0, DOWNLOAD_TYPE_FIRST);
		// A single download thread is used.
		new downloadTask(url, 1, dowloadDir + "TeddyDiary.apk")
				.start();

	}

	private void showNotification(int total, int count, int type) {

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(mContext, Diary.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// On FINISHED the installer is launched and the previous notification object is reused;
		// the other stages build a new one.
		if (type == DOWNLOAD_TYPE_FINISHED) {
			update();
		} else {
			mNotification = new Notification(
					android.R.drawable.stat_sys_download, "Download",
					System.currentTimeMillis());

		}
		mContentView = new RemoteViews(mContext.getPackageName(),
				R.layout.download_notification); // 加载view资源
		if (type == DOWNLOAD_TYPE_FIRST) {
			mContentView.setProgressBar(R.id.download_notification_ProgressBar,
					total, count, true);
			mContentView.setTextViewText(
					R.id.download_notification_TextViewName, "Teddy's Diary");
		} else {
			int progress = 0;
			// Guards the integer percentage against a zero total: 250 of 1000 bytes gives 25%.
			if (total != 0) {
				progress = count * 100 / total;
			}
			mContentView.setProgressBar(R.id.download_notification_ProgressBar,
					total, count, false);// 更新进度条信息，传入参数，最大进度数，当前已下载进度数，是否使用默认指定
			mContentView.setTextViewText(
					R.id.download_notification_TextViewProcess, progress + "%"
							+ " (" + String.valueOf(count) + "/"
							+ String.valueOf(total) + ")" + "");
		}
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		mNotification.contentIntent = contentIntent;

		mNotification.contentView = mContentView;

		// The finished notification clears when tapped; earlier ones cannot be swiped away.
		mNotification.flags = type == DOWNLOAD_TYPE_FINISHED ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR;

		// Using id 100 every time replaces the one notification instead of stacking new ones.
		mNotificationManager.notify(100, mNotification); // 发出通知，id=100
	}

	/**
	 * @return the mDownUrl
	 */
	public static String getUrl() {
		return mDownUrl;
	}

	/**
	 * @param url
	 *            the download url
	 */
	public static void setUrl(String url) {
		mDownUrl = url;
	}
}
