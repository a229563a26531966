/*
 * A LinearLayout that plays one video file from a path on an inline SurfaceView, with a small
 * play/stop toggle, a large play overlay, a seek bar and elapsed/total time labels. A click on
 * either button calls playVideo when paused, which asks the PaperManger to stop other media and
 * builds and prepares a MediaPlayer. prepareListener then fills in the total time, starts
 * playback, takes a screen wake lock and starts myHandler's 100 ms refresh loop. stopPlay,
 * completion and surface destruction each release the lock, reset the controls, cancel the loop
 * and release the player on a later message-loop pass. While stopped, a .jpg thumbnail stored
 * beside the video is shown as the surface background.
 */
package com.jaldetec.teddydiary_free.paper.player;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetec.teddydiary_free.R;
import com.jaldetec.teddydiary_free.Utils;
import com.jaldetec.teddydiary_free.paper.PaperManger;

import java.io.File;
import java.io.IOException;

public class VideoPlay extends LinearLayout implements MediaPlayer.OnBufferingUpdateListener,
															SurfaceHolder.Callback{
	/**
	 * The only message code myHandler handles, one progress refresh tick.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private LayoutInflater mInflater;
	private ImageView  mPlay = null;   //播放控制按钮
	private ImageView  mPlaybig = null; //大播放按钮
	private SeekBar    mSeek = null;        //mediaplayer的seekbar 
	private TextView   mDuration= null; //显示已经播放长度
	private TextView   mTotal=null;    //显示总长度
	private PaperManger mManager;
	private MediaPlayer mediaPlayer = null;
	private String mPath = null;
    private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int videoWidth;
	private int videoHeight;
	Handler mHandler = new Handler();
	/**
	 * Playback position in ms, written by each refresh tick; playVideo seeks to it, and every stop
	 * path zeroes it, so a new play starts at 0.
	 */
	private int mPlayedTime = 0;
	/**
	 * True when no playback is active; the click listener uses it to choose between starting and
	 * stopping.
	 */
	private boolean isPaused = true;
	private Context mContext = null;
	private PowerManager pm = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Tracks whether the wake lock is held, so each stop path releases it only after an acquire.
     */
    private boolean mbWakeLockAcquire = false;
    private VideoBarTrackingTouchListener mTrackingTouchListener = null;
	
    /**
     * Told true when the user starts dragging the seek bar and false when the drag ends.
     */
    public interface VideoBarTrackingTouchListener{
        public void onTouchChange(View v, boolean isOnTouch);
    }
    
	/**
	 * If inflating the layout runs out of memory, the constructor returns before storing the path,
	 * the manager and the wake lock, and before findViews runs.
	 */
	public VideoPlay(Context context, String videoPath, PaperManger manager){
		super(context);	
		mInflater = LayoutInflater.from(context);
		try {
			mInflater.inflate(R.layout.player, this);		
		} catch (OutOfMemoryError e) {
			return;
		}
		mPath = videoPath;
		mContext = context;
		mManager = manager;
	 	pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	 	// Keeps the screen bright while playing; because it is not reference counted, one
	 	// release() undoes the lock however often it was acquired.
	 	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
	 	mWakeLock.setReferenceCounted(false);
		findViews();
	}
	
	/**
	 * Binds the layout's views, hides the time labels until playback starts, registers this view
	 * for surface events and shows the thumbnail.
	 */
	private void findViews() {
		mPlay = (ImageView)findViewById(R.id.play);
		mPlay.setOnClickListener(clickListener);
		mPlay.setVisibility(View.VISIBLE);
		mPlaybig = (ImageView)findViewById(R.id.playbig);
		mPlaybig.setOnClickListener(clickListener);
		mSeek = (SeekBar)findViewById(R.id.seekbar);
		mSeek.setOnSeekBarChangeListener(seekListener);
		mSeek.setVisibility(View.VISIBLE);
		mDuration= (TextView)findViewById(R.id.duration);
		mTotal = (TextView)findViewById(R.id.total);
		mTotal.setVisibility(View.INVISIBLE);
		mDuration.setVisibility(View.INVISIBLE);

        surfaceView = (SurfaceView) this.findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are the type MediaPlayer needs on Android versions before 3.0;
        // later versions ignore the setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setVideoImage();
	}

	/**
	 * Exceptions from setDataSource or prepare are thrown to the click listener, which shows an
	 * error and calls stopPlay; when the file does not exist, only a message is shown and no
	 * player is built.
	 */
	private void playVideo() throws IllegalArgumentException, IllegalStateException, IOException {
		if( mManager != null ) {
			mManager.stopAll();
		}
    	isPaused = false;
         final File testvideo = new File(mPath);
         if ( testvideo != null && testvideo.exists() ) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(mPath);
            mediaPlayer.setDisplay(surfaceHolder);
			// prepare() is synchronous and blocks until the file is ready; playback itself starts
			// only in prepareListener.
			mediaPlayer.prepare();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(prepareListener);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.seekTo(mPlayedTime);
			mediaPlayer.setOnCompletionListener(completeListener);
            mediaPlayer.setOnErrorListener(playErr);
            // An alpha of 00 makes the background fully transparent, so video frames show through
            // where the thumbnail was.
            surfaceView.setBackgroundColor(Color.parseColor("#00ffffff"));
			mPlay.setImageResource(R.drawable.video_stopbtn);
			mPlaybig.setVisibility(View.INVISIBLE);
			mTotal.setVisibility(View.VISIBLE);
			mDuration.setVisibility(View.VISIBLE);
			Log.v("mplayer>>>play video>>>", mPath);
		} else {
            String exception = mContext.getResources().getText(R.string.play_error).toString();
            Utils.showMessage(exception, mContext);
        }
	}
	
	/**
	 * Shared by both buttons; does nothing while setEnable(false) is in force, otherwise toggles
	 * between playVideo and stopPlay.
	 */
	private ImageView.OnClickListener clickListener = new ImageView.OnClickListener(){
		public void onClick(View v) {
		    if ( mbEnable ) {
    			if ( isPaused ) {
    				try {
    					playVideo();
    				} catch (Exception e) {   
    				    String exception = mContext.getString(R.string.error_video_msg);
    				    Utils.showMessage(exception, mContext);
    					stopPlay();
    					e.printStackTrace();
    				}
    			} else {
    					stopPlay();
    			}
    		}
		}
	};

	public void stopPlay() {
		if( mbWakeLockAcquire ) {
			mWakeLock.release();
			mbWakeLockAcquire = false;
		}
		
		try {
			isPaused = true;
			mPlayedTime = 0;
			mSeek.setProgress(0);
			mDuration.setText("00:00");
			mPlay.setImageResource(R.drawable.video_playbtn);
			mPlaybig.setVisibility(View.VISIBLE);
			setVideoImage();
			// Each tick schedules the next, so removing the pending message ends the refresh loop.
			myHandler.removeMessages(PROGRESS_CHANGED);
			
			if( mediaPlayer != null ) {
				mediaPlayer.reset();
				// reset() works in every state, unprepared too; release() runs on a later pass of
				// the message loop, after reset() has returned.
				// The runnable checks for null because an earlier reset may already have released
				// the player.
				Handler handler = new Handler();
				handler.post(new Runnable(){
					public void run(){
						if( mediaPlayer != null ) {
							mediaPlayer.release();
						}
						mediaPlayer = null;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only drags by the user seek the player; setProgress calls from the refresh loop arrive with
	 * fromUser false and cause no seek.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			try {
				if(fromUser){
					if( mediaPlayer != null && mediaPlayer != null ) {
						mediaPlayer.seekTo(progress);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
		    if( mTrackingTouchListener != null){
		        mTrackingTouchListener.onTouchChange(VideoPlay.this, true);
		    }
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
		    if( mTrackingTouchListener != null){
                mTrackingTouchListener.onTouchChange(VideoPlay.this, false);
            }
		}
	};
	
	/**
	 * The seek bar's max is set to the duration in ms, the same unit as the positions the refresh
	 * loop writes.
	 */
	private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			Utils.outLog("wmtest*************onprepare");
			if( mediaPlayer != null) {
				int totalT = mediaPlayer.getDuration();
				mSeek.setMax(totalT);
				totalT = totalT / 1000;
				int minutes = totalT / 60;
				int hours = minutes / 60;
				int seconds = totalT % 60;
				// Example: 125000 ms gives 125 s, minutes 2, seconds 5, so "02:05"; for 3725 s,
				// minutes 62 and hours 1 give 2+60, so "62:05", and minutes are never wrapped into
				// hours.
				mTotal.setText( String.format("%02d:%02d", minutes%60+hours*60, seconds) );
				
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
                Utils.outLog("wmtest********" + videoWidth + "*****" + videoHeight);
                surfaceHolder.setFixedSize(320, 240);
                // setSizeFromLayout lets the surface size follow the SurfaceView's layout.
                surfaceHolder.setSizeFromLayout();
                surfaceHolder.setKeepScreenOn(true);
                mediaPlayer.start();
                
                // Acquires only once per playback, matching the single release in the stop paths.
                if ( ! mbWakeLockAcquire ) {
                    mWakeLock.acquire();
                    mbWakeLockAcquire = true;
                }
				// Sends the first tick at once; later ticks follow every 100 ms.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		}
	};

	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
          Log.v("mplayer", ">>>surface changed");
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
        Log.v("mplayer", ">>>surface created");

	}

	/**
	 * When the surface goes away, playback is torn down like stopPlay, but with stop() before the
	 * deferred release.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("mplayer", ">>>surface destroyed");
		if( mbWakeLockAcquire ) {
			mWakeLock.release();
			mbWakeLockAcquire = false;
		}
		
		try {
			Utils.outLog("wmtest*************oncomplete");
			isPaused = true;
			mPlayedTime = 0;
			mSeek.setProgress(0);
			mDuration.setText("00:00");
			mPlay.setImageResource(R.drawable.video_playbtn);
			mPlaybig.setVisibility(View.VISIBLE);
			setVideoImage();
			myHandler.removeMessages(PROGRESS_CHANGED);
			
			if( mediaPlayer != null ) {
				mediaPlayer.stop();
				Handler handler = new Handler();
				handler.post(new Runnable(){
					public void run(){
						if( mediaPlayer != null ) {
							mediaPlayer.release();
						}
						mediaPlayer = null;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At the end of the video, the same teardown returns the view to the thumbnail and the play
	 * button.
	 */
	private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {

			if( mbWakeLockAcquire ) {
				mWakeLock.release();
				mbWakeLockAcquire = false;
			}
			
			try {
				Utils.outLog("wmtest*************oncomplete");
				isPaused = true;
				mPlayedTime = 0;
				mSeek.setProgress(0);
				mDuration.setText("00:00");
				mPlay.setImageResource(R.drawable.video_playbtn);
				mPlaybig.setVisibility(View.VISIBLE);
				setVideoImage();
				myHandler.removeMessages(PROGRESS_CHANGED);
				
				if( mediaPlayer != null ) {
					mediaPlayer.stop();
					Handler handler = new Handler();
					handler.post(new Runnable(){
						public void run(){
							if( mediaPlayer != null ) {
								mediaPlayer.release();
							}
							mediaPlayer = null;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private MediaPlayer.OnErrorListener playErr = new MediaPlayer.OnErrorListener()
    {
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Utils.outLog("wmtest********Error: " + what + "," + extra);
            // Returning false makes MediaPlayer call the OnCompletionListener afterwards, so an
            // error also runs the completion teardown.
            return false;
        }
    };

    // Refreshes the seek bar and played time every 100 ms while playing
    Handler myHandler = new Handler() {
		// The loop keeps rescheduling only while a player exists and no call throws. Example:
		// position 83500 ms gives 83 s, so "01:23". The bar is only moved while position <
		// duration, and secondary progress is always cleared.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				if (mediaPlayer != null) {
					try {
						int position = mediaPlayer.getCurrentPosition();
						mPlayedTime = position;
						int duration = mediaPlayer.getDuration();
						if (position<duration){							
							mSeek.setProgress(position);
						}
						mSeek.setSecondaryProgress(0);
						int timePos = position / 1000;
						int minutes = timePos / 60;
						int hours = minutes / 60;
						int seconds = timePos % 60;
						mDuration.setText(String.format("%02d:%02d", minutes%60+hours*60, seconds));
						this.sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
    };
    /**
     * Gates clicks on both play buttons; changed only through setEnable.
     */
    private boolean mbEnable = true;
    
    /**
     * Acts only when the value changes; on re-enabling, the large button comes back only if
     * playback is stopped.
     */
    public void setEnable(boolean bEnable ) {
        if( mbEnable != bEnable ) {
            mbEnable = bEnable;
            if ( mbEnable ) {
                mPlay.setVisibility(View.VISIBLE);
                mPlaybig.setVisibility(isPaused ? View.VISIBLE : View.INVISIBLE);
            } else {
                mPlay.setVisibility(View.INVISIBLE);
                mPlaybig.setVisibility(View.INVISIBLE);
            }
        }
    }

	private Bitmap getVideoFrame(String uri) {
		return null;
	}

	/**
	 * Example: "/sd/video/a.mp4" becomes "/sd/thumb/a", then "/sd/thumb/a.jpg"; every "video" in
	 * the path is replaced. The path must contain a '.', otherwise substring(0, -1) throws. A
	 * missing or unreadable .jpg leaves the background unchanged.
	 */
	public void setVideoImage() {
		Utils.outLog("wmtest*************" + mPath);

		// The thumbnail lives beside the video, under "thumb" instead of "video", as a .jpg
		String tempPath = mPath.replace("video", "thumb" );
		int index = tempPath.lastIndexOf('.');
		tempPath = tempPath.substring(0, index);
		
		Bitmap bitmap = BitmapFactory.decodeFile(tempPath + ".jpg");
		if( bitmap != null )  {
			Drawable d = new BitmapDrawable(bitmap);
			surfaceView.setBackgroundDrawable(d);
		}
	}
	
	/**
	 * Looks up the file's MediaStore video ID and returns its micro thumbnail, or null when the
	 * file is not indexed.
	 */
	public static Bitmap GetThumbnailForFile(String filename, Context context){
        long imageID = GetImageID(filename, context);
        Utils.outLog("wmtest*************" + imageID);
        if (imageID >= 0)        
            return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        return null;
    }
	
	/**
	 * Queries external video media for a row whose DATA column equals the path; on an empty result
	 * moveToNext leaves the cursor after the last row, so -1 is returned.
	 */
	public static long GetImageID(String filename, Context context) 
    { 
      long result = -1; 
      Cursor c = context.getContentResolver().query( 
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?", 
          new String[] { 
              filename     }, null); 
      c.moveToNext(); 
      if (!c.isAfterLast()) 
          result = c.getLong(0); 
      c.close(); 
      return result;   
    } 

	/**
	 * Passing null stops the touch-change callbacks.
	 */
	public void setSeekbarTrackingTouchListener(VideoBarTrackingTouchListener mTrackingTouchListener) {
		this.mTrackingTouchListener = mTrackingTouchListener;
	}
}
