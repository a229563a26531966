/*
 * Shows every diary image full-screen in a swipeable Gallery and returns a diary title to the
 * caller. onCreate queries all image rows into one cursor, finds the row whose prefixed ImagePath
 * equals the FIRST_IMAGE_PATH extra, and starts the gallery there. MyAdapter draws each row
 * through getItemBitmap, which caches decoded bitmaps by row position in mBmpList. The selection
 * listener recycles and drops entries away from the visible range, and onDestroy recycles the
 * rest. A tap or the back key ends the activity with a "title" extra, and a media-shared broadcast
 * brings up an error dialog.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.io.File;
import java.util.ArrayList;

public class ImageBrowse extends Activity {
    
	
	
	/**
	 * Intent extra key holding the full path of the image to open first; a missing or empty value
	 * starts the gallery at row 0.
	 */
	public static final String FIRST_IMAGE_PATH = "first image path";
	
	private MyGallery mGallery = null;
	private MyAdapter mAdapter = null;
	private String mFirstPath = null;
	
	private Context mContext = null;
	private Cursor mCursor = null;
	
	private String mInitDiaryTitle = null;
	
	/**
	 * Bitmap cache shared by bindView, the selection listener and onDestroy; getItemBitmap adds at
	 * most one entry per gallery position.
	 */
	private ArrayList<BmpItem> mBmpList = null;
	private int win_width = 0;
	
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    	
	        win_width = getWindowManager().getDefaultDisplay().getWidth();
	        if(null == mBmpList){
	        	mBmpList = new ArrayList<BmpItem>();
	        }
	        mContext = this;
	    	// Window features must be requested before setContentView, which comes further down.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				mFirstPath = extras.getString(FIRST_IMAGE_PATH);
			}
			if(mCursor != null){
				mCursor.close();
			}
			mCursor = Utils.getDiaryDB(this).getAllImages();
			// This is the row matching the requested path, or 0 when nothing matches. The cursor
			// is moved there so the title read next belongs to the first image shown.
			int initPos = getImagePosByPath(mFirstPath, mCursor);
			mCursor.moveToPosition(initPos);
			// Kept so the back key returns the title of the diary the browser was opened on, even
			// after swiping to other images.
			mInitDiaryTitle = mCursor.getString(mCursor.getColumnIndex("Title"));
			
	        
	        // The empty from/to arrays mean the base adapter binds no columns itself; bindView
	        // loads the picture.
	        mAdapter = new MyAdapter(this, R.layout.image_browse_item, mCursor, 
										new String[]{}, new int[]{});  
	        
	        mGallery = new MyGallery(this);
	        Gallery.LayoutParams lp = new Gallery.LayoutParams(
	                Gallery.LayoutParams.FILL_PARENT,
	                Gallery.LayoutParams.FILL_PARENT);
	        mGallery.setLayoutParams( lp );
	        setContentView(mGallery);
	        

	        mGallery.setAdapter(mAdapter);
	        // Set after setAdapter so the gallery opens on the requested image instead of the
	        // first row.
	        mGallery.setSelection(initPos);
	        mGallery.setSpacing(10);
	        ImageClickListener listener = new ImageClickListener();
	        mGallery.setOnItemClickListener(listener);
	        mGallery.setOnItemSelectedListener(new myOnItemSelectedListener());
	        
	        
	        // ACTION_MEDIA_SHARED with the file scheme fires when external storage is handed to a
	        // USB host, so the images under /sdcard can no longer be read here.
	        IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			mIntentFilter.addDataScheme("file"); 
	        registerReceiver(mBroadcastReceiver, mIntentFilter);
	        MyApplication.getInstance().addActivity(this);
	    }


    
	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {  
		  
	        @Override  
	        public void onReceive(Context context, Intent intent) {  
	        	
	            String action = intent.getAction();  
	            if( action.equals(Intent.ACTION_MEDIA_SHARED) ){
	            	Utils.outLog("wmtest******** imageBrowser receiver");
	            	Utils.showErrDialog(mContext);
	            }
	        }  
	    };  
	    
	 
  /**
   * Returns the cached bitmap for a gallery position, or decodes path and caches the result. The
   * lookup is by position alone, so path is ignored on a hit. A failed decode caches null, and
   * later calls for that position return null without retrying.
   */
  public Bitmap getItemBitmap(int position, String path){
	  for(int i = 0; i < mBmpList.size(); i++){
		  BmpItem item = mBmpList.get(i);
		  if(item.mPos == position){
			  return item.mBmp;
		  }
	  }
	  BmpItem item = new BmpItem();
	  item.mBmp = PaperUtils.LoadBitmap(path, 800, 0, 0);
	  item.mPos = position;
	  mBmpList.add(item);
	  return item.mBmp;
  }
	        
	@Override
	public void onBackPressed() {
		// Sends back the title of the initially opened image, not the one currently shown.
		Intent intent = new Intent();
		if (mInitDiaryTitle != null)
			intent.putExtra("title", mInitDiaryTitle);
		setResult(RESULT_OK, intent);
		finish();
	}
	  
	private class MyGallery extends Gallery{
	    public MyGallery(Context context) {
	        this(context, null);
	    }
	   
	    public MyGallery(Context context, AttributeSet attrSet) {
	        super(context, attrSet);
	    }
	    
	    /**
	     * True when the finger moved right (e2 to the right of e1), which brings in the previous
	     * image, hence DPAD_LEFT below.
	     */
	    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2){
	        return e2.getX() > e1.getX();
	    }
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY){
	        int kEvent;
	        if(e1==null||e2==null){
	            super.onFling(e1, e2, velocityX, velocityY);
	        }else{
		        // turn a fling into a single step to the neighbouring image
		        if(isScrollingLeft(e1, e2)){
		            kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		        }else{
		            kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		        } 
		        // Passing a key to the Gallery moves the selection by exactly one item, whereas
		        // the default fling can skip several.
		        onKeyDown(kEvent, null);
	        }
	        // Always reports the fling as consumed, including the null-event case handed to the
	        // base class.
	        return true;
	    }
	}
	 
    private class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
			// release cached bitmaps that are outside the visible range
			int first = mGallery.getFirstVisiblePosition();
			int last = mGallery.getLastVisiblePosition();
			Utils.outLog("first is "+first+" last is "+last);
			
			// The index only advances when nothing is removed, since remove(i) shifts the next
			// entry into slot i. Positions from first to last+1 are kept: with first 3 and last 5,
			// entries for 2 and 7 are recycled while 6 stays as the next image to scroll in.
			for(int i = 0; i < mBmpList.size(); ){
				BmpItem item = mBmpList.get(i);
				if(item != null && (item.mPos < first || item.mPos > (last+1) )){
					if(item.mBmp != null){
						item.mBmp.recycle();
						item.mBmp = null;
					}
					mBmpList.remove(i);
				}else{
					i++;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    }
    
    private class ImageClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Gallery positions match cursor rows one to one, so the tapped row gives the title
			// returned to the caller.
			mCursor.moveToPosition(position);
			String title = mCursor.getString(mCursor.getColumnIndex("Title"));
			
			Intent intent = new Intent();
			
			intent.putExtra("title", title);

			setResult(RESULT_OK, intent);
			finish();
		}
    	
    }
	 
  	private class MyAdapter
	extends SimpleCursorAdapter{
  		
  		ImageBrowse mContext = null;

		public MyAdapter(Context context, int layout, Cursor c, String[] from,
					int[] to) {
			super(context, 
				layout, 
				c, 
				from, 
				to);
			mContext = (ImageBrowse)context;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			Utils.outLog("bindView pos is "+cursor.getPosition());
			
			// Rows with a null or empty ImagePath are left unbound and keep whatever the recycled
			// view showed.
			String tmppath = cursor.getString(cursor.getColumnIndex("ImagePath"));
			String path = tmppath;
			if( path != null && !path.equals("") ){
				
				// Stored paths may be bare file names: "a.jpg" becomes
				// "/sdcard/.TeddyDiary_Free/a.jpg", the same rule getImagePosByPath applies.
				if( !path.contains("/sdcard/.TeddyDiary_Free/") ){
					path = "/sdcard/.TeddyDiary_Free/" + tmppath;
				}
				
				Utils.outLog("bindView img path "+path);
			
				Bitmap bmp = mContext.getItemBitmap(cursor.getPosition(), path);
			
				if( null == bmp){
					// load an error image then.
					((ImageView)view).setScaleType(ImageView.ScaleType.CENTER);
					((ImageView)view).setImageResource(R.drawable.error_img);
					
					// Only a missing file, not an undecodable one, gets its row flagged with 0
					// under its stored, unprefixed path; onDestroy passes the same 0 to
					// deleteImageByFlag.
					File f = new File(path);
					if( !f.exists() ){
						Utils.getDiaryDB(mContext).updateImageFlg(tmppath, 0);
					}
					
				}else{
					
					((ImageView)view).setImageBitmap(bmp);
				}
		
				super.bindView(view, context, cursor);
			}
		}
  	};
	
  	
	/**
	 * One cache entry: a decoded bitmap and the gallery position it was loaded for, -1 until set.
	 */
	private class BmpItem{
		Bitmap mBmp = null;
		int mPos = -1;
	}
	

	/**
	 * Walks the cursor from its first row and returns the position of the first row whose
	 * ImagePath, with the storage prefix added when absent, equals path. Null, empty or unmatched
	 * paths give 0. The cursor is left on the match, past the end after a full walk, or untouched
	 * for a null or empty path.
	 */
	private int getImagePosByPath(String path, Cursor cursor){
		int pos = 0;
		if(path != null && !path.equals("")){
			
			cursor.moveToFirst();
			do{
				String tmppath = cursor.getString(cursor.getColumnIndex("ImagePath"));
				String origpath = tmppath;
				if( tmppath != null ){
					
					if(!tmppath.contains("/sdcard/.TeddyDiary_Free/")){
						tmppath = "/sdcard/.TeddyDiary_Free/" + origpath;
					}

					if(tmppath.equals(path)){
						pos = cursor.getPosition();
						break;
					}
				}
				
			}while(cursor.moveToNext());
		}
		return pos;
	} 
	
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        
	        // Frees every bitmap still cached; entries stay in the list, which goes away with the
	        // activity.
	        for( int i = 0; i < mBmpList.size(); i++ ){
	        	BmpItem item = mBmpList.get(i);
	        	if( item.mBmp != null ){
	        		item.mBmp.recycle();
	        		item.mBmp = null;
	        	}
	        }
	        unregisterReceiver(mBroadcastReceiver);
	        Utils.getDiaryDB(this).deleteImageByFlag(0);
	        
	        // The cursor stays open for the activity's whole life because the adapter reads rows
	        // from it.
	        if(null != mCursor){
				mCursor.close();
				mCursor = null;
			}
	        
	    }
	 
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }
	}
