/*
 * Receives upload progress; FileUploader calls call() every getInterval() milliseconds and divides
 * the bytes sent since the last call by that interval to get bytes per second.
 */
package com.jaldetec.oopass.core.utilities;

public abstract class OnUploadProgressListener {

	public static final int   DEFAULT_INTERVAL = 200;
	
	private int mInterval;
	
	public OnUploadProgressListener(int interval) {
		mInterval = interval;
	}
	
	public OnUploadProgressListener() {
		mInterval = DEFAULT_INTERVAL;
	}
	
	public abstract void call(long total, long sent, float speed);
	
	public int getInterval() {
		return mInterval;
	}
}
