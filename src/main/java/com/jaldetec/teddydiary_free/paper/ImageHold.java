/*
 * Wraps an image in a frame whose size the user changes with five handles and whose bitmap turns
 * with a rotate button. Dragging a handle changes the base layout's width or height step by step,
 * clamped to 50–480 exclusive. On release the shown size goes to the layout-change listener. Each
 * rotation turns the bitmap 90 degrees and swaps the frame's sides. The accumulated rotation goes
 * to the rotate listener when focus is dropped. Focus shows or hides the handle bar.
 */
package com.jaldetec.teddydiary_free.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaldetec.teddydiary_free.R;

public class ImageHold extends FrameLayout {
	private LayoutInflater mInflater;
	private View mBaseLayout = null;
	private ImageView mImageContent = null;
	private View mStretchBar = null;
	private View mcenter_left_btn= null;
	private View mcenter_right_btn = null;
	private View mbottom_left_btn = null;
	private View mbottom_center_btn = null;
	private View mbottom_right_btn = null;
	private View mRotate_btn = null;
	private int mBaseY = 0;
	private int mBaseX = 0;
	private boolean mbFocuse = true;
	private int mOrientation = 0;
	private Bitmap mBitmap = null;
	private int mDispW = 0;
	private int mDispH = 0;
	
	
	public ImageHold(Context context) {
		this(context, null);
	}

	public ImageHold(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout, wires the handles and rotate button, and starts unfocused; with
	 * orientation 0, the setFocus(false) call reports nothing.
	 */
	public ImageHold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.imagehold, this);
		findViews();
		mcenter_left_btn.setOnTouchListener(mVStretchBtnListener); 
		mcenter_right_btn.setOnTouchListener(mVStretchBtnListener); 
		mbottom_left_btn.setOnTouchListener(mVStretchBtnListener); 
		mbottom_center_btn.setOnTouchListener(mVStretchBtnListener); 
		mbottom_right_btn.setOnTouchListener(mVStretchBtnListener); 
		mRotate_btn.setOnClickListener(mRotateBtnClickListener);
		setFocus(false);
	}
	
	/**
	 * Each tap rotates the bitmap 90 degrees clockwise, swaps frame width and height, and tracks
	 * total orientation modulo 360. A tap with no memory for the turned copy changes nothing.
	 */
	private OnClickListener mRotateBtnClickListener = new OnClickListener(){
		public void onClick(View v) {
			if(mBitmap != null) {
				mOrientation += 90;
				mOrientation %= 360;
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				Bitmap newBitmap = null;
				try{
					newBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
						mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
				}catch (OutOfMemoryError e) {
					// Undoes the +90 above: (90 + 270) % 360 returns 90 to 0.
					mOrientation = (mOrientation + 270) % 360;
					return;
				}
				// The previous bitmap is recycled here, so a bitmap handed to setImageBitmap
				// belongs to this view and must not be reused by the caller after a rotation.
				mBitmap.recycle();
				mBitmap = newBitmap;
				mImageContent.setImageBitmap(newBitmap);
				ViewGroup.LayoutParams lp = mBaseLayout.getLayoutParams();
				int tmp = lp.width;
				lp.width = lp.height;
				lp.height = tmp;
				// A swapped width over 480 is scaled to 450, keeping the aspect ratio. A 600x300
				// result becomes 450x225 (300*450/600).
				if(lp.width > 480) {
					lp.height =  (lp.height *450)/lp.width;
					lp.width = 450;
				}
				mBaseLayout.setLayoutParams(lp);
				requestLayout();
				invalidate();
				// Remembered so setFocus(false) can report the rotated size.
				mDispW = lp.width;
				mDispH = lp.height;
			}
		}
	};
	
	/**
	 * Resizes from raw screen coordinates. DOWN records a base point, and each MOVE resets it, so
	 * every step uses only the change since the previous event.
	 */
	private OnTouchListener mVStretchBtnListener = new OnTouchListener(){
		public boolean onTouch(View view, MotionEvent event) {
			int id = view.getId();
			int rawY = (int)event.getRawY();
			int rawX = (int)event.getRawX();
			
			switch( event.getAction()  ){
			case MotionEvent.ACTION_DOWN:{
				mBaseY = rawY;
				mBaseX = rawX;
				((ImageView)view).setImageResource(R.drawable.border_btn_focuse);
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				if(mBaseLayout != null ) {
					ViewGroup.LayoutParams lp = mBaseLayout.getLayoutParams();
					int h = lp.height;
					int w = lp.width;
					// Width changes count double: dragging the right handle 10 px right widens by
					// 20, and the left handle widens when dragged left. Height follows the
					// vertical change once.
					switch(id) {
						case R.id.center_left_btn:
							w = mBaseLayout.getWidth() + (mBaseX - rawX)*2;
							break;
						case R.id.center_right_btn:
							w = mBaseLayout.getWidth() + (rawX - mBaseX)*2;
							break;
						case R.id.bottom_left_btn:
							w = mBaseLayout.getWidth() + (mBaseX - rawX)*2;
							h = mBaseLayout.getHeight() + (rawY - mBaseY);
							break;
						case R.id.bottom_center_btn:
							h = mBaseLayout.getHeight() + (rawY - mBaseY);
							break;
						case R.id.bottom_right_btn:
							w = mBaseLayout.getWidth() + (rawX - mBaseX)*2;
							h = mBaseLayout.getHeight() + (rawY - mBaseY);
							break;
					}
					// A size outside the range leaves that side unchanged, so a width of exactly
					// 480 or 50 is ignored.
					if( w > 50 && w< 480 ) {
						lp.width = w;
					}
					if( h > 50 && h < 480) {
						lp.height = h;
					}
					
					mBaseLayout.setLayoutParams(lp);
					requestLayout();
					invalidate();
				}
					
				mBaseY = rawY;
				mBaseX = rawX;
				
				break;
			}
			case MotionEvent.ACTION_UP:{
				((ImageView)view).setImageResource(R.drawable.border_btn);
				mDispW = mBaseLayout.getWidth();
				mDispH = mBaseLayout.getHeight();
				if (mLayoutChgLsn != null) {
					mLayoutChgLsn.OnLayoutChange(ImageHold.this, mDispW, mDispH);
				}
				
				break;
			}
			}
			// Consuming every event, including DOWN, keeps the MOVE and UP events coming to this
			// handle.
			return true;
		}
	};
	
	
	private void findViews() {
		mBaseLayout = findViewById(R.id.base_layout);
		mImageContent = (ImageView)findViewById(R.id.image_content);
		mStretchBar = findViewById(R.id.stretch_bar);
		mcenter_left_btn = findViewById(R.id.center_left_btn);
		mcenter_right_btn = findViewById(R.id.center_right_btn);
		mbottom_left_btn = findViewById(R.id.bottom_left_btn);
		mbottom_center_btn = findViewById(R.id.bottom_center_btn);
		mbottom_right_btn = findViewById(R.id.bottom_right_btn);
		mRotate_btn = findViewById(R.id.rotate_btn);
	}
	
	public View getBaseLayout() {
		return mBaseLayout;
	}

	/**
	 * Keeps the reference that rotation later recycles and replaces.
	 */
	public void setImageBitmap (Bitmap bmp){
		mBitmap = bmp;
		mImageContent.setImageBitmap(bmp);
	}
	
	public void setImageResource (int resId) {
		mImageContent.setImageResource(resId);
	}
	
	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	public interface OnLayoutChangeListener {
		public void OnLayoutChange(View view, int width, int height);
	};

	public interface OnRotateListener {
		public void OnRotate(View view, Bitmap bitmap, int width, int height);
	};

	
	/**
	 * Losing focus reports the rotated bitmap and displayed size to the rotate listener, only if
	 * the image has been rotated since the last report.
	 */
	public void setFocus(boolean bFocus) {
		if(bFocus) {
			mStretchBar.setVisibility(View.VISIBLE);
			mbFocuse = true;
		} else {
			if(mOrientation != 0) {
				if (mRotateLsn != null && mBitmap != null) {
					mRotateLsn.OnRotate(this, mBitmap, mDispW, mDispH);
					// Reset only when the report is delivered. Without a listener or bitmap,
					// getOrientation keeps returning the pending turn.
					mOrientation = 0;
				}
			}
			mStretchBar.setVisibility(View.GONE);
			mbFocuse = false;
		}
	}
	
	public boolean getFocus() {
		return mbFocuse;
	}
	
	/**
	 * Clockwise turns not yet reported: 0, 90, 180 or 270.
	 */
	public int getOrientation() {
		return mOrientation;
	}
	
	private OnLayoutChangeListener mLayoutChgLsn = null;
	public void setOnImageLayoutChangeListener(OnLayoutChangeListener layoutChangeListener) {
		mLayoutChgLsn = layoutChangeListener;
	}
	
	private OnRotateListener mRotateLsn = null;
	public void setOnRotateListener(OnRotateListener imageRotateListener) {
		mRotateLsn = imageRotateListener;
	}
}
