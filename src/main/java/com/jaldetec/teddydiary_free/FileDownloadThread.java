/*
 * Fetches one inclusive byte range of a URL by sending an HTTP Range header, and writes the bytes
 * at the same offset in the file. isFinished and getDownloadSize report its progress.
 */
package com.jaldetec.teddydiary_free;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the byte range start..end of a URL into its place in a file.
 */
public class FileDownloadThread extends Thread {
	private static final int BUFFER_SIZE = 1024;
	private URL url;
	private File file;
	private int startPosition;
	private int endPosition;
	private int curPosition;
	private boolean finished = false;
	private int downloadSize = 0;

	public FileDownloadThread(URL url, File file, int startPosition, int endPosition) {
		this.url = url;
		this.file = file;
		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}

	@Override
	public void run() {
		byte[] buf = new byte[BUFFER_SIZE];
		try {
			URLConnection con = url.openConnection();
			con.setAllowUserInteraction(true);
			// Both ends are inclusive, so 0-1023 asks for 1024 bytes.
			con.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);
			RandomAccessFile fos = new RandomAccessFile(file, "rw");
			// Writing starts at startPosition. Mode "rw" creates the file if it is missing.
			fos.seek(startPosition);
			BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
			// The loop stops once curPosition passes endPosition or the stream ends. The last read
			// can carry curPosition beyond endPosition.
			while (curPosition <= endPosition) {
				int len = bis.read(buf, 0, BUFFER_SIZE);
				if (len == -1) {
					break;
				}
				fos.write(buf, 0, len);
				curPosition = curPosition + len;
				downloadSize += len;
			}
			bis.close();
			fos.close();
		} catch (IOException e) {
			// Errors are only logged. downloadSize then counts just the bytes written before the
			// failure.
			Utils.outLog("FileDownloadThread", e.toString());
		}
		// A failed download is finished too, so the waiting loop ends.
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getDownloadSize() {
		return downloadSize;
	}
}
