package com.jaldetec.oopass.core;

/**
 * An OoPass call that failed: the error code (see {@link OoPassErrors}) and its message.
 */
public class OoPassException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final int mCode;
	
	public OoPassException(int code, String message) {
		super(message);
		mCode = code;
	}
	
	public OoPassException(int code, String message, Throwable cause) {
		super(message, cause);
		mCode = code;
	}
	
	/**
	 * This is the code given to the constructor, to be matched against the constants in
	 * OoPassErrors.
	 */
	public int getCode() {
		return mCode;
	}
}
