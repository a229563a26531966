package com.jaldetec.oopass.core;

/**
 * Error codes shared by every OoPass module: the ones the core raises itself.
 */
public class OoPassErrors {

	/**
	 * Codes and messages come in pairs; each message belongs to the code declared just above it.
	 */
	public static final int NETWORK_ERROR_CODE = 202;
	public static final String NETWORK_ERROR_MESSAGE = "network error";
	
	public static final int SERVER_INTERNAL_ERROR_CODE = 300;
	public static final String SERVER_INTERNAL_ERROR_MESSAGE = "server internal error";
	
	public static final int HTTP_NOT_FOUND_CODE = 404;
	public static final String HTTP_NOT_FOUND_MESSAGE = "HTTP 404 error";
}
