/*
 * Shows the help pages as a full-screen list of images, one per row. Startup picks a help folder
 * by language. If that folder is missing, a progress dialog is shown while a background thread
 * unpacks it; otherwise the UI-thread handler is messaged directly. On that message the handler
 * counts the folder's jpg files and installs a HelpAdapter with that row count. The adapter asks
 * getPreviewBmp for each row's bitmap. Decoded bitmaps are kept in mData by row index; onScroll
 * recycles those far from view, and onDestroy recycles the rest.
 */
package com.jaldetec.teddydiary_free.help;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

public class Help extends ListActivity implements AbsListView.OnScrollListener{
	private static final int MSG_UPDATE = 1;
	private static final String HELP_ZIP_NAME_EN = "diaryhelp_en";
	private static final String HELP_ZIP_NAME_CN = "diaryhelp_cn";
	private static final String HELP_FOLDER_NAME_EN = "help_en";
	private static final String HELP_FOLDER_NAME_CN = "help_cn";
	private int mPageCount = 0;
	private HelpAdapter mAdapter;
	/**
	 * Screen width, passed to PaperUtils.LoadBitmap as the width argument for every page.
	 */
	private static int mWin_width = 0;
	private class PrevData {
		Bitmap mBmp;
		int mIndex;
	}
	private static final int MAX_DATA = 5;
	/**
	 * Small cache of decoded pages keyed by row index. It is trimmed in onScroll and fully
	 * recycled in onDestroy.
	 */
	private ArrayList<PrevData> mData = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mData = new ArrayList<PrevData>();
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mWin_width =this.getWindowManager().getDefaultDisplay().getWidth();
		setContentView(R.layout.preview);
		loadHelp();
	}

	
	private void loadHelp() {
		String lan = Locale.getDefault().getLanguage();
		// Only the language code is compared, so every Chinese locale variant, for example zh_TW
		// as well as zh_CN, gets the cn folder.
		if( lan.equals(Locale.CHINESE.getLanguage())) {
			mHelpFoldPath =  "/sdcard/.TeddyDiary_Free/" + HELP_FOLDER_NAME_CN;
		} else {
			mHelpFoldPath =  "/sdcard/.TeddyDiary_Free/" + HELP_FOLDER_NAME_EN;
		}
		File fold = new File(mHelpFoldPath);
		// Existence of the folder is the only check; if it is present, nothing is extracted again.
		if(fold.exists() == false) {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(Help.this, "", getText(R.string.load_file), true, false);
		    }
			new LoadHelpThread().start();		
		} else {
			// Goes through the same handler as the extraction path, so listing and adapter setup
			// always run on the UI thread.
			mHandler.sendEmptyMessage(MSG_UPDATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for(int i=0; i< mData.size(); i++) {
			if(mData.get(i).mBmp != null) {
				mData.get(i).mBmp.recycle();
			}
		}
	}

	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE:{
					File fold = new File(mHelpFoldPath);
					if(fold.exists() == true) {
						// Accepts non-hidden regular files whose text after the last dot is jpg in
						// any case: "3.JPG" passes, while a file named "jpg" with no dot does not.
						FileFilter fileFilter = new FileFilter(){
							boolean rtn = false;
							@Override
							public boolean accept(File pathname) {
								String fileExt = "";
								String name = pathname.getName();
								int pos = name.lastIndexOf(".");
								if(pos >= 0) {
									fileExt = name.substring(pos + 1, name.length());
								}
			
								if( pathname.isFile() && !pathname.isHidden() && fileExt.equalsIgnoreCase("jpg")) {
									rtn = true;
								} else {
									rtn = false;
								}
								return rtn;
							}
						};
						
						mThumbFiles = fold.listFiles(fileFilter);
						mPageCount = mThumbFiles.length;
						// With zero pages no adapter is set.
						if(mPageCount > 0) {
							mAdapter = new HelpAdapter(Help.this, mPageCount);
							setListAdapter(mAdapter);
							getListView().setOnScrollListener(Help.this);
						}
					}
					// Runs on both paths; when no dialog was shown, this call does nothing.
					closeProgressDialog();
				}
			}
		}
	};
	
	private File[] mThumbFiles = null;
	String mHelpFoldPath = "/sdcard/.TeddyDiary_Free/" + HELP_FOLDER_NAME_EN;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Copies the language's help zip from assets to the app folder and unzips it there; a failure
	 * removes the part extracted so a later start extracts it again, and MSG_UPDATE is sent either
	 * way so the handler can re-check the folder and close the progress dialog.
	 */
	private class LoadHelpThread extends Thread{
		public void run() {
			// Makes sure the base folder exists and holds a .nomedia marker, which keeps the media
			// scanner from indexing the extracted images.
			PaperUtils.CreateLocalDiskPath("/sdcard/.TeddyDiary_Free/");
			PaperUtils.CreateLocalFile("/sdcard/.TeddyDiary_Free/" + ".nomedia");
			try {
				// The zip is chosen by the folder name in the path and unpacked into the base
				// folder. The handler then looks for mHelpFoldPath, so the archive must create
				// that folder.
				if (mHelpFoldPath.contains(HELP_FOLDER_NAME_EN)) {
					Utils.saveAssetsFileToLocal(Help.this, "/sdcard/.TeddyDiary_Free/", HELP_ZIP_NAME_EN);
					Utils.unzip("/sdcard/.TeddyDiary_Free/" + HELP_ZIP_NAME_EN, "/sdcard/.TeddyDiary_Free/");
				} else {
					Utils.saveAssetsFileToLocal(Help.this, "/sdcard/.TeddyDiary_Free/", HELP_ZIP_NAME_CN);
					Utils.unzip("/sdcard/.TeddyDiary_Free/" + HELP_ZIP_NAME_CN, "/sdcard/.TeddyDiary_Free/");
				}
			} catch (Exception e) {
				e.printStackTrace();
				PaperUtils.deleteDirectory(mHelpFoldPath);
			}
			mHandler.sendEmptyMessage(MSG_UPDATE);
			super.run();
		}
	};
	/**
	 * Nulling the field after dismissing makes a second call a no-op.
	 */
	private synchronized void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Once five or more pages are cached, entries more than two rows outside the visible range are
	 * recycled and dropped. For example, with first=10 and visible=3, last is 13, so indexes below
	 * 8 or above 15 go.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastItemIndex = firstVisibleItem + visibleItemCount;
		if(mData.size() >= MAX_DATA) {
			for(int i=0; i< mData.size(); i++) {
				if(mData.get(i).mIndex < (firstVisibleItem-2) || mData.get(i).mIndex > (lastItemIndex+2)) {
					Utils.outLog("getPreviewBmp xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx remove "+mData.get(i).mIndex);
					mData.get(i).mBmp.recycle();
					mData.remove(i);
				}
			}
		}
	}
	
	/**
	 * Returns the cached bitmap for a row, or decodes "(row+1).jpg", so row 0 loads 1.jpg. Pages
	 * must therefore be numbered from 1 with no gaps. Only successful loads are cached, so a
	 * failed page is retried the next time it is requested.
	 */
	public Bitmap getPreviewBmp(int arrayIndex) {
		Utils.outLog("<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>getPreviewBmp index = " + arrayIndex);
		Bitmap bmp = null;
		bmp = checkBitmapByName(arrayIndex);
		if(bmp == null) {

			PrevData pData = new PrevData();
			pData.mIndex = arrayIndex;

			String fileName = "" + (arrayIndex+1) + ".jpg";

			String filePath = mHelpFoldPath
					+ File.separator + fileName;
			bmp = PaperUtils.LoadBitmap(filePath, mWin_width, 0, 0);
			if (bmp != null) {
				pData.mBmp = bmp;
				mData.add(pData);
			}
		} else {
			Utils.outLog("getPreviewBmp get bmp " + arrayIndex);
		}
		return bmp;
	}

	/**
	 * Linear scan of the cache; returns the first entry with a matching index, or null.
	 */
	private Bitmap checkBitmapByName(int arrayIndex) {
		Bitmap bmp = null;
		for(int i=0; i< mData.size(); i++) {
			if(mData.get(i).mIndex == arrayIndex) {
				bmp = mData.get(i).mBmp;
				break;
			}
		}
		return bmp;
	}
}
