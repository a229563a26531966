package com.jaldetec.teddydiary_free.paper.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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

/**
 * Player of one audio item. A path ending in the separator is the folder a new recording goes to:
 * the view then offers the record button, and once a recording is stopped it plays that file.
 */
public class AudioView extends LinearLayout {
	/**
	 * The message codes of myHandler.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int RECORD_CHANGED = 1;
	private LayoutInflater mInflater;
	private ImageView  mRecord = null;   //录音按钮
	private ImageView  mPlay = null;
	private ImageView  mPause = null;
	private ImageView  mStop = null;     //停止录音或播放
	private SeekBar    mSeek = null;
	private TextView   mRecDuration = null; //已录音长度
	private TextView   mDuration = null;    //已播放长度
	private TextView   mTotal = null;       //总长度
	private PaperManger mManager;
	private MediaPlayer mediaPlayer = null;
	private MediaRecorder mediaRecorder = null;
	private String mPath = null;
	private String mRecordFile = null;
	private int mRecordTime = 0;
	/**
	 * This is also true while no player exists, which is what shows the play button.
	 */
	private boolean isPaused = true;
	private boolean mbEnable = true;
	private Context mContext = null;
	private AudioBarTrackingTouchListener mTrackingTouchListener = null;

	public interface AudioBarTrackingTouchListener{
		public void onTouchChange(View v, boolean isOnTouch);
	}

	public AudioView(Context context, String audioPath, PaperManger manager){
		super(context);
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.audio, this);
		mPath = audioPath;
		mContext = context;
		mManager = manager;
		findViews();
	}

	private void findViews() {
		mRecord = (ImageView)findViewById(R.id.recordbtn);
		mRecord.setOnClickListener(clickListener);
		mPlay = (ImageView)findViewById(R.id.recplaybtn);
		mPlay.setOnClickListener(clickListener);
		mPause = (ImageView)findViewById(R.id.recpausebtn);
		mPause.setOnClickListener(clickListener);
		mStop = (ImageView)findViewById(R.id.recstopbtn);
		mStop.setOnClickListener(clickListener);
		mSeek = (SeekBar)findViewById(R.id.audioseek);
		mSeek.setOnSeekBarChangeListener(seekListener);
		mRecDuration = (TextView)findViewById(R.id.recduration);
		mDuration = (TextView)findViewById(R.id.playduration);
		mTotal = (TextView)findViewById(R.id.playTotal);
		mRecDuration.setText(formatTime(0));
		mDuration.setText(formatTime(0));
		updateViews();
	}

	/**
	 * Shows the record controls while the path is still a folder, the player controls otherwise.
	 * Buttons are hidden while setEnable(false) is in force.
	 */
	private void updateViews() {
		// A path that is still a folder means nothing has been recorded yet.
		boolean bFolder = mPath.endsWith(File.separator);
		boolean bRecording = mediaRecorder != null;
		mRecord.setVisibility(mbEnable && bFolder && !bRecording ? View.VISIBLE : View.GONE);
		mPlay.setVisibility(mbEnable && !bFolder && isPaused ? View.VISIBLE : View.GONE);
		mPause.setVisibility(mbEnable && !bFolder && !isPaused ? View.VISIBLE : View.GONE);
		// Stop shows while recording, or whenever a file is there to play.
		mStop.setVisibility(mbEnable && (bRecording || !bFolder) ? View.VISIBLE : View.GONE);
		mRecDuration.setVisibility(bFolder ? View.VISIBLE : View.GONE);
		mSeek.setVisibility(bFolder ? View.GONE : View.VISIBLE);
		mDuration.setVisibility(bFolder ? View.GONE : View.VISIBLE);
		mTotal.setVisibility(bFolder ? View.GONE : View.VISIBLE);
	}

	private ImageView.OnClickListener clickListener = new ImageView.OnClickListener(){
		public void onClick(View v) {
			if ( !mbEnable ) {
				return;
			}
			if ( v == mRecord ) {
				try {
					startRecord();
				} catch (Exception e) {
					Utils.showMessage(mContext.getString(R.string.error_record_msg), mContext);
					// On failure the tick is removed and the recorder freed, so the view returns
					// to the record state.
					myHandler.removeMessages(RECORD_CHANGED);
					if( mediaRecorder != null ) {
						mediaRecorder.release();
						mediaRecorder = null;
					}
					updateViews();
					e.printStackTrace();
				}
			} else if ( v == mPlay ) {
				try {
					playAudio();
				} catch (Exception e) {
					Utils.showMessage(mContext.getString(R.string.error_audio_msg), mContext);
					// stopPlay frees a player left half-prepared, so the next click starts over.
					stopPlay();
					e.printStackTrace();
				}
			} else if ( v == mPause ) {
				pausePlay();
			} else if ( v == mStop ) {
				stopPlayAndRecord();
			}
		}
	};

	/**
	 * Records from the microphone into a new .amr file in the folder of mPath. The timer in
	 * myHandler ends the recording after Utils.RECORD_MAX seconds.
	 */
	private void startRecord() throws IOException {
		if( mManager != null ) {
			mManager.stopAll();
		}
		// mPath ends in a separator here, because the record button only shows for a folder. The
		// millisecond time keeps each recording's name apart.
		mRecordFile = mPath + System.currentTimeMillis() + ".amr";
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// AMR_NB output matches the ".amr" name, which getMIMEType maps to audio.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(mRecordFile);
		mediaRecorder.prepare();
		mediaRecorder.start();
		mRecordTime = 0;
		mRecDuration.setText(formatTime(0));
		// The first tick comes after one second, and each tick adds one second.
		myHandler.sendEmptyMessageDelayed(RECORD_CHANGED, 1000);
		updateViews();
	}

	/**
	 * Ends a recording. The recorded file becomes this view's path, which PaperManger saves as the
	 * item's data (getPath). A recording too short to be valid is deleted and the view stays a recorder.
	 */
	private void stopRecord() {
		// The tick is removed first so the timer cannot count on after the stop. A call while
		// nothing records returns here, which lets stopPlayAndRecord use it freely.
		myHandler.removeMessages(RECORD_CHANGED);
		if( mediaRecorder == null ) {
			return;
		}
		boolean bRecorded = true;
		try {
			// stop throws a RuntimeException when no valid audio was captured, for example when it
			// is stopped right after start.
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			bRecorded = false;
		}
		// The recorder is released whether or not stop succeeded.
		mediaRecorder.release();
		mediaRecorder = null;

		if( bRecorded ) {
			// From now on the view plays this file and getPath returns it.
			mPath = mRecordFile;
		} else {
			new File(mRecordFile).delete();
		}
		updateViews();
	}

	/**
	 * Stops whatever the manager is playing before this view starts, so only one plays at a time.
	 * A paused player goes on from where it was paused.
	 */
	private void playAudio() throws IOException {
		// An existing player is a paused one, and it resumes without being prepared again.
		if( mediaPlayer == null ) {
			if( mManager != null ) {
				mManager.stopAll();
			}
			// If the file is missing, no player is made and the view stays paused.
			if( !new File(mPath).exists() ) {
				Utils.showMessage(mContext.getString(R.string.play_error), mContext);
				return;
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(mPath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completeListener);
			mediaPlayer.prepare();
			// The seek bar range is the duration in ms.
			int total = mediaPlayer.getDuration();
			mSeek.setMax(total);
			mTotal.setText(formatTime(total));
		}
		mediaPlayer.start();
		isPaused = false;
		// This starts the progress loop at once instead of waiting 100 ms.
		myHandler.sendEmptyMessage(PROGRESS_CHANGED);
		updateViews();
	}

	private void pausePlay() {
		if( mediaPlayer != null ) {
			mediaPlayer.pause();
		}
		isPaused = true;
		// The position is kept, and only the progress updates stop.
		myHandler.removeMessages(PROGRESS_CHANGED);
		updateViews();
	}

	/**
	 * Resets the player to the start and frees it. Safe to call when nothing is playing.
	 */
	private void stopPlay() {
		isPaused = true;
		myHandler.removeMessages(PROGRESS_CHANGED);
		mSeek.setProgress(0);
		mDuration.setText(formatTime(0));
		if( mediaPlayer != null ) {
			try {
				// stop throws when the player never reached a playable state, such as after a
				// failed prepare. release still runs.
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		updateViews();
	}

	public void stopPlayAndRecord() {
		stopRecord();
		stopPlay();
	}

	private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			stopPlay();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			if( fromUser && mediaPlayer != null ) {
				// Only user drags seek. The handler's own setProgress calls come with fromUser
				// false, so they do not feed back into seekTo.
				mediaPlayer.seekTo(progress);
				mDuration.setText(formatTime(progress));
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
			if( mTrackingTouchListener != null ) {
				mTrackingTouchListener.onTouchChange(AudioView.this, true);
			}
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			if( mTrackingTouchListener != null ) {
				mTrackingTouchListener.onTouchChange(AudioView.this, false);
			}
		}
	};

	// Played time every 100 ms while playing, recorded time every second while recording
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				if( mediaPlayer != null ) {
					// The loop reschedules itself only while a player exists. stopPlay nulls the
					// player and removes pending ticks.
					int position = mediaPlayer.getCurrentPosition();
					mSeek.setProgress(position);
					mDuration.setText(formatTime(position));
					this.sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
				}
				break;
			case RECORD_CHANGED:
				mRecordTime++;
				// mRecordTime counts seconds, and formatTime takes milliseconds.
				mRecDuration.setText(formatTime(mRecordTime * 1000));
				// The recording stops itself after Utils.RECORD_MAX ticks, and the timer is not
				// rescheduled.
				if( mRecordTime >= Utils.RECORD_MAX ) {
					stopRecord();
				} else {
					this.sendEmptyMessageDelayed(RECORD_CHANGED, 1000);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Minutes and seconds: 3725000 ms shows as "62:05".
	private static String formatTime(int ms) {
		int sec = ms / 1000;
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	/**
	 * Does nothing if the state is unchanged. Disabling hides the buttons, and clicks are ignored.
	 */
	public void setEnable(boolean bEnable) {
		if( mbEnable != bEnable ) {
			mbEnable = bEnable;
			updateViews();
		}
	}

	/**
	 * The file played: the recorded one once a recording is made, else the path given at first.
	 */
	public String getPath() {
		// Until a recording succeeds, this is still the folder path ending in a separator.
		return mPath;
	}

	public void setSeekbarTrackingTouchListener(AudioBarTrackingTouchListener mTrackingTouchListener) {
		// Passing null stops the touch notifications.
		this.mTrackingTouchListener = mTrackingTouchListener;
	}
}
