/*
 * Adds article-specific error codes to the shared OoPassErrors set, each code paired with its
 * message.
 */
package com.jaldetec.oopass.cuckoo;

import com.jaldetec.oopass.core.OoPassErrors;

public class CuckooErrors extends OoPassErrors {

	public static final int ARTICLE_NOT_FOUND_CODE   = 160;
	public static final String ARTICLE_NOT_FOUND_MESSAGE = "Article not found";
	
	public static final int NO_RIGHTS_CODE   = 161;
	public static final String NO_RIGHTS_MESSAGE = "No rights to read the article";
}
