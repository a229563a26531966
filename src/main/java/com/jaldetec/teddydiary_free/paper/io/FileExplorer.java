/*
 * An Android activity that lets the user browse folders on external storage and pick one file,
 * whose path and format code it returns to the caller through setResult. The caller passes a start
 * path and a format code in the intent extras, and the format code decides which file extensions
 * the folder scan keeps. Each ScanDirectory call shows a progress dialog, lists the folder on a
 * worker thread into mFileList, then posts MSG_POST_SCAN_DONE to the handler, which rebuilds
 * mFolders and refreshes the visible view. The list and grid adapters both wrap that same mFolders
 * list, and mStepsBack counts how many levels the user is below the start folder.
 */
package com.jaldetec.teddydiary_free.paper.io;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.MyApplication;
import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorer extends Activity
{	  
	/**
	 * Extra keys used both for reading the incoming intent and for filling the result intent.
	 */
	public static final String PATH = "path";
	public static final String FILES_FORMAT = "files format";
	/**
	 * Format codes read by the scan filter; any value outside 1 to 4 falls to its default branch
	 * and keeps every visible file, like ALL_FILES.
	 */
	public static final int ALL_FILES = 0;
	public static final int PIC_FILES = 1;
	public static final int VIDEO_FILES = 2;
	public static final int RECORD_FILES = 3;
	public static final int BACKUP_FILE = 4;
	public static final int REQUEST_PATH = 10;

	/**
	 * View modes; renderViewState treats every value other than STATE_LISTVIEW, STATE_NULL
	 * included, as the icon view.
	 */
	protected static final char STATE_LISTVIEW = 0;
	protected static final char STATE_ICONVIEW = 1;
	protected static final char STATE_FOLDERVIEW = 2;
	protected static final char STATE_NULL = 255;
	/**
	 * Static, so the chosen list or icon mode carries over to later instances of this activity in
	 * the same process.
	 */
	private static char mViewState = STATE_ICONVIEW;

	/**
	 * Progress dialog of the scan in flight, or null once the handler has dismissed it.
	 */
	private Dialog mScandiskDialog = null;
	
	/**
	 * Written by the scan's worker thread and read by the handler after MSG_POST_SCAN_DONE
	 * arrives.
	 */
	private File[] mFileList;
	/**
	 * Megabytes, compared with the byte size integer-divided by 1024*1024 in ClickViewItemAction.
	 */
	private final int LIMITFILESIZE = 50;

	private AppIconViewAdapter mIconVadapter;
	private AppListViewAdapter mLVadapter;
	/**
	 * mFolders is the list both adapters show, so it is only cleared and refilled in place; mDirs
	 * and mFiles are scratch lists that let folders and files be sorted apart before being joined.
	 */
	private List<FileItem> mFolders = new ArrayList<FileItem>();
	private List<FileItem> mDirs = new ArrayList<FileItem>();
	private List<FileItem> mFiles = new ArrayList<FileItem>();

	private File currentDirectory = new File("");
	/**
	 * Folder most recently left through the backward button; the forward button returns to it.
	 */
	private File preDirectory = new File("");
	
	TextView curFolderText;
	TextView emptyFolder;
	String folderName;
	String folderpath;
	/**
	 * Levels below the start folder; reset to zero in onCreate and changed by item clicks,
	 * upOneLevel and the forward button.
	 */
	private static int mStepsBack;
	private static final int DEFAULT_ICON = R.drawable.folder;
	private static final int FOLDER_DEFAULT_ICON = R.drawable.folder;
	
	public int mFiles_format = ALL_FILES;
	public FileFilter mFilter = null;
	
	@Override
	protected void onCreate(Bundle icicle)
	{		
		super.onCreate(icicle);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setRequestedOrientation(getRequestedOrientation());
		mStepsBack = 0;
		
		setContentView(R.layout.file_explorer);

		curFolderText = (TextView) findViewById(R.id.btn_path_text);
        // Caps the path label at the display width less 150 pixels.
        curFolderText.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth() - 150);
		emptyFolder = (TextView) findViewById(R.id.empty_folder_text);
		emptyFolder.setVisibility(View.GONE);
		
		int files_format = ALL_FILES;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null)
		{
			folderpath = bundle.getString(PATH);
			// An empty PATH extra falls back to /sdcard/; a missing FILES_FORMAT extra reads as 0,
			// which is ALL_FILES.
			if(folderpath.equals("")){
				folderpath = "/sdcard/";
			}
			files_format = bundle.getInt(FILES_FORMAT);
		}
		setFileFilter(files_format);
		currentDirectory = new File(folderpath);
		setButtonsClickListener();

		// Adapters are bound to the still-empty mFolders here; the first scan starts from
		// onResume.
		SetDataApater();
		renderViewState(mViewState);

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry file: URIs, so without this data scheme the filter would match
		// none of them.
		mIntentFilter.addDataScheme("file");			
		registerReceiver(mBroadcastReceiver, mIntentFilter);
		MyApplication.getInstance().addActivity(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Rescans on every resume, including the first one after onCreate, so changes made while
	    // the activity was hidden show up.
	    ScanDirectory(currentDirectory.getPath());
	}

	/**
	 * Both adapters wrap mFolders itself, which is why ClickViewItemAction can read mFolders at
	 * the clicked position directly.
	 */
	void SetDataApater(){  
		if(mFolders != null)
		{	  
			mLVadapter = null;
			mIconVadapter = null;
			mLVadapter = new AppListViewAdapter(this, mFolders);		    	
			mIconVadapter = new AppIconViewAdapter(this, mFolders);

			getListView().setAdapter(mLVadapter);
			getListView().setOnItemClickListener(new ClickViewItemAction());
			getListView().setOnCreateContextMenuListener(this);			

			getIconView().setAdapter(mIconVadapter);
			getIconView().setOnItemClickListener(new ClickViewItemAction());
			getIconView().setOnCreateContextMenuListener(this);
		}                              
	}

	/**
	 * Takes the size as available() on a newly opened stream; returns 0 when the file does not
	 * exist or cannot be opened or read.
	 */
	public long getFileSizes(File f){
		long size = 0;
		if(f.exists()) {
		    FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fis != null) {
			    try {
					size = fis.available();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return size;
	}

	private void setFileFilter(int files_format){
		this.mFiles_format = files_format;
	}
	private void renderViewState(char state)
	{
		if (state == STATE_LISTVIEW)
		{
			getIconView().setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			getListView().invalidateViews();
		}
		else
		{
			getListView().setVisibility(View.GONE);
			getIconView().setVisibility(View.VISIBLE);
			getIconView().invalidateViews();
		}			
	}

	private void setButtonsClickListener()
	{	

		// Toggles between list and icon mode; the button then shows the image of the mode it would
		// switch to.
		getListViewButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if (mViewState == STATE_LISTVIEW)
				{
					mViewState = STATE_ICONVIEW;
					getListViewButton().setImageResource(R.drawable.listbtn);
				}
				else
				{
					mViewState = STATE_LISTVIEW;
					getListViewButton().setImageResource(R.drawable.iconbtn);
				}
				renderViewState(mViewState);
			}
		});

		getBackwardButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// upOneLevel clears preDirectory, so the folder being left is stored only after it
				// returns, and only when it actually started a scan.
				File temp = currentDirectory;
				if(upOneLevel() == 1)
					preDirectory = temp;
			}
		});

		getForwardButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{				
				// Forward goes only into a direct child of the current folder. After backing from
				// /sdcard/a to /sdcard, preDirectory's parent "/sdcard" equals the current path,
				// so /sdcard/a is rescanned and mStepsBack rises again; any other folder clears
				// preDirectory.
				if(preDirectory != null && !preDirectory.equals(currentDirectory))
				{
					if(preDirectory.isDirectory())
					{
						if(!preDirectory.getParent().equals(currentDirectory.getPath()))
							preDirectory = null;
						else
						{
							mStepsBack++;
							ScanDirectory(preDirectory.getPath());
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:	
			// While below the start folder, back climbs one level; at the start folder the default
			// handling runs and normally closes the activity.
			if (mStepsBack > 0) {
				upOneLevel();
				return true;
			}
			return super.onKeyDown(keyCode, msg);
		default:
			return super.onKeyDown(keyCode, msg);
		}
	}


	/**
	 * Shows the path without its first two split parts, and with at most the last three segments,
	 * each earlier one replaced by "../". "/sdcard/a/b/c/d" splits into six parts and shows
	 * "../b/c/d"; "/sdcard/a" shows "a"; "/sdcard" shows an empty label.
	 */
	private void setDirectoryName(String path)
	{
		String[] pathname = path.split("/");
		StringBuffer curPath = new StringBuffer();
		int i;
		
		if(pathname.length>4){
			for(i = 2; i < pathname.length - 3; i++)
				curPath.append("../");
			for(; i < pathname.length - 1; i++){
				curPath.append(pathname[i]);
				curPath.append("/");
			}
			if(i < pathname.length)
				curPath.append(pathname[i]);
			
			curFolderText.setText(curPath);
		}else{
			for(i = 2; i < pathname.length - 1; i++){
				curPath.append(pathname[i]);
				curPath.append("/");
			}
			if(i < pathname.length)
				curPath.append(pathname[i]);
			
			curFolderText.setText(curPath);
		}
	}

	/**
	 * currentDirectory and the label change at once, before the worker finishes, and any earlier
	 * progress dialog is cancelled so only one stays on screen.
	 */
	private void ScanDirectory(final String path)
	{
	    if(mScandiskDialog != null){
	        mScandiskDialog.cancel();
	    }
		mScandiskDialog = ProgressDialog.show(this, null, getString(R.string.list_wait), false, true);
		this.currentDirectory = new File(path);
		setDirectoryName(currentDirectory.getPath());
		Thread myThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				FileFilter filter = new FileFilter()
				{
					public boolean accept(File myFile)
					{
						boolean rtn=false;
						// Visible files pass according to the format code; mFiles_format is read
						// here on the worker thread.
						if(myFile.isFile() && !myFile.isHidden())
						{
							switch (mFiles_format) {
							case PIC_FILES:
								if(getExtName(myFile.getName()).equalsIgnoreCase("jpg") 
		                        || getExtName(myFile.getName()).equalsIgnoreCase("jpeg") 
		                        || getExtName(myFile.getName()).equalsIgnoreCase("png")
		                        || getExtName(myFile.getName()).equalsIgnoreCase("bmp"))
									rtn = true;
								break;
							case VIDEO_FILES:
								if(getExtName(myFile.getName()).equalsIgnoreCase("mp4") 
		                        || getExtName(myFile.getName()).equalsIgnoreCase("3gp") 
		                        || getExtName(myFile.getName()).equalsIgnoreCase("avi")
		                        || getExtName(myFile.getName()).equalsIgnoreCase("wmv"))
									rtn = true;
								break;
							case RECORD_FILES:
								if(getExtName(myFile.getName()).equalsIgnoreCase("amr") 
		                        || getExtName(myFile.getName()).equalsIgnoreCase("aac") 
		                        || getExtName(myFile.getName()).equalsIgnoreCase("mp3")
		                        || getExtName(myFile.getName()).equalsIgnoreCase("wma")
		                        || getExtName(myFile.getName()).equalsIgnoreCase("wav")
		                        || getExtName(myFile.getName()).equalsIgnoreCase("ogg"))
									rtn = true;
								break;
							case BACKUP_FILE:
								if(getExtName(myFile.getName()).equalsIgnoreCase("backup")){
									rtn = true;
								}
								else {
									rtn = false;
								}
								break;
							default:
								rtn=true;
								break;
							}
							
						}else if(myFile.isDirectory() && !myFile.isHidden()) {
							// Visible folders are kept unless their name or full path is in this
							// exclusion list or they hold a .nomedia file.
							if( !myFile.getName().equalsIgnoreCase(".thumbnails") 
							    && !myFile.getName().equalsIgnoreCase("LOST.DIR")
	                            && !myFile.getName().equalsIgnoreCase(".ziiphoto")
	                            && !myFile.getPath().equalsIgnoreCase("/sdcard/ZiiAcademy")
	                            && !myFile.getPath().equalsIgnoreCase("/sdcard/ZiiStore")
	                            && !myFile.getName().equalsIgnoreCase("albumthumbs")
	                            && !myFile.getName().equalsIgnoreCase("com.cooliris.media")){
								File dirs = new File(myFile.getPath()+"/.nomedia");
								if(!dirs.exists()) {
									rtn = true;
								}
								else {
									rtn = false;
								}
							}
						}
						return rtn;
					}
				};		

				// listFiles returns null when the path is not a readable folder; the handler then
				// skips refreshDir and the previous entries stay listed.
				mFileList = currentDirectory.listFiles(filter);
				handler.sendMessage(handler.obtainMessage(MSG_POST_SCAN_DONE, 0, 0));
			}
		});
		myThread.start();
	}

	/**
	 * Returns the text after the last dot, or an empty string when there is none: "diary.backup"
	 * gives "backup", ".nomedia" gives "nomedia".
	 */
	private String getExtName(String s){
		String ext = "";
		int i = s.lastIndexOf(".");
		if(i >= 0)
			ext = s.substring(i+1, s.length());
		return ext;
	}

	/**
	 * Handles only MSG_POST_SCAN_DONE: it rebuilds the lists from the worker's result, updates the
	 * empty-folder hint and closes the progress dialog.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{	
			case MSG_POST_SCAN_DONE:	
			{
				if(mFileList != null)
					refreshDir(mFileList);
				// Only the adapter of the visible mode is notified; renderViewState invalidates
				// the other view when the mode switches.
				if (mViewState == STATE_ICONVIEW)
					mIconVadapter.notifyDataSetChanged();
				else
					mLVadapter.notifyDataSetChanged();
				if(mFolders.size() == 0){
					emptyFolder.setVisibility(View.VISIBLE);
					emptyFolder.setText(R.string.empty_folder);
				}
				else{
					emptyFolder.setVisibility(View.GONE);
				}

				if(mScandiskDialog != null)
				{
					mScandiskDialog.dismiss();
					mScandiskDialog = null;
				}
			}break;												
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Rebuilds mFolders as all folders followed by all files, each group sorted by FileItem's
	 * natural order. File icons use their own extension lists, apart from the scan filter, and
	 * fall back to the generic icon.
	 */
	private void refreshDir(File[] file){
		mFolders.clear();
		mDirs.clear();
		mFiles.clear();
		if(file!=null)
		{
			for(int i=0;i<file.length;i++)
			{
				if(file[i].isDirectory())
				{
					mDirs.add(new FileItem(file[i].getName(),file[i].getParent(),getResources().getDrawable(R.drawable.folder),"",true));
				}
				else
				{
					Drawable icon = null;
					String extname = getExtName(file[i].getName());
					if(extname!=null)
					{
						if(extname.equalsIgnoreCase("jpg") || extname.equalsIgnoreCase("jpeg") || extname.equalsIgnoreCase("png")) {
		                    icon = getResources().getDrawable(R.drawable.photo_icon);
		                }
		                else if(extname.equalsIgnoreCase("mp4") || extname.equalsIgnoreCase("3gp") || extname.equalsIgnoreCase("avi") || extname.equalsIgnoreCase("wmv")) {
		                    icon = getResources().getDrawable(R.drawable.video_file);
		                }
		                else if(extname.equalsIgnoreCase("amr") || extname.equalsIgnoreCase("3gpp") || extname.equalsIgnoreCase("aac") || extname.equalsIgnoreCase("mp3") || extname.equalsIgnoreCase("wma")) {
		                    icon = getResources().getDrawable(R.drawable.audio_file);
		                }
						else if(extname.equalsIgnoreCase("backup")) {
							icon = getResources().getDrawable(R.drawable.icon);	
						}
		                else {
		                    icon = getResources().getDrawable(R.drawable.other_file);
		                }
					}
					if (icon == null) {
						icon = getResources().getDrawable(R.drawable.other_file);
					}
					// The size shown in list mode is File.length() turned into readable text such
					// as "1.2 MB".
					mFiles.add(new FileItem(file[i].getName(),file[i].getParent(),icon,Formatter.formatFileSize(this, file[i].length()),false));
				}		
			}
			Collections.sort(mDirs);
			Collections.sort(mFiles);
		}
		if(currentDirectory.getPath().equals("/sdcard"))	
		  {
		    addAllElements(mFolders,mDirs);
		  }
		else 
		  {
                addAllElements(mFolders,mDirs);
		  }	
		addAllElements(mFolders,mFiles);
	}	
	/**
	 * Returns 1 only when it rescanned the parent folder. mStepsBack is decremented whenever it is
	 * positive, even if the folder has no parent and nothing is rescanned.
	 */
	private int upOneLevel()
	{
		int rtn = 0;
		if(mStepsBack>0)
		{
			mStepsBack--;
			if(currentDirectory.getParent()!=null) 
			{
				ScanDirectory(currentDirectory.getParentFile().getPath());
				preDirectory = null;
				rtn = 1;
			}
		}
		return rtn;

	}

	/**
	 * Views are looked up again with findViewById on every call instead of being cached.
	 */
	private ListView getListView(){ 
		return (ListView)findViewById(R.id.ListViewBody); 
	}
	private GridView getIconView(){ 
		return (GridView)findViewById(R.id.IconViewBody); 
	}    
	private ImageView getListViewButton(){ 
		return (ImageView)findViewById(R.id.btn_listview); 
	}
	private ImageButton getBackwardButton(){
		return (ImageButton)findViewById(R.id.btn_prev); 
	}
	private ImageButton getForwardButton(){
		return (ImageButton)findViewById(R.id.btn_next); 
	}

	/**
	 * Appends every item of addFrom to the end of addTo in order, leaving addFrom unchanged.
	 */
	private void addAllElements(List<FileItem> addTo,List<FileItem> addFrom){
		int listSize = addFrom.size();
		for(int i=0;i<listSize;i++)
			addTo.add(addFrom.get(i));
	}

	/**
	 * Folders open in place and deepen mStepsBack; any other item is returned to the caller if it
	 * passes the size rule, else a message is shown.
	 */
	private final class ClickViewItemAction implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View v,int position,long id)
		{    		     
			FileItem selectedFile=mFolders.get(position);

			File sfile = new File(selectedFile.getFilePath());
			String selectedFileName = selectedFile.getFilePath();
			if(sfile.isDirectory())
			{
				mStepsBack++;
				ScanDirectory(selectedFile.getFilePath());
			}
			// size limit in MB; backup files are exempt
			else if(mFiles_format == BACKUP_FILE || (getFileSizes(sfile)/(1024*1024) <= LIMITFILESIZE)){
				Intent intent = new Intent();
				intent.putExtra(PATH, selectedFileName);
				intent.putExtra(FILES_FORMAT, mFiles_format);
				setResult(RESULT_OK, intent);
				finish();
			}
			else{
				Utils.showMessageWithIcon(getString(R.string.fileLarge), FileExplorer.this);
			}
		}
	}
	/**
	 * Row adapter for list mode; getItem returns the position itself, unlike the icon adapter,
	 * which returns the FileItem.
	 */
	public class AppListViewAdapter extends BaseAdapter
	{    
		private LayoutInflater mInflater;
		private List<FileItem> list;
		public AppListViewAdapter(Context context, List<FileItem> list)
		{    
			mInflater = LayoutInflater.from(context);  
			this.list = list;
		}
		public int getCount(){
			return list.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}    
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;    
			// New rows are inflated once and keep their child views in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (convertView == null)
			{       
				convertView = mInflater.inflate(R.layout.list_view_body, null);
				holder = new ViewHolder();
				holder.icon  = (ImageView)convertView.findViewById(R.id.ListView_icon);
				holder.text_name = (TextView)convertView.findViewById(R.id.ListView_name);
				holder.text_size = (TextView)convertView.findViewById(R.id.ListView_size);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Positions past the end of the list leave the recycled row as it was.
			if (!(list.size() == 0 || position >= list.size()))
			{
				FileItem app = list.get(position);
				holder.text_name.setText(app.title);   
				if (app.icon == null) {
					holder.icon.setImageResource(FOLDER_DEFAULT_ICON);
				} else {
					holder.icon.setImageDrawable(app.icon);
				}
				// Folder rows hide the size text; file rows show it again, since a recycled row
				// may have hidden it.
				if(app.mIsFolder) {
					holder.text_size.setVisibility(View.GONE);
				}
				else{
					if(holder.text_size!=null)
					{
						holder.text_size.setVisibility(View.VISIBLE);
						holder.text_size.setText(app.size);
					}
				}
			}		    	
			return convertView;
		}        
	}
	
	/**
	 * Shared by both adapters; the icon adapter never fills text_size.
	 */
	class ViewHolder{
		ImageView icon;
		TextView  text_name;
		TextView text_size;
	}


	/**
	 * Grid adapter for icon mode, showing only each item's icon and title.
	 */
	public class AppIconViewAdapter extends BaseAdapter
	{    
		private LayoutInflater mInflater;

		private List<FileItem> list;
		public AppIconViewAdapter(Context context, List<FileItem> list)
		{    
			mInflater = LayoutInflater.from(context);  
			this.list = list;
		}
		public int getCount()
		{
			return list.size();
		}
		public Object getItem(int position){
			return list.get(position);
		}
		public long getItemId(int position){
			return position;
		}    
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;    
			if (convertView == null)
			{       
				convertView = mInflater.inflate(R.layout.icon_view_body, null);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.IconView_icon);
				holder.text_name = (TextView)convertView.findViewById(R.id.IconView_name);              

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			if (!(list.size() == 0 || position >= list.size()))
			{
				FileItem app = list.get(position);
				if (holder != null && holder.text_name != null) {
					holder.text_name.setText(app.title);
				}	
				if (app.icon == null) {
					holder.icon.setImageResource(DEFAULT_ICON);
				} else {
					holder.icon.setImageDrawable(app.icon);
				}   
			}		    	
			return convertView;
		}        
	}

	/**
	 * what code of the message the scan thread posts when listing is done.
	 */
	private static final int MSG_POST_SCAN_DONE = 1;
	
	/**
	 * Any of the three registered media events rescans the current folder; a shared event first
	 * shows the error dialog.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_MEDIA_SHARED))
				Utils.showErrDialog(FileExplorer.this);
			ScanDirectory(currentDirectory.getPath());
		}
	};
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver registered in onCreate and dismisses any open progress dialog
		// so no window outlives the activity.
		unregisterReceiver(mBroadcastReceiver);
		if(mScandiskDialog != null){
            mScandiskDialog.dismiss();
            mScandiskDialog = null;
        }
	}

}
