/*
 * Holds one article's metadata and fetches its files over HTTP. The constructors chain from the
 * ten-argument form down to the four-argument one, which makes the URL end in a slash and parses
 * the modified date. getArticle() and getInnerFile() append a file name to that URL, issue a GET
 * and hand back the response body stream. Transport failures become network errors, and a non-200
 * status or a missing body becomes a server error.
 */
package com.jaldetec.oopass.cuckoo;

import android.util.Log;

import com.jaldetec.oopass.core.OoPassErrors;
import com.jaldetec.oopass.core.OoPassException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CuckooArticle {

	private static final String TAG = "CuckooArticle";
	private String mUserId;
	private String mArticleId;
	private String mUrl;
	private String mTitle;
	private Date   mLastModified;
	private int mForwardCount;
	private int mCommentCount;
	private int mVoteCount;
	private String mForwardArticleId;
	private boolean mAllowComment;

	
	/**
	 * Sets the counters, comment flag and forward ID after the shorter constructors have set ID,
	 * URL, title, date and user.
	 */
	public CuckooArticle(String userId, String articleId, String url, String title, String lastModified, 
			             int forwardCount, int commentCount, int voteCount, boolean allowComment, String forwardArticleId) {
		this(userId, articleId, url, title, lastModified);
		mForwardCount = forwardCount;
		mCommentCount = commentCount;
		mVoteCount = voteCount;
		mAllowComment = allowComment;
		mForwardArticleId = forwardArticleId;
	}
	
	public CuckooArticle(String userId, String articleId, String url, String title, String lastModified) {
		this(articleId, url, title, lastModified);
		mUserId = userId;
	}
	
	public CuckooArticle(String articleId, String url, String title, String lastModified) {
		mArticleId = articleId;
		mUrl = url;
		mTitle = title;
		// The trailing slash lets the fetch methods append a name directly: "x/a1" becomes "x/a1/"
		// and then "x/a1/abstract.html".
		if (mUrl != null && !mUrl.endsWith("/"))
			mUrl += "/";
		
		// Single-letter fields accept both unpadded and zero-padded numbers when parsing; text
		// that does not match leaves the date null instead of failing construction.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
		try {
			mLastModified = dateFormat.parse(lastModified);
		} catch (ParseException e) {
			mLastModified = null;
		}
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getId() {
		return mArticleId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public Date getLastModified() {
		return mLastModified;
	}
	
	public int getForwardCount() {
		return mForwardCount;
	}
	
	public int getCommentCount() {
		return mCommentCount;
	}
	
	public int getVoteCount() {
		return mVoteCount;
	}
	
	public boolean getAllowComment() {
		return mAllowComment;
	}
	
	public String getForwardArticleId() {
		return mForwardArticleId;
	}
	
	/**
	 * The returned body stream is handed to the caller still open; the client's connection manager
	 * is shut down here only on the non-200 path.
	 */
	public InputStream getArticle() throws OoPassException {
		
		// A null URL can only come from the constructor argument; it is reported as an unchecked
		// NullPointerException, not as an OoPassException.
		if (mUrl == null) {
			throw new NullPointerException("Fail to locate URL");
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(mUrl + "abstract.html");
		HttpResponse response;
		
		// Protocol and I/O failures map to the same network error, with the original exception
		// kept as the cause.
		try {
		    response = httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		} catch (IOException e) {
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		}
		
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			HttpEntity entity = response.getEntity();
	        InputStream instream;
			try {
				// An IllegalStateException from getContent() is rethrown unchecked, while an I/O
				// failure is reported as a network error.
				instream = entity.getContent();
			} catch (IllegalStateException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE);
			}
	        // A 200 response without a body stream is treated as a server-side error.
	        if (instream != null)
	        	return instream;
	        else
	        	throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
		}
		else 
		{
			// Logs the failing status, releases the client's connections, then reports a server
			// error to the caller.
			Log.d(TAG, "Fail to get " + mUrl + ". Http response status code: " +
					  response.getStatusLine().getStatusCode());
			httpclient.getConnectionManager().shutdown();
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
		}
	}
	
	/**
	 * Follows the same request and error mapping as getArticle() but for any path under the
	 * article URL; "img/1.png" fetches mUrl + "img/1.png".
	 */
	public InputStream getInnerFile(String fileName) throws OoPassException {

		if (mUrl == null) {
			throw new NullPointerException("Fail to locate URL");
		}

		String url = mUrl + fileName;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		} catch (IOException e) {
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		}

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			InputStream instream;
			try {
				instream = entity.getContent();
			} catch (IllegalStateException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE);
			}
			if (instream != null)
				return instream;
			else
				throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
		} else {
			Log.d(TAG, "Fail to get " + url + ". Http response status code: "
					+ response.getStatusLine().getStatusCode());
			httpclient.getConnectionManager().shutdown();
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
		}
	}
}
