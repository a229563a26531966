package com.jaldetec.oopass.core.utilities;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Streams a file or stream to a URL in one POST and reports progress on a background timer. A
 * given input stream is read to its end and never closed here; a file opened here is closed by
 * upload().
 */
public class FileUploader {

	public static final String TAG = "FileUploader";
	private InputStream mInputStream;
	private String mUploadUrl;
	private long mLength;
	private volatile int mSentBytes; // Read by the progress timer's thread
	private boolean mCloseStream; // True when the stream was opened here from a file name
	
	/**
	 * A length of -1 means unknown; upload() then reads the whole stream into memory first to
	 * measure it.
	 */
	public FileUploader(InputStream inputStream, long length, String url) {
		mInputStream = inputStream;
		mUploadUrl = url;
		mLength = length;
	}
	
	public FileUploader(InputStream inputStream, String url) {
		this(inputStream, -1, url);
	}
	
	public FileUploader(String fileName, String url) throws FileNotFoundException {
		File file = new File(fileName);
		mInputStream = new FileInputStream(file);
		mUploadUrl = url;
		mLength = file.length();
		mCloseStream = true;
	}
	
	/**
	 * Returns true only on HTTP 200. The stream is consumed, so a second call sends nothing new
	 * (or fails on the closed file) and mSentBytes keeps counting from the first call.
	 */
	public boolean upload(final OnUploadProgressListener listener) throws IOException
	{
		int bytesRead;
		byte[] buffer;
		int maxBufferSize = 4096;		
		
		// Get size if length not specified
		if (mLength == -1) {
			buffer = new byte[maxBufferSize];
			long length = 0;
			// Keep the data read while measuring so it can still be sent
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			while ((bytesRead = mInputStream.read(buffer)) != -1) {
				length += bytesRead;
				data.write(buffer, 0, bytesRead);
			}
			mLength = length;
			// Replaces the consumed stream with the buffered copy so the same bytes can be sent
			// below.
			mInputStream = new ByteArrayInputStream(data.toByteArray());
		}
	
		URL url = new URL(mUploadUrl ); 
		// Open a HTTP connection to the URL
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
	
		conn.setRequestMethod("POST");
	
		conn.setDoOutput(true); // Allow Outputs
		conn.setDoInput(true); // Allow Inputs
		conn.setUseCaches(false); // Don't use a Cached Copy
		// Since we may upload a very large file, chunk the stream
		// Should avoid out of memory error
		conn.setRequestProperty("Content-Length", String.valueOf(mLength));
		// Helps in reducing out of memory errors
		conn.setChunkedStreamingMode(1024 * 1024); // 1MB chunks
	
		conn.connect();
		
		
		OutputStream output = conn.getOutputStream();
		
		Timer timer = null;
		Log.d(TAG, "Upload file length: " + mLength);
		if (listener != null) 
		{
			timer = new Timer(true);
			// Runs on a daemon thread every interval ms, first after one interval, so an upload
			// shorter than that gets no progress call from the timer.
			timer.schedule(new TimerTask() {
				
				long lastSentBytes = 0;
				@Override
				public void run() {
					// Bytes since the last tick scaled to bytes per second; e.g. 51200 bytes in a
					// 200 ms interval gives 256000.
					float speed = (mSentBytes - lastSentBytes) / (float) listener.getInterval() * 1000;
					listener.call(mLength, mSentBytes, speed);
					lastSentBytes = mSentBytes;
				}
			}, listener.getInterval(), listener.getInterval());
		}
		
		buffer = new byte[maxBufferSize];
		try {
			while ((bytesRead = mInputStream.read(buffer)) != -1) 
			{				
				// Counted before the write, so progress can run up to one buffer ahead of what was
				// actually sent.
				mSentBytes += bytesRead;
				output.write(buffer, 0, bytesRead);
				output.flush();
			}
			output.close();
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		} finally {
			// Cancelled on success and on failure alike so the timer thread stops with the upload.
			if (timer != null)
				timer.cancel();
			if (mCloseStream)
				mInputStream.close();
		}

		// Responses from the server (code and message)
		int serverResponseCode = conn.getResponseCode();
		conn.getResponseMessage();
		conn.disconnect();
		Log.d(TAG, "Upload response code: " + serverResponseCode);
		
		boolean ret = false;
		if (serverResponseCode == HttpURLConnection.HTTP_OK) {
			ret = true;
			// A final call with speed 0 marks completion; it is made only on success.
			if (listener != null)
				listener.call(mLength, mSentBytes, 0);
		}

		return ret;
	}
	
	public boolean upload() throws IOException {
		return upload(null);
	}
}
