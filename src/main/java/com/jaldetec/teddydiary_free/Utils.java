/*
 * Static helpers for the diary app: one shared database handle, first-install setup that seeds a
 * welcome diary from bundled demo assets, external-storage checks, diary title numbering by day,
 * dialogs, toasts and menus, and a version check through the product client. Diary titles are the
 * integer date from getTodayDateString followed by a two-digit per-day index, and each diary's
 * media lives in a folder named after the title plus "~mp" under ROOT_PATH. initDiaryDB decides
 * between a fresh install and an existing one, and the database path ends by sending MSG_UPGRADE
 * to the caller's handler. Setup must run before checkVesion, because it creates the ProductClient
 * that the version check uses. Static fields such as mDiaryDB, mPaperTitle and mToast are shared
 * by every caller in the process.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassSession;
import com.jaldetec.oopass.product.ProductClient;
import com.jaldetec.oopass.product.UpgradeApk;
import com.jaldetec.teddydiary_free.backup.DataActivity;
import com.jaldetec.teddydiary_free.database.DBAdapter;
import com.jaldetec.teddydiary_free.database.DbDiaryItem;
import com.jaldetec.teddydiary_free.database.ImageItem;
import com.jaldetec.teddydiary_free.database.PreviewItem;
import com.jaldetec.teddydiary_free.help.Help;
import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils{

	public static final String BABY_NAME = "Baby Name";
    public static final String BABY_BIRTH = "Baby Birth";
    public static final String BABY_GENDER = "Baby Gender";
    public static final String BABY_IMAGE = "Baby Image";
    public static final String LAST_DIARY = "Last Diary";
    public static final String INIT_SHOW= "Init Show";
    public static final String USER_PASSWORD = "user password";
    public static final String SDCARD_AVAIL ="Sdcard Available";
    
    /**
     * Diary folders and demo assets are placed below ROOT_PATH; share() picks its message by
     * comparing ROOT_PATH with PRO_ROOT_PATH.
     */
    public static final String FREE_ROOT_PATH="/sdcard/.TeddyDiary_Free/";
    public static final String PRO_ROOT_PATH="/sdcard/.TeddyDiary/";
    
    public static final String ROOT_PATH = FREE_ROOT_PATH; // TODO: 需要在发布时确认是哪个目录

    public static final String SHAREFILE_NAME="babyInfo";
	/**
	 * HAS_DIARY (0) is also haveSpace's "enough space" result and the flag value that loadDiaries
	 * passes to deleteSomeDiary.
	 */
	public final static int NO_DIARY = -100;
    public final static int HAS_DIARY = 0;
    
    public final static int CACULATE_DATE = 200;
    public final static int INIT_YEAR = 1900;
    
    public final static int PREVIEW_MIN_H = 100;
    public final static int DIARY_THUMB_HEIGHT = 200;
    
    public final static int BABYIMG_PATH = 50;

    public final static int PREVIEW_IMAGE_H = 80;
    public final static int PREVIEW_IMAGE_W = 95;
    
    public final static int PHOTO_HEIGHT = 90;

    //advertisement
    public  final static int ADVIEW_HEIGHT = 50;
    
    public final static int INITIMG_HEIGHT = 250;
    
    /**
     * Handler message codes: MSG_UPGRADE reports that the database is ready, and MSG_DOWNLOAD is
     * sent when the user accepts an upgrade.
     */
    public final static int MSG_UPGRADE = 0X01;
    public final static int DEMO_EXPIRE = 1110720;
    public final static int DEMO_DIARIES_MAX = 10;
	
	public final static int GRID_MIN_H = 55;
    public static final String HTTP_CONTENT_LENGTH = "Content Lenth";
	
	public final static String WELCOME_IMGNAME = "948780437115.jpg";
	public final static int MSG_FILE_LOADFINISH = 0x02;
    public final static int MSG_DOWNLOAD = 0x03;
    public final static int MSG_BACKUP_FINISH = 0x04;  
    public final static int MSG_BACKUP_CANCLE = 0x05; 
    public final static int MSG_BACKUP_FAILED = 0x06;
    public final static int MSG_RESTORE_NOFREESPACE = 0x07;
    public final static int MSG_RESTORE_FINISH = 0x08;
    
    public final static String DIARY_BACKUP_FILENAME = "diaries.backup";
    public final static String DIARY_BACKUP_FOLDER_SUFFIX = "_backup";
    public final static String DIARY_BACKUP_FILENAME_SUFFIX = ".backup";
    public final static String DOWNFILE_NAME = "TeddyDiary.apk";
    
    /**
     * Menu ids count up from MENU_INIT, so MENU_ABOUT shares the value 0 with MENU_INIT;
     * handleMenu switches on these values.
     */
    public static final int MENU_INIT = 0;
    public static final int MENU_ABOUT = MENU_INIT;
    public static final int MENU_EXIT = MENU_INIT+1;
    public static final int MENU_SHARE = MENU_INIT+2;
    public static final int MENU_MORE = MENU_INIT+3;
    public static final int MENU_HELP = MENU_INIT+4;
    public static final int MENU_PASSWORD = MENU_INIT+5;
    public static final int MENU_DATA = MENU_INIT+6;
    
    public static final String USER_QUESTION_ID = "user question id";
    public static final String USER_QUESTION = "user question";
    public static final String USER_ANSWER = "user answer";
    public static final String USER_PASSWORD_USING = "password using";
    
    /**
	 * 以下是日记的后缀，必须由数字组成，不能包括字母 
	 */
	public static final int MAX_DIARY_INDEX_IN_ONEDAY = 99;
	public static final String FIRST_DIARY_SUFFIX = "01";
    
    /**
     * Process-wide adapter, opened lazily by getDiaryDB or by loadDatabase and reset to null by
     * closeDiaryDB so that the next getDiaryDB call opens a new one.
     */
    private static DBAdapter mDiaryDB = null;
    /**
     * Title of the diary being opened, set by openDiaryByTitle through setPaperTitle.
     */
    public static String mPaperTitle = null;
    
    public static final int EDIT_TEXT_COLOR = 0xFF5F330A;
    public static final float EDIT_TEXT_SIZE = 17.0f;
    public static final float EDIT_LINE_SPACE = 5.0f;
    public static final int PREVIEW_TEXT_COLOR = 0xFF5F3306;
    
    /**
     * Holds the most recent dialog built by showErrDialog.
     */
    private static AlertDialog alertDlg = null;
    
    public static final int RESULT_CODE_EXIT 	= 100;  
    public static final int RESULT_REFRESH_LIST= 200; 
    public static final int OPEN_DIARY 			= 51;
    
    public static final int PREVIEW_ONLT_TEXT_LINE = 4;
    public static final int PREVIEW_BESIDE_TEXT_LINE = 3;
    public static final int PREVIEW_UP_TEXT_LINE = 2;
    
    public static final int PREVIEW_CHILD_COUNT = 4;
    
    public static final int RECORD_MAX = 3600; //最大录音时间
    public static final String DIARY_DATE = "diary date";
    public static final int DIARY_PAPER_ID = 100;
    public static final int BABY_BIRTHDATE = 300;
    public static final boolean isDemo = false;
    public static final boolean ISGOOGLE = true; 
    
    /**
     * Created by Setup; CommitDevInfo and checkVesion call it, so Setup has to run first.
     */
    private static ProductClient productClient;
    private static OoPassSession mSession = null;
    /**
     * Mirrors the persisted DIARY_OOPASS_COMMIT_INFO flag so device info stops being sent after
     * one success.
     */
    private static boolean bInfoCommited = false;
    /**
     * Reset when the import dialog opens and set by the first button handled, so a second tap does
     * not load the database again.
     */
    static boolean bClick = false;
    
    public static final String DIARY_OOPASS_COMMIT_INFO = "commit info";
    
    /**
     * Shared by showMessage so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private static Toast mToast = null;
    
    public static final int MINIMUM_SPACE = 50; // 默认告警盘最小剩余存储空间(MB)
	public static String OoPassEmail;
	
	/**
	 * Reports a first install only when neither the private database file nor the ROOT_PATH folder
	 * exists. If the database exists but the folder is gone while storage is mounted (haveSpace
	 * gives 0 or 1, not -1), the stale database file is deleted so it gets rebuilt, yet false is
	 * still returned. With storage unmounted nothing is deleted.
	 */
	public static boolean checkTheFirstInstall(Context context){
		boolean rtn = false;
		
		File dbDir=new File("/data/data/com.jaldetec.teddydiary_free/databases/Diary.db");
		File diaryDir=new File(ROOT_PATH);
		if(!dbDir.exists()){
			if(!diaryDir.exists()){
				rtn = true;
			}
		}else{
			if(haveSpace()>=0){
				if(!diaryDir.exists()){
					
					String myPath = "/data/data/com.jaldetec.teddydiary_free/databases/Diary.db";
					File dbFile=new File(myPath);
					if(dbFile.exists()){
						dbFile.delete();
						outLog("checkTheFirstInstall remove db");
					}
					
				}
			}
		}
		
		return rtn;
	}
	
	/**
	 * When mDiaryDB already exists the handler gets MSG_UPGRADE at once. Otherwise it checks for a
	 * first install; when PRO_ROOT_PATH is the free folder path and that folder exists, the user
	 * is asked whether to import it and ShowAlertDialog loads the database after the answer. In
	 * every other case loadDatabase runs directly.
	 */
	public static void initDiaryDB(final Context context, final Handler handler){
		if(mDiaryDB == null){
			final boolean bFirstInstall = checkTheFirstInstall(context);
			if(bFirstInstall&&"/sdcard/.TeddyDiary_Free/".equals(Utils.PRO_ROOT_PATH)){
				File freeDir = new File("/sdcard/.TeddyDiary_Free/");
				if(freeDir!=null&&freeDir.exists()){
					ShowAlertDialog(context,R.string.import_free_version_warning,handler);
				}else{
					loadDatabase(context, bFirstInstall, handler );
				}
			}else{
				loadDatabase(context, bFirstInstall, handler );	
			}
		}else{
			handler.sendEmptyMessage(Utils.MSG_UPGRADE);
		}
	}
	
	/**
	 * Opens the shared adapter, replacing any previous mDiaryDB. On a first install a background
	 * thread seeds a welcome diary: a row with flag 1, a text preview, an image preview and an
	 * image record, then copies the demo assets. MSG_UPGRADE is sent only after all of this, so
	 * the receiver sees the seeded data. Otherwise MSG_UPGRADE is sent at once on the calling
	 * thread, which needs a non-null handler.
	 */
	private static void loadDatabase(final Context context,final boolean bFirstInstall, final Handler handler ){
			mDiaryDB = new DBAdapter(context);
			mDiaryDB.open();	
		
		if (bFirstInstall) {
			new Thread(new Runnable() {
				public void run() {
					String today = getTodayDateString();
					// A fresh database holds no diaries for today, so this is normally today's
					// date string plus FIRST_DIARY_SUFFIX.
					String fileName = getNewDiaryTitleInDate(context, today);

					DbDiaryItem item = new DbDiaryItem();
					item.setDiaryName(fileName);
					item.setFlag(1);
					item.setDiaryTitle(context.getString(R.string.welcome_title));

					mDiaryDB.insertDiary(item);

					PreviewItem pitem = new PreviewItem();
					pitem.setType("editview");		
					pitem.setContent(context.getString(R.string.welcome_content));						
					pitem.setDiaryName(fileName);				
					mDiaryDB.insertPreview(pitem);

					PreviewItem pitem1 = new PreviewItem();
					pitem1.setType("imageview");
					// The path is relative to ROOT_PATH: for a title T it is
					// T~mp/images/WELCOME_IMGNAME, which is where copyDemoToLocal places the
					// unpacked demo folder.
					String imagePath = fileName + "~mp"
							+ File.separator + "images" + File.separator
							+ WELCOME_IMGNAME;
					pitem1.setContent(imagePath);
					pitem1.setDiaryName(fileName);
					mDiaryDB.insertPreview(pitem1);

					ImageItem iitem = new ImageItem();
					iitem.setTitle(fileName);
					iitem.setPath(imagePath);

					mDiaryDB.insertImage(iitem);

					String tempName = fileName	+ "~mp";
					
					// ISGOOGLE is true, so the demo folder is copied here; tempName matches the
					// folder that the previews point at.
					if(isDemo||ISGOOGLE){    			
		    			copyDemoToLocal(context, Utils.ROOT_PATH, tempName);
					}
					
					if (handler != null)
						handler.sendEmptyMessage(Utils.MSG_UPGRADE);
				}
			}).start();
		}else{
			handler.sendEmptyMessage(Utils.MSG_UPGRADE);
		}
	}
	/**
	 * Compares today's value, in the getTodayDateString form of years since 1900 times 10000 plus
	 * month times 100 plus day, with DEMO_EXPIRE; a larger value means expired.
	 */
	private static boolean whetherExpire(){
		
		int todayDateValue = Integer.parseInt(getTodayDateString());
		
		if (todayDateValue > DEMO_EXPIRE) {
                return true;
		}
		return false;
	}	

	 /**
	  * Reconciles database rows with the "~mp" folders on external storage. Only when the folder
	  * count differs from the row count are all flags cleared and each folder's row inserted or
	  * re-flagged with 1. deleteSomeDiary(HAS_DIARY) then runs whenever the database is available,
	  * whether or not the counts matched.
	  */
	 private static void loadDiaries(Context context){
		outLog("Utils loadDiaries start!!!!!!!!!!!!!!!!!!");	 
		 File myfile=new File(Utils.ROOT_PATH);
		
		// Hidden directories are skipped and only names ending in "~mp" count as diary folders, so
		// every accepted name contains a '~'.
		FileFilter filter = new FileFilter() {
        	public boolean accept(File file) {
                if (file.isDirectory()&&!file.isHidden()) {
                	String name = file.getName();
                	if(isMediaPaper(name))
                		return true;
                
                }
                return false;
            }   
		};
		File[] files = myfile.listFiles(filter);
		
		Cursor cursor = null;
		if(getDiaryDB(context)!=null)
			cursor = getDiaryDB(context).getAllDiarys();
		else
			return;
		
		if(files!=null&&files.length>0){								
			if(files.length!=cursor.getCount()){
				
				getDiaryDB(context).setAllDiaryFlag(false);
				
			   	for(int i=0; i<files.length; i++){
	    			String filename = files[i].getName();
	    			// Cutting at the last '~' turns a folder name such as 110010701~mp into the
	    			// title 110010701; the filter above ensures the index is never -1 here.
	    			int index = filename.lastIndexOf("~");
	    			filename = filename.substring(0,index);
	    			
	    			if(getDiaryDB(context)!=null){
	    				cursor = getDiaryDB(context).getDiary(filename);
	    			}else{
	    				return;
	    			}
	    			
	    			// Folders with no matching row get a new row that is already flagged 1; rows
	    			// that exist are flagged by the next step instead.
	    			if(cursor==null||cursor.getCount()<=0){
	    				DbDiaryItem item = new DbDiaryItem();
		    			item.setDiaryName(filename);
		    			item.setFlag(1);
		    			getDiaryDB(context).insertDiary(item);
	    			}

	    			if(cursor!=null&&cursor.moveToFirst()){
	    				getDiaryDB(context).updateDiaryFlag(filename,1);
	    			}
	    			
	    			if(cursor!=null){
	    				cursor.close();
	    			}
	    		}
			}															
		}
		getDiaryDB(context).deleteSomeDiary(HAS_DIARY);							
		if(cursor!=null){			
			cursor.close();
		}
					
	}

	/**
	 * Makes sure a row named with today's bare date string exists, inserting it with flag 1 when
	 * the lookup returns nothing; this title carries no two-digit suffix.
	 */
	private static void checkToday(Context context) {
		Cursor cursor = getDiaryDB(context).getDiary(getTodayDateString());
		
		if(cursor==null||cursor.getCount()<=0){
			DbDiaryItem item = new DbDiaryItem();				
			item.setDiaryName(getTodayDateString());			
			item.setFlag(1);
			getDiaryDB(context).insertDiary(item);
		}
		
		if(cursor!=null){
			cursor.close();			
		}
	}

	/**
	 * 关闭数据库
	 */
	public static void closeDiaryDB(){
		// Nulling the field after closing lets getDiaryDB open a new adapter on next use instead
		// of handing out a closed one.
		if (mDiaryDB != null) {
			mDiaryDB.close();
			mDiaryDB = null;
		}
	}
	/*
	 * 得到数据库
	 */
	public static DBAdapter getDiaryDB(Context context){
		// Opening lazily gives any caller with a Context a usable adapter even if initDiaryDB
		// never ran; the single adapter is shared until closeDiaryDB.
		if (mDiaryDB == null) {
			Utils.outLog("getDiaryDB mDiaryDB is null ");
			mDiaryDB = new DBAdapter(context);
			mDiaryDB.open();
		}
		return mDiaryDB;
	}
	
	/**
	 * True only for names ending in "~mp", the suffix of every diary media folder; a null name
	 * throws.
	 */
	public static boolean isMediaPaper(String name){
    	
        	if(name.endsWith("~mp"))
        		return true;
        else
        	return false;
	}
	
	/**
	 * Returns a copy with its corners cut at a 12 px radius, or null when the input is null or the
	 * new ARGB_8888 bitmap cannot be allocated. An opaque rounded rectangle is drawn on a
	 * transparent canvas first; SRC_IN then keeps the source pixels only where that mask is
	 * opaque, so the two draws must happen in this order.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap){
	    final int color = 0xff424242;
	    Bitmap output = null;
	    if(bitmap != null){
	    	try{
	    	
	        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    	}catch(OutOfMemoryError e){
	    		return output;
	    	}
	        Canvas canvas = new Canvas(output);
	
	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        final RectF rectF = new RectF(rect);
	        final float roundPx = 12;
	
	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, rect, rect, paint);
	    }

        return output;
	}
	 
	/**
	 * Non-cancelable error dialog showing the given string resource id; its OK button only closes
	 * it.
	 */
	public static void ShowDialog(Context context,int string){
		new AlertDialog.Builder(context)
		.setTitle(R.string.error_title)
		.setMessage(string)
		.setPositiveButton(R.string.alert_dialog_ok,  
		        new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) { 
		            }
		        })
		.setCancelable(false)
		.show();
	}
	
	   /**
	    * Asks whether to import the free-version folder. Yes renames FREE_ROOT_PATH to ROOT_PATH
	    * when it exists and loads the database as an existing install; No loads it as a first
	    * install, which seeds the welcome diary. Only the first button press acts because of
	    * bClick, and the dialog cannot be cancelled, so the user must pick one of the two paths.
	    */
	   private static void ShowAlertDialog(final Context context,int string,final Handler handler){
		    bClick = false;

			new AlertDialog.Builder(context)
			.setTitle(R.string.app_name)
			.setMessage(string)
			.setPositiveButton(R.string.yes,  
			        new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton) { 
			    	  if(!bClick){			
								File filename = new File(FREE_ROOT_PATH);
								File newPath = new File(ROOT_PATH);
			    		if(filename!=null&&filename.exists()){
							if(newPath!=null){
								filename.renameTo(newPath);
							}
						}
						loadDatabase(context, false, handler);
						bClick = true;
			    	  }
			            }
			        })
			.setNegativeButton(R.string.no,  
			        new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton) { 
			    	  if(!bClick){
			    	  loadDatabase(context, true, handler);
			    	 
			    	  bClick = true;
			    	  }
			            }
			        })
			.setCancelable(false)
			.show();
		}
	   
	   /**
	    * Unpacks the bundled demo diary into savePath under the name saveName. It makes sure
	    * ROOT_PATH and its .nomedia file exist, copies the asset demo_cn when the default locale
	    * language is Chinese and demo_en otherwise, unzips it in place, deletes the archive and
	    * renames the unpacked folder. The archive is expected to hold a folder named after itself
	    * plus "~mp"; if that folder is absent the rename is skipped without notice.
	    */
	   public static void copyDemoToLocal(Context context, String savePath,String saveName){
		 PaperUtils.CreateLocalDiskPath(Utils.ROOT_PATH);
		 PaperUtils.CreateLocalFile(Utils.ROOT_PATH+".nomedia");
		 
		 
    	 String language = java.util.Locale.getDefault().getLanguage();
		 String ZipFileName = "demo_en";	

		 if(language.equals(Locale.CHINESE.getLanguage())){
			 ZipFileName = "demo_cn";	
		 }

		 saveAssetsFileToLocal(context, savePath, ZipFileName);
			
		 // saveAssetsFileToLocal joins paths with File(savePath, name), which copes with a missing
		 // separator, but the paths below are built by string concatenation, so the separator is
		 // added first.
		 if(!savePath.endsWith(File.separator))
			 savePath = savePath +File.separator;

		 // Example: savePath "/sdcard/.TeddyDiary_Free/" with an English locale gives
		 // "/sdcard/.TeddyDiary_Free/demo_en", and the unpacked folder ".../demo_en~mp" is renamed
		 // to savePath plus saveName.
		 ZipFileName = savePath + ZipFileName; 
			
			File demoFile = new File(ZipFileName);
			
			if(demoFile.exists()){
				// Unzip failures are only printed; the archive is still deleted and the rename is
				// attempted on whatever was extracted.
				try {
					unzip(ZipFileName, savePath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				demoFile.delete();
			}
			File middleFile = new File(ZipFileName+"~mp");
			if(middleFile!=null&&middleFile.exists()){
				middleFile.renameTo(new File(savePath+saveName));			
			}
	   }
	   
	   /**
	    * Copies one asset, by name, to savePath/FileName in 1 KB chunks, overwriting any existing
	    * file. Any IOException, including a missing asset or folder, is printed and swallowed, so
	    * callers have to check for the output file themselves. The nested finally blocks close the
	    * output and then the input even when a write fails.
	    */
	   public static void saveAssetsFileToLocal(Context context,String savePath,String FileName){
    	   try {
  			// Open the asset as the input stream
  			InputStream myInput =  context.getAssets().open(FileName);
  			
  			File outFile = new File(savePath,FileName);
  			
  			try {
  				// Open the local file as the output stream
  				OutputStream myOutput = new FileOutputStream(outFile);
  				try {
  			
  					// transfer bytes from the inputfile to the outputfile
  					byte[] buffer = new byte[1024];
  					int length;
  					// read returns -1 at end of stream, and the > 0 test stops on that value.
  					while ((length = myInput.read(buffer))>0){
  						myOutput.write(buffer, 0, length);
  					}
  			
  					myOutput.flush();
  				} finally {
  					//Close the streams
  					myOutput.close();
  				}
  			} finally {
  				myInput.close();
  			}
  		
  		} catch (IOException e) {
  			e.printStackTrace();
  		}
	   }

	   
		/**
		 * Extracts every entry of the archive below outputDirectory, creating parent folders for
		 * nested files and overwriting existing files. Directory entry names end in '/', which is
		 * cut off before mkdir. Any I/O error reaches the caller after the archive stream is
		 * closed.
		 */
		public static void unzip(String zipFileName, String outputDirectory) throws Exception {	
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileName));
			try {

				ZipEntry z;
				int counter = 0;
				while ((z = in.getNextEntry()) != null) {
					String name = z.getName();
					if (z.isDirectory()) {
						name = name.substring(0, name.length() - 1);
						File f = new File(outputDirectory + File.separator + name);
						f.mkdir();
						counter++;
					} else {
						File f = new File(outputDirectory + File.separator + name);
						// check for nested folders
						if (!f.getParentFile().exists())
							f.getParentFile().mkdirs();

						if (!f.exists())
							f.createNewFile();

						FileOutputStream out = new FileOutputStream(f);
						try {

							byte[] b = new byte[1024];

							int len;

							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this loop copies exactly one entry before getNextEntry moves on.
							while ((len = in.read(b)) > 0) {

								out.write(b, 0, len);

								out.flush();

							}

						} finally {
							out.close();
						}
					}
				}
			} finally {
				in.close();
			}
    }
    
	/**
	 * Builds today's date as an integer string from the deprecated Date fields, where getYear()
	 * counts years since 1900 and getMonth() is zero-based. With a year offset of 110, month index
	 * 0 and day 7 the value is 110*10000 + 1*100 + 7 = 1100107, returned as "1100107". This value
	 * prefixes every diary title, and adding INIT_YEAR*10000 gives the four-digit-year form.
	 */
	@SuppressWarnings("deprecation")
	public static String getTodayDateString(){

		String todayDateString = null;
		Date today = null;
		if (today == null) {
			today = new Date();

			int i_today =
				(today.getYear()) * 10000 +           // year
				(today.getMonth() + 1) * 100 +        // month
				today.getDate();                      // day of month

			todayDateString = String.valueOf(i_today);

		}
		return todayDateString;
		
	}
	
	
	 
	/**
	 * Shows msgString centered as a short toast using the custom toast layout with its toastlinear
	 * view hidden. A fresh view is inflated on every call, but the Toast is created only on the
	 * first call and reused afterwards.
	 */
	public static void showMessage(String msgString, Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View view = inflater.inflate(R.layout.toast, null);
		
		if(mToast == null){
			mToast = new Toast(context);
		}


		mToast.setView(view);


		TextView tv = (TextView) view.findViewById(R.id.toastmessage);
		tv.setText(msgString);
		
	
		view.findViewById(R.id.toastlinear).setVisibility(View.GONE);
		
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);

		mToast.show();
		
	}
	
	
	/**
	 * Like showMessage, but builds a new Toast on each call and fills the layout's title with the
	 * app name and its icon, leaving toastlinear visible.
	 */
	public static void showMessageWithIcon(String msgString, Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View view = inflater.inflate(R.layout.toast, null);

		Toast toast = new Toast(context);

		toast.setView(view);

		TextView tv = (TextView) view.findViewById(R.id.toasttitle);
		tv.setText(R.string.app_name);
		tv = (TextView) view.findViewById(R.id.toastmessage);
		tv.setText(msgString);
		ImageView img=(ImageView)view.findViewById(R.id.toasticon);
		img.setImageResource(R.drawable.icon);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();		
	}	
	

	/**
	 * Returns the versionName of this app's own package, or null when the package manager cannot
	 * find it.
	 */
	public static String getCurrentVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = null;
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			versionName = info.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionName;
	}
	
	/**
	 * Converts a diary title back into a Date. The two-character per-day index is dropped and the
	 * rest is parsed: "110010701" gives 1100107, then day 7, month index 0 and year 110. Years
	 * above INIT_YEAR are reduced by it, so a four-digit-year prefix maps to the same Date. A
	 * non-numeric title throws NumberFormatException.
	 */
	@SuppressWarnings("deprecation")
	public static Date getDateByDiaryTitle(String title){
		String s_date = title.substring(0, title.length()-FIRST_DIARY_SUFFIX.length());
		
		int date = Integer.parseInt(s_date);
		
		int day = date%100;
		date /=100;
		int month = date%100 - 1;
		
		int year = date/100;		
		if(year > INIT_YEAR)
			year-=INIT_YEAR;
		
		Date d = new Date(year,month,day);
		return d;
	}

	/**
	 * Returns the free bytes on external storage as available blocks times block size, or -1 when
	 * storage is not mounted. The two-argument outLog overloads have empty bodies, so the logging
	 * lines below write nothing.
	 */
	public static long readSDCard()
	 {
		 String state = Environment.getExternalStorageState();
		 long freeSpace=-1;
		 
		 
		 if(Environment.MEDIA_MOUNTED.equals(state))
		 {
			 File sdcardDir = Environment.getExternalStorageDirectory();
			 StatFs sf = new StatFs(sdcardDir.getPath());
			 long blockSize = sf.getBlockSize();
			 long blockCount = sf.getBlockCount();
			 long availCount = sf.getAvailableBlocks();
			 freeSpace =  availCount*blockSize;
			 outLog("","block size:"+blockSize+",blockcount:"+blockCount+",size:"+blockSize*blockCount/1024+"KB");
			 outLog("","avail count:"+availCount+",free space:"+availCount*blockSize/1024/1024+"MB");
    		 
	    	 outLog("wmtest*********",Environment.getRootDirectory().getName());		 
			 outLog("wmtest*********",Environment.getExternalStorageDirectory().getName());		 
		 }
		
		 return freeSpace;
	 }
	
	/**
	 * Accepts names of at most 255 characters matching the pattern: the first character is not
	 * whitespace or one of \ / : * ? " < > |, middle characters are such characters or plain
	 * spaces, and the last character also may not be a dot. The pattern needs at least two
	 * characters, so "a" fails, "my diary" passes and "note." fails; null returns false.
	 */
	public static boolean isValidFileName(String fileName){  
    	
    	String reg="[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$";
    	
    		if((fileName==null)||(fileName.length()>255)){  
        return false;  
    		}else{
    			return fileName.matches(reg);  
    		}
    } 	 
	
	/**
	 * Maps free space to three codes: HAS_DIARY (0) above MINIMUM_SPACE MB, -1 when storage is
	 * unmounted, 1 otherwise. With 40 MB free, 40 > 50 is false and 1 is returned; unmounted
	 * storage gives -1/1024/1024 = 0, not above 50, so the -1 test is reached. The MB figure is
	 * truncated, so 50.9 MB still returns 1.
	 */
	public static int haveSpace(){
		int ret=0;
		long freeSpace = readSDCard();
		
		if(freeSpace / 1024 / 1024 > MINIMUM_SPACE ){//空间大于50M，可以存储新日记
			ret=HAS_DIARY;
		}
		else if(freeSpace==-1)
			ret=-1;
		else
			ret=1;			
		return ret;
		
	}
	
	/**
	 * On OK, copies the private database to external storage through copyDbtoLocal and then exits
	 * the whole app through MyApplication; a copy failure is printed and the exit still happens.
	 * Cancel or back only closes the dialog.
	 */
	public static void showExitDialog(final Context mContext){
		new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(R.string.confirm_exit)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			 public void onClick(DialogInterface dialog, int which) {
				 try {
					copyDbtoLocal();
				} catch (IOException e) {
					e.printStackTrace();
				}
				MyApplication.getInstance().exit();
			 }

		}).setCancelable(true).setNegativeButton(R.string.alert_dialog_cancel,

				                     new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			
		}).show();
	}
	/**
	 * Reports that external storage is unavailable; confirming or pressing back both set
	 * RESULT_CODE_EXIT and finish the caller, which must be an Activity. The dialog is kept in
	 * alertDlg.
	 */
	public static void showErrDialog(final Context mContext){
		
		outLog("wmtest****errdlg*****"+mContext.getPackageName());
		
		alertDlg = new AlertDialog.Builder(mContext)
		
		.setTitle(R.string.app_name)
		.setMessage(R.string.sdcard_mount)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			 public void onClick(DialogInterface dialog, int which) {
				  ((Activity)mContext).setResult(RESULT_CODE_EXIT);
			      ((Activity)mContext).finish();			     	
			 }

		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener(){ // 点击后退按钮时的处理方法
			public void onCancel(DialogInterface arg0) {	
			
				((Activity)mContext).setResult(RESULT_CODE_EXIT);
			    ((Activity)mContext).finish();	
			}

		}).show();
	}
	
	/**
	 * Copies the app's private Diary.db to Diary.db in the free folder on external storage,
	 * overwriting it. Nothing happens when the source is absent; an IOException, for example when
	 * the target folder does not exist, reaches the caller after the open streams are closed.
	 */
	public static void copyDbtoLocal() throws IOException{
		//检查数据库文件是否存在
		File f = new File("/data/data/com.jaldetec.teddydiary_free/databases/Diary.db");
		if (f.exists()) {// 若存在则复制
			// Open your local db as the input stream
			InputStream myInput = new FileInputStream(f);
			try {
				// Path of the copy on the sdcard
				String outFileName = "/sdcard/.TeddyDiary_Free/Diary.db";
				// Open the copy as the output stream
				OutputStream myOutput = new FileOutputStream(outFileName);
				try {
					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
			   		}
					myOutput.flush();
				} finally {
					// Close the streams
					myOutput.close();
				}
			} finally {
				myInput.close();
			}
		}
	}
	/**
	 * Returns the next title for a date: dateStr plus FIRST_DIARY_SUFFIX when the day has no
	 * diaries. Otherwise it reads DiaryName at the cursor's current position as the day's last
	 * title and adds one, so "110010703" becomes "110010704". When that title's index is 99 or
	 * more it shows a limit message and returns null, which callers must handle.
	 */
	public static String getNewDiaryTitleInDate(Context context, String dateStr) {
		String diaryTitle = dateStr+ Utils.FIRST_DIARY_SUFFIX;
		
		if(getDiaryDB(context)!=null){
			Cursor cursor = getDiaryDB(context).getDiaryByDate(dateStr);

			int count = cursor.getCount();
			if(cursor != null && count > 0){
				String lastDiaryTitle = cursor.getString(cursor.getColumnIndex("DiaryName"));
				int lastId = Integer.parseInt(lastDiaryTitle);
				// The index fills the last two decimal digits, so lastId % 100 is the per-day
				// index, and 99 is the highest one allowed.
				if(lastId%100 >= MAX_DIARY_INDEX_IN_ONEDAY){
					diaryTitle = null;
					showMessage(context.getString(R.string.diaries_limit_per_day), context);
				} else if (lastId > 0){
					diaryTitle = String.valueOf(lastId + 1);
				}
				
			}
			if(cursor!=null){
				cursor.close();
			}
		}
		return diaryTitle;
	}
	
	/**
	 * Inserts a row for title only when none exists, and only then updates LAST_DIARY; adding
	 * INIT_YEAR*10000 turns a value such as 1100107 into 20100107. Existing titles leave the
	 * preference untouched.
	 */
	public static void createDiaryInDbByTitle(Context context, String title) {
		if(getDiaryDB(context)!=null){
			Cursor cursor = getDiaryDB(context).getDiary(title);
			if(cursor==null||cursor.getCount()<=0){
				DbDiaryItem dbitem = new DbDiaryItem();
				dbitem.setDiaryName(title);
				getDiaryDB(context).insertDiary(dbitem);
				context.getSharedPreferences(SHAREFILE_NAME, Context.MODE_PRIVATE).edit().putString(LAST_DIARY, // today as yyyyMMdd
						String.valueOf(Integer.parseInt(getTodayDateString()) + INIT_YEAR * 10000)).commit();
			}
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	/**
	 * Opens FullDiary for title and waits for its result under OPEN_DIARY, so context must be an
	 * Activity; the title is stored through setPaperTitle first. When bExist is false, any
	 * leftover title~mp folder is deleted before the row is created and the mode becomes
	 * CREATE_NEW, so a new diary never inherits old media; otherwise it opens in LOAD_HISTORY
	 * mode.
	 */
	public static void openDiaryByTitle(Context context, String title, boolean bExist) {
		int openMode = FullDiary.LOAD_HISTORY;
		
		setPaperTitle(title);		
		if(!bExist){
			String pathName = Utils.ROOT_PATH+title+"~mp"+"/";	
			File temp = new File(pathName);
	        if(temp!=null&&temp.exists())
	            PaperUtils.deleteDirectory(pathName);
	        openMode = FullDiary.CREATE_NEW;
	        createDiaryInDbByTitle(context,title);
		}
		
        Intent intent = new Intent();
        intent.setClass(context, FullDiary.class);

        Bundle bundle = new Bundle();

        if (title !=null){
			bundle.putString("title", title);
		}            
        bundle.putInt("start mode", openMode);
        intent.putExtras(bundle);
        ((Activity)context).startActivityForResult(intent, Utils.OPEN_DIARY);
	}
	
	/**
	 * Formats a date in the same form as getTodayDateString: month and day are zero-padded to two
	 * digits, and a year above INIT_YEAR is reduced by it. getDate(7, 1, 2010) gives "110" + "01"
	 * + "07" = "1100107".
	 */
	public static String getDate(int day, int month, int year) {
		String date;
    	String sMonth;
    	String sDay;
    	if(month<10){
    		sMonth = "0" + String.valueOf(month);
    	}else{
    		sMonth = String.valueOf(month);
    	}
    	if(day<10){
    		sDay = "0"+String.valueOf(day);
    	}else{
    		sDay = String.valueOf(day);
    	}
    	
    	if(year>INIT_YEAR)
    		year-=INIT_YEAR;
    	
    	date = String.valueOf(year) + sMonth + sDay;
		return date;
	}
	
	/**
	 * Renames the first folder under ROOT_PATH whose part before the last '~' equals oldname,
	 * swapping oldname for newname in the folder name, so "110010701~mp" becomes newname plus
	 * "~mp". Entries without '~' are skipped, and nothing happens when ROOT_PATH cannot be listed.
	 * String.replace swaps every occurrence of oldname in the name.
	 */
	public static void renameFolder(String oldname, String newname){
    
    	File rootDir = new File(ROOT_PATH);
    	String[] files = rootDir.list();
    	if (files == null)
    		return;
        for (String file: files) {
            File f = new File(rootDir, file);
            String filename = f.getName();           
            int index = filename.lastIndexOf("~");
            // skip entries that are not diary folders
            if(index < 0)
            	continue;
			String diaryName = filename.substring(0,index);
           	if(diaryName.equals(oldname)){           	
                f.renameTo(new File(rootDir, filename.replace(oldname, newname)));
               	 break;
            }
        }
    }
    
    /**
     * Opens a chooser for a send intent addressed to the zii_email resource, with the app name and
     * version as the subject and the getDeviceInfo text as the body.
     */
    public static void sendEmail(Context context){
		Intent mEmailIntent = new Intent("android.intent.action.SEND");
		String[] emailReciver = new String[]{context.getString(R.string.zii_email)};
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + getCurrentVersionName(context));
		mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getDeviceInfo(context));
		String type = "message/partial";
		mEmailIntent.setType(type);
		context.startActivity(Intent.createChooser(mEmailIntent, null));
	}
    
	/**
	 * Shows an about dialog whose text ends with the contact address. The span covers exactly the
	 * last mail.length() characters, so tapping the address calls sendEmail. The text is set as
	 * SPANNABLE so it can be cast to Spannable, and LinkMovementMethod is what passes the tap to
	 * the span.
	 */
	public static void about(String msg, Context context){
		
		final Context tempCon = context;
		
		   View content = LayoutInflater.from(context).inflate(
				      R.layout.dialog_content, null);
				    TextView tv = (TextView) content
				      .findViewById(R.id.dialog_content_link);
				    if (tv != null) {
				    	String mail = context.getString(R.string.zii_email);
				    	tv.setText(msg+context.getString(R.string.zii_contact )+mail, TextView.BufferType.SPANNABLE);
				    	int end = tv.getText().length();
				    	int start = end - mail.length();
				    	Spannable spans = (Spannable) tv.getText();
				    	spans.setSpan(new ClickableSpan() {
				    		public void onClick(View widget){
				    			sendEmail(tempCon);
				    		}
				    	}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				      tv.setMovementMethod(LinkMovementMethod.getInstance());
				    }				
				    new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.app_name)
				    .setView(content).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

				    	 public void onClick(DialogInterface dialog, int whichButton) {
				    	 }

				    }).show();
	}
	
	/**
	 * Tries the store client URL first and falls back to the web URL when no activity handles the
	 * first one.
	 */
	public static void moreApps(Context context){
		Intent intent=new Intent(Intent.ACTION_VIEW);
		 try {
			intent.setData(Uri.parse(context.getString(R.string.android_market_client_url)));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse(context.getString(R.string.android_market_web_server_url)));
			context.startActivity(intent);
			
		}
	}
    
	/**
	 * Sends a plain-text share through a chooser; the message text depends on whether ROOT_PATH is
	 * the pro folder.
	 */
	public static void share(Context context){
    	 Intent i = new Intent(Intent.ACTION_SEND);
    	 i.setType("text/plain"); //纯文本
    	 i.putExtra(Intent.EXTRA_SUBJECT,
    			 context.getString(R.string.share_subject));
    	 String shareStr = null;
    	 if(Utils.ROOT_PATH.equals(Utils.PRO_ROOT_PATH))
    		 shareStr = context.getString(R.string.share_msg_google);
    	 else
    		 shareStr = context.getString(R.string.share_msg_google_free);
    	 i.putExtra(Intent.EXTRA_TEXT,
    			 shareStr);     	 
    	 String str = context.getString(R.string.share_client_chooser_hint);
    	 context.startActivity(Intent.createChooser(i, str));
    }
	 
	/**
	 * Same content as about, but built as a padded TextView in code instead of an inflated layout.
	 * The address is appended last, so the InternalURLSpan starting at msg.length() minus the
	 * address length covers just the address, and its click calls sendEmail.
	 */
	public static void showHelpAbout(String msgString,Context context){
		    final Context tempCon = context;
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle( R.string.app_name );
	        builder.setIcon(R.drawable.icon);
	        
	        builder.setPositiveButton(R.string.alert_dialog_ok,  
	                new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) { 
	                    }
	                });
	
	        TextView message = new TextView(context);
	
	        message.setMovementMethod(LinkMovementMethod.getInstance());
    
	        final StringBuilder msg = new StringBuilder();
	        msg.append(msgString);
	        msg.append(context.getString(R.string.zii_contact ));
	        String mail = context.getString(R.string.zii_email);
	        msg.append(mail);
	
	        final SpannableString string = new SpannableString(msg);
	        string.setSpan(new InternalURLSpan(new View.OnClickListener() {
					
						public void onClick(View v) {
								sendEmail(tempCon);
						}
	        }), msg.length()-mail.length(), msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
	        message.setText(string);
	        message.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	        message.setPadding(19, 7, 15, 17);
	        builder.setView(message);
	        builder.show();
	}	
	
	 /**
	  * Builds a multiline text of the device maker, product, model and OS release, each after its
	  * label string, followed by the suggestion prompt. The Build fields are static, so the Build
	  * instance only serves to reach them.
	  */
	 public static String getDeviceInfo(Context context){
	    	String devInfo = null;
	    	Build b = new Build();
    		devInfo = context.getString(R.string.manufacture)+b.MANUFACTURER +"\n" + context.getString(R.string.product)+b.PRODUCT +"\n"+ context.getString(R.string.model) +b.MODEL+"\n"+context.getString(R.string.version)+Build.VERSION.RELEASE+"\n\n"+context.getString(R.string.suggestion);
	    	return devInfo;
	 }
	
	/**
	 * Stores the title in the process-wide mPaperTitle that getPaperTitle returns.
	 */
	public static void setPaperTitle( String title){
		mPaperTitle = title;
	}
	
	public static String getPaperTitle( ){
		return mPaperTitle;
	}
	
	/**
	 * Rebuilds the options menu from scratch, so repeated calls do not duplicate items. Items are
	 * added in display order with ids that match the cases in handleMenu.
	 */
	public static Menu initMenu(Activity activity, Menu menu){
		
    	menu.removeGroup(0);
    	menu.clear();
    	
    	menu.add(Menu.NONE,MENU_SHARE,Menu.NONE,activity.getString(R.string.menu_share)).setIcon(R.drawable.share);
    	menu.add(Menu.NONE,MENU_PASSWORD,Menu.NONE,activity.getString(R.string.menu_password)).setIcon(R.drawable.menu_password);
    	menu.add(Menu.NONE,MENU_DATA,Menu.NONE,activity.getString(R.string.menu_data)).setIcon(R.drawable.menudata);
    	menu.add(Menu.NONE,MENU_HELP,Menu.NONE,activity.getString(R.string.menu_help)).setIcon(R.drawable.menuhelp);
    	menu.add(Menu.NONE,MENU_ABOUT,Menu.NONE,activity.getString(R.string.menu_about)).setIcon(R.drawable.menuabout);
    	menu.add(Menu.NONE,MENU_EXIT,Menu.NONE,activity.getString(R.string.menu_exit)).setIcon(R.drawable.menuexit);

    	return menu;
	}	
	
	/**
	 * Dispatches on the item id and returns false whichever item was handled. MENU_DATA starts
	 * DataActivity for a result with request code 0, so context must then be an Activity.
	 */
	public static boolean handleMenu(final Context context, MenuItem item){
    	switch(item.getItemId())
    	{
    	case MENU_ABOUT:
    		about(context.getString(R.string.zii_copyright,Utils.getCurrentVersionName(context)),context);
    		break;
    	case MENU_SHARE:
    		share(context);
    		break;
    	case MENU_MORE:
    		Utils.moreApps(context);
    		break;
    	case MENU_HELP:
    		Intent intent = new Intent();
    		intent.setClass(context,Help.class);
		    context.startActivity(intent);
    		break;
    	case MENU_PASSWORD:
    		Intent password = new Intent();
    		password.setClass(context,Password.class);  		              
    		context.startActivity(password);
    		break;
    	case MENU_DATA:
    		Intent dataintent = new Intent();
    		dataintent.setClass(context,DataActivity.class);		              
    		((Activity)context).startActivityForResult(dataintent,0);
    		break;
    	case MENU_EXIT:
    		Utils.showExitDialog(context);
    		break;
    	}
    	return false;
    }
	
	/**
	 * Loads the persisted commit flag, creates the ProductClient that checkVesion uses, and sends
	 * device info if it has not yet been sent successfully. Call it before checkVesion.
	 */
	static public void Setup( Context context ){
		SharedPreferences sharePrf = context.getSharedPreferences(Utils.SHAREFILE_NAME, Context.MODE_PRIVATE);
		bInfoCommited = sharePrf.getBoolean(Utils.DIARY_OOPASS_COMMIT_INFO, false);
		productClient = new ProductClient(context);
		CommitDevInfo(context);
	}
	
	/**
	 * Sends device info only while bInfoCommited is false; on success the flag is saved in the
	 * preferences and set in memory. An OoPassException is logged and the flag stays false, so the
	 * next Setup tries again.
	 */
	private static void CommitDevInfo(Context context) {
		if( !bInfoCommited ){
			try {
				productClient.commitDeviceInfo();
				context.getSharedPreferences(Utils.SHAREFILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(Utils.DIARY_OOPASS_COMMIT_INFO, true).commit();
				bInfoCommited = true;
			} catch (OoPassException e) {
				String msg = e.getMessage();
				Utils.outLog("error msg is " + msg);
			}
			
		}
	}
	  
	/**
	 * Returns the server's latest version, or null when the client throws OoPassException.
	 */
	private static UpgradeApk checkNewVersion( ){
		UpgradeApk ver = null;
		
		try {
			
			ver = productClient.getNewVersion();
		} catch (OoPassException e) {
			e.printStackTrace();
		}
		return ver;		
	}
	
	/**
	 * Runs the version query and any size lookup on the calling thread and posts every UI step to
	 * handler. Only an exact match of version names counts as up to date; any other name leads to
	 * the upgrade dialog. A null result shows the no-new-version toast.
	 */
	public static void checkVesion(final Context context,Handler handler){
		
		Runnable noNewVersion = new Runnable() { // shown on the handler's (UI) thread
			public void run() {
				Toast toast = Toast.makeText(context, R.string.no_new_version, Toast.LENGTH_SHORT);
				toast.show();
			}
		};
		UpgradeApk ver = checkNewVersion();
		
		if(ver!=null){
			outLog("","VER:"+ver.getVersionName()+",url:"+ver.getUrl());
			
			if(ver.getVersionName().equals(getCurrentVersionName(context))){
				handler.post(noNewVersion);
			}else{
				upgradeNewVersion(context,ver,handler);
			}
			
		}else{
			handler.post(noNewVersion);
		}
	}
	
	/**
	 * Opens a connection to the upgrade URL with a 30 s connect timeout only to read its content
	 * length; on failure fileSize stays 0, and an unknown length gives -1. The dialog lists the
	 * current version, the new version and the formatted size. Accepting stores the URL through
	 * Diary.setUrl and sends MSG_DOWNLOAD, which leaves the download to the handler's owner.
	 */
	private static void upgradeNewVersion( final Context context,final UpgradeApk version ,final Handler handler) {
		URL url;
		int fileSize=0;
		try {
			url = new URL( version.getUrl());
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout( 30000 );
            connection.connect();
			
			fileSize = connection.getContentLength();
		} catch (MalformedURLException e1) {
		} catch (IOException e1) {
		} catch (IllegalArgumentException e1) {
		}
		
		StringBuffer msg = new StringBuffer();
		msg.append( context.getString(R.string.cur_version) + getCurrentVersionName(context) );
		msg.append("\r\n");
		msg.append( context.getString(R.string.new_version) + version.getVersionName());
		msg.append("\r\n");
		msg.append( context.getString(R.string.upgrade_size) + Formatter.formatFileSize( context, fileSize) );
		msg.append("\r\n");
		
		handler.post(new Runnable() { // the dialog on the handler's (UI) thread
			public void run() {
		new AlertDialog.Builder( context ).setIcon(R.drawable.icon).setTitle(
				R.string.app_upgrade).setMessage(msg.toString())
				.setPositiveButton(R.string.upgrade,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								String str = context.getString(R.string.upgrade_to) + version.getVersionName();
								Diary.setUrl( version.getUrl() );
								handler.sendEmptyMessage( Utils.MSG_DOWNLOAD );
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				    })
				.show();
			}
		});
	}
	
	/**
	 * Delegates to PaperUtils.deleteDirectory and returns its result.
	 */
	static public boolean deleteDirectory( String FolderPath ){
		return PaperUtils.deleteDirectory(FolderPath);
	}
	
	/**
	 * Only this one-argument form writes to the log, at info level with an empty tag and a "====>"
	 * prefix; the other overloads do nothing.
	 */
	static public void outLog( String info ){
		Log.i("",
				"====>"+info);
	}
	
	static public void outLog( String tag, String info ){
	}
	
	static public void outLog( String tag, int info ){
	}
	
	static public void outLog( String tag, float info ){
	}
	
	/**
	 * Clickable span that forwards its click to a View.OnClickListener, so a span in text can
	 * reuse an ordinary listener.
	 */
	public static class InternalURLSpan extends ClickableSpan {
        View.OnClickListener mListener;
        
        public InternalURLSpan( View.OnClickListener listener ) {
            mListener = listener;
        }
        
        @Override
        public void onClick( View widget ) {
            mListener.onClick( widget );
        }
    }
}
