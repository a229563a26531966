/*
 * Holds one comment and parses its creation time from text once, at construction.
 */
package com.jaldetec.oopass.cuckoo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CuckooComment {

	private static final String TAG = "CuckooComment";
	private String mCommentId;
	private String mUserId;
	private String mArticleId;
	private String mComment;
	private Date mCreatedTime;
		
	public CuckooComment(String commentId, String userId, String articleId, String comment, String createdTime) {
		mCommentId = commentId;
		mUserId = userId;
		mArticleId = articleId;
		mComment = comment;
		
		// Uses the same lenient pattern as the article class; text that fails to parse leaves the
		// creation time null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
		try {
			mCreatedTime = dateFormat.parse(createdTime);
		} catch (ParseException e) {
			mCreatedTime = null;
		}		
	}
	
	public String getCommentId() {
		return mCommentId;
	}
	
	public String getUserId() {
		return mUserId;
	}

	public String getArticleId() {
		return mArticleId;
	}
	
	public String getComment() {
		return mComment;
	}
	
	/**
	 * Returns the time parsed in the constructor, or null if parsing failed.
	 */
	public Date getDate() {
		return mCreatedTime;
	}
}
