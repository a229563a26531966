/*
 * Shows one diary page at a time (a MediaPaper) inside an inner view switcher inflated from a
 * layout, and moves between saved pages by walking a cursor over all diary rows. setDiaryPaper and
 * setEditMode place the cursor on a title through getCurrentCursorFromDB. scrollToPrevious and
 * scrollToNext then step that cursor, build a fresh page for the row's DiaryName and slide it in.
 * The shown page, the cursor and the audio and video seek-bar listeners are shared state, and the
 * stored listeners are reapplied to every new page. When an ad arrives, the switcher gives up a
 * bottom margin to the banner; otherwise the switcher fills its parent.
 */
package com.jaldetec.teddydiary_free.paper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.paper.player.AudioView;
import com.jaldetec.teddydiary_free.paper.player.VideoPlay;

public class PaperSwitcher extends ViewSwitcher implements ViewSwitcher.ViewFactory, PaperUtils.setEditModeListener {
	public final static int IMAGE_BROWSE_REQUEST = 50;
	
	public final static String TITLE = "title";
	public final static String START_MODE = "start mode";
	public final static int CREATE_NEW = 1;
	public final static int LOAD_HISTORY = 2;
	/**
	 * Id given to every MediaPaper created here.
	 */
	protected final int PAPER_ID = 100;
	
	protected Context mContext = null;
	protected MediaPaper mDispPaper = null;
	protected ViewSwitcher mSwitcher = null;
	
	/**
	 * Holds all diary rows, and its position marks the page on screen. scrollToPrevious moves
	 * forward in the cursor and scrollToNext moves back, so row order runs opposite to the method
	 * names.
	 */
	protected Cursor mCursor = null; 
    /**
     * Kept so that each page created later gets the same listener, even if it was set before any
     * page existed.
     */
    protected AudioView.AudioBarTrackingTouchListener mAudioBarTrackingTouchListener = null;
    protected VideoPlay.VideoBarTrackingTouchListener mVideoBarTrackingTouchListener = null;
    
    Handler mHandler = new Handler();
    
	protected AdView adView = null;
    
	/**
	 * Inflates the layout at once, so the inner switcher and the ad view exist before any other
	 * method runs. showAd casts mContext to Activity, so the context must be one.
	 */
	public PaperSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		paperSwitcherInitialize();
        
	}
	public PaperSwitcher(Context context) {
		this(context, null);
	}

	
	private void paperSwitcherInitialize() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.fulldiary, this);
		
		findViews();
		// The factory makes the two empty slots that the scroll methods fill. It is skipped only
		// if the layout has no switcher id.
		if (mSwitcher != null) 
			mSwitcher.setFactory(this);
		
	}
	private void findViews() {
		mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
		// FOR GOOGLE ADS
        if ("/sdcard/.TeddyDiary_Free/".equals("/sdcard/.TeddyDiary_Free/")) {
            adView = (AdView) findViewById(R.id.ad);
            // Initiate a generic request to load it with an ad
            AdRequest request = new AdRequest();
            // Starts with the banner gone and the switcher filling its parent; only onReceiveAd
            // brings the banner back.
            hideAd();
            
            // Every callback except receipt hides the banner, so a dismissed, failed or left ad
            // gives its space back to the page.
            adView.setAdListener(new AdListener() {

                @Override
                public void onDismissScreen(Ad arg0) {
                    hideAd();
                }

                @Override
                public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
                    hideAd();
                }

                @Override
                public void onLeaveApplication(Ad arg0) {
                    hideAd();
                }

                @Override
                public void onPresentScreen(Ad arg0) {
                    hideAd();
                }

                @Override
                public void onReceiveAd(Ad arg0) {
                    showAd();
                }
            });
            // Load the adView with the ad request.
            adView.loadAd(request);
        }

		View editModeBtn = findViewById(R.id.editmodebtn);
		if (editModeBtn != null) {
			editModeBtn.setOnClickListener(new View.OnClickListener() { 
            	@Override
                public void onClick(View v) {
            		// Needs a page to be shown already; the page reports the toggle back through
            		// the listener set when it was created, which reaches setEditMode below.
            		mDispPaper.setEditMode();
                }              
            });
		}
	}
    private void hideAd() {
        // Reuses the switcher's RelativeLayout params and clears the bottom margin that showAd
        // set.
        ViewGroup.LayoutParams param = mSwitcher.getLayoutParams();
        param.height = ViewGroup.LayoutParams.FILL_PARENT;
        ((RelativeLayout.LayoutParams) param).bottomMargin = 0;
        mSwitcher.setLayoutParams(param);
        adView.setVisibility(View.GONE);
    }
    private void showAd() {
        // 광고 표시
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
        RelativeLayout.LayoutParams adparam = new RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Converts the banner height from dp to pixels; for example, a height of 50 at density 2.0
        // reserves 100 px below the switcher.
        adparam.bottomMargin = (int)(Utils.ADVIEW_HEIGHT * outMetrics.density);
        // The new params replace any layout rules the switcher had, keeping only the fill-parent
        // size and the margin.
        mSwitcher.setLayoutParams(adparam);
        adView.setVisibility(View.VISIBLE);
    }
	
	@Override
	public void setEditMode() {
		// Hide the title bar while in edit mode.
		FrameLayout edit_bar = (FrameLayout)findViewById(R.id.title_bar);
		// Runs after the page toggles its mode. Leaving edit mode reloads the cursor so that it
		// lands on the page's current title and scrolling continues from there.
		if (mDispPaper.isEditMode()) {
			edit_bar.setVisibility(View.GONE);
		} else {
			edit_bar.setVisibility(View.VISIBLE);
			getCurrentCursorFromDB(mDispPaper.getPaperTitle()); // the page's date may have changed its title
		}
		
	}	
	public boolean handleBackPressed() {
		// Returns false when no page is shown, so the caller handles back itself.
		return (mDispPaper != null) ?  mDispPaper.onBackPressed() : false;
    }
	/**
	 * Final teardown: unlike releaseCurrentPaper, it also closes the cursor.
	 */
	public void prepareDestroy() {
		if (mDispPaper != null) {
        	mDispPaper.prepareDestroy();
        } 
        if (mCursor != null)
        	mCursor.close();
	}
	public void backToPaper(int requestCode, int resultCode, Intent data) {
		if (mDispPaper != null) 
			mDispPaper.backToPaper(requestCode, resultCode, data);
	}
	public void killProcessInPaper() {
		if (mDispPaper != null) 
			mDispPaper.paperKillProcess();
	}
    @Override
    public View makeView() {
        LinearLayout mLayout = new LinearLayout(mContext);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        mLayout.setLayoutParams(param);

        return mLayout;
    }
    
	/**
	 * A v of 0 scrolls one way and 1 the other; any other value, no page, or edit mode does
	 * nothing, so swipes don't turn pages while editing.
	 */
	public void paperSwitcherOnScroll(int v) {
		if (mDispPaper == null || mDispPaper.isEditMode())
			return;
	
		if (v == 0) {
			scrollToPrevious(); 	
		} else if (v == 1) {
			scrollToNext();  
		}
	}
    /**
     * Works only in edit mode. The click y is measured from the top of this view, so the top of
     * the switcher, where the drag layer starts, is taken off: 0 while the title bar is gone.
     */
    public void paperSwitcherOnClick(int y) {
    	if (mDispPaper == null || mDispPaper.isEditMode() == false)
			return;
    	Utils.outLog("drag click");
    	DragLayer dragLayer = (DragLayer) mDispPaper.findViewById(R.id.dragLayer);
    	// pass the click y measured from the top of the drag layer
    	dragLayer.createNewEditTextForClick(y - mSwitcher.getTop(), true);
    }
    protected void stopCurrentPaper() {
		if (mDispPaper != null) 
			mDispPaper.prepareDestroy();
		// Clears the slot on screen after its page has been torn down.
		LinearLayout linear = (LinearLayout) mSwitcher.getCurrentView();
		if (linear.getChildCount() > 0) 
			linear.removeAllViews();
	}
	public void releaseCurrentPaperImages() {
		if (mDispPaper != null) 
			mDispPaper.releaseImagesBitmap();
	}
	public void restoreCurrentPaperImages() {
		if (mDispPaper != null) 
			mDispPaper.restoreImageBitmap();
	}
	public void setDiaryPaper(String loadTitle, int startMode) {
		// A null title forces a new page and leaves the cursor untouched. Otherwise the cursor is
		// placed on that title before the old page is stopped.
		if (loadTitle == null) {
			startMode = CREATE_NEW;
		} else {
			getCurrentCursorFromDB(loadTitle);
		}
		stopCurrentPaper();
		
		// Uses the current slot rather than the hidden one, so no switch or animation happens
		// here.
		LinearLayout linear = (LinearLayout) mSwitcher.getCurrentView();
		linear.removeAllViews();
		mDispPaper = new MediaPaper(mContext);
		if (mDispPaper != null) {
			mDispPaper.setId(PAPER_ID);
			mDispPaper.setListener(this);
			mDispPaper.paperInitialize(mContext, loadTitle, startMode);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			linear.addView(mDispPaper, lp);
			// Reapplies the stored listeners so the new page reports seek-bar touches like the old
			// one.
			if (mAudioBarTrackingTouchListener != null) 
				mDispPaper.setAudioSeekbarTrackingTouchListener(mAudioBarTrackingTouchListener);
			if (mVideoBarTrackingTouchListener != null) 
				mDispPaper.setVideoSeekbarTrackingTouchListener(mVideoBarTrackingTouchListener);
			
			linear.invalidate();
		} 
	}
	public void scrollToPrevious() {
		// scroll to future
		Utils.outLog("scrollToNext ****" + mCursor.getPosition() + "**" + mCursor.getCount());
		// Steps one row forward. At the last row moveToNext fails and leaves the cursor past the
		// end, so the else branch pins it back on the last row and the page stays as it is.
		if (mCursor.moveToNext() == true && mSwitcher != null) {
			// current -> backward
			mSwitcher.setInAnimation(mContext, R.anim.push_right_in);
			mSwitcher.setOutAnimation(mContext, R.anim.push_left_out);
			
			stopCurrentPaper();
			
			// The new page goes into the hidden slot, so showNext can bring that slot on screen.
			LinearLayout linear = (LinearLayout) mSwitcher.getNextView();
			linear.removeAllViews();
	    	String s_date = mCursor.getString(mCursor.getColumnIndex("DiaryName"));
	    	if (s_date.length() > 8)
	    		s_date.substring(0, s_date.length() - "01".length());
			
		    mDispPaper = new MediaPaper(mContext);
    		if (mDispPaper != null) {
    			mDispPaper.setId(PAPER_ID);
    			mDispPaper.setListener(this);
    			// Set up as in setDiaryPaper, but always in LOAD_HISTORY mode with the row's
    			// DiaryName.
    			mDispPaper.paperInitialize(mContext, s_date, LOAD_HISTORY);
                
    			if (mAudioBarTrackingTouchListener != null) 
    				mDispPaper.setAudioSeekbarTrackingTouchListener(mAudioBarTrackingTouchListener);
    			if (mVideoBarTrackingTouchListener != null) 
    				mDispPaper.setVideoSeekbarTrackingTouchListener(mVideoBarTrackingTouchListener);
            
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    			linear.addView(mDispPaper, lp);
    		}
			mSwitcher.showNext();
    			
		} else {
			// scroll to end
			mCursor.moveToLast();
		}
	}
	public void scrollToNext() {
		// Mirror of scrollToPrevious: steps one row back. At the first row moveToPrevious fails,
		// and moveToFirst puts the cursor back on row 0.
		if (mCursor.moveToPrevious() == true && mSwitcher != null) {
			// current -> forward
			mSwitcher.setInAnimation(mContext, R.anim.push_left_in);
			mSwitcher.setOutAnimation(mContext, R.anim.push_right_out);

			stopCurrentPaper();
            
			// Fills the hidden slot; with two slots, showPrevious brings that same slot on screen.
			LinearLayout linear = (LinearLayout) mSwitcher.getNextView();
			linear.removeAllViews();
			String s_date = mCursor.getString(mCursor.getColumnIndex("DiaryName"));
	    	if (s_date.length() > 8)
	    		s_date.substring(0, s_date.length() - "01".length());
	    	
	    	mDispPaper = new MediaPaper(mContext);
    		if (mDispPaper != null) {
    			mDispPaper.setId(PAPER_ID);
    			mDispPaper.setListener(this);
    			mDispPaper.paperInitialize(mContext, s_date, LOAD_HISTORY);
                
    			if (mAudioBarTrackingTouchListener != null) 
    				mDispPaper.setAudioSeekbarTrackingTouchListener(mAudioBarTrackingTouchListener);		        
    			if (mVideoBarTrackingTouchListener != null) 
    				mDispPaper.setVideoSeekbarTrackingTouchListener(mVideoBarTrackingTouchListener);	
    			
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    			linear.addView(mDispPaper, lp);
                
    			mSwitcher.showPrevious();
    		}
		} else {
			mCursor.moveToFirst();
		} 
	}
	

    /**
     * The old cursor is closed before being replaced. The new cursor ends on the row whose
     * DiaryName equals fileTitle, or on the last row if none matches, as a null fileTitle never does.
     */
    private void getCurrentCursorFromDB(String fileTitle) {
        // Without a database, the existing cursor and its position are kept.
        if (Utils.getDiaryDB(mContext) != null) {
            if(mCursor != null)
            	mCursor.close();
            
	    	// Example: with rows A, B and C, title B leaves the cursor on B; title D, or null,
	    	// runs past C, and moveToLast brings it back to C.
	    	mCursor = Utils.getDiaryDB(mContext).getAllDiarys();
	    	if (mCursor != null && mCursor.moveToFirst()) {
	    		String title;
	    		while (true){
	        		title = mCursor.getString(mCursor.getColumnIndex("DiaryName"));
	        		if (fileTitle != null && fileTitle.equals(title))
	        			break;
	        		else {
		        		if (mCursor.moveToNext())
		        			continue;
		        		else {
		        			mCursor.moveToLast();
		        			break;
		        		}
	        		}
	    		}
	    	}
        } 
    }
	
    /**
     * Stored even when no page exists, so the next page created gets it.
     */
    public void setAudioSeekbarTrackingTouchListener(AudioView.AudioBarTrackingTouchListener listener) {
    	mAudioBarTrackingTouchListener = listener; 
    	if (mDispPaper != null) 
			mDispPaper.setAudioSeekbarTrackingTouchListener(listener);
    }
    
    public void setVideoSeekbarTrackingTouchListener(VideoPlay.VideoBarTrackingTouchListener listener) {
    	mVideoBarTrackingTouchListener = listener; 
    	if (mDispPaper != null) 
			mDispPaper.setVideoSeekbarTrackingTouchListener(listener);
    }
    
    /**
     * Reads the row the cursor is on; returns null when there is no cursor or no rows.
     */
    public String getCurrentDiaryTitle() {
    	String title = null;
    	if (mCursor != null && mCursor.getCount() > 0)
    		title = mCursor.getString(mCursor.getColumnIndex("DiaryName"));
    	return title;
    	
    }
    /**
     * Tears down the page but keeps the cursor open, unlike prepareDestroy.
     */
    public void releaseCurrentPaper() {
    	if (mDispPaper != null) 
        	mDispPaper.prepareDestroy();
    }
    /**
     * Returns 0 when no page is shown.
     */
    public int getPaperScrollTop() {
    	return (mDispPaper != null) ? mDispPaper.getToolBarHeight() : 0;
    }
}
