package com.jaldetec.oopass.core;

import android.content.Context;

/**
 * Base for module clients. The module name passed in becomes the last path segment of
 * WEB_SERVICE_URL_PREFIX.
 */
public class OoPassClient {
	
	private static final String TAG = "OoPassClient";
	private static final String RELEASE_WEB_SERVICE_URL_PREFIX = "http://www.webservice.example:8080/";
	private static final String DEBUG_WEB_SERVICE_URL_PREFIX = "http://10.135.63.30:7500/";
	protected final String WEB_SERVICE_URL_PREFIX;
	protected Context mContext; // The current context.
	protected OoPassSession mSession; // Current session.
	protected final boolean mDebug;
	
	protected OoPassClient(Context context, String mod) {
		this(context, false, mod);
	}
	
	protected OoPassClient(Context context, boolean debug, String mod) {
		mDebug = debug;
		mContext = context;
		// The debug branch ignores the oopass.url property; only the release branch reads it.
		if (debug) {
			// For mod "account" this gives the debug prefix followed by "account/".
			WEB_SERVICE_URL_PREFIX = DEBUG_WEB_SERVICE_URL_PREFIX + mod + "/";
		} else {
			// The system property "oopass.url" points the clients at another web service, e.g. one on this machine.
			WEB_SERVICE_URL_PREFIX = System.getProperty("oopass.url", RELEASE_WEB_SERVICE_URL_PREFIX) + mod + "/";
		}
	}
	
	/**
	 * Initialize a new OoPassClient. 
	 * @param context Current context.
	 * @param session Session for security purposes. Can be null if user didn't login.
	 */
	protected OoPassClient(Context context, OoPassSession session, String mod) {
		this(context, session, false, mod);
	}
	
	protected OoPassClient(Context context, OoPassSession session, boolean debug, String mod) {
		this(context, debug, mod);
		// The delegated constructor leaves the session null, so it is set afterwards.
		mSession = session;
	}
	
	/**
	 * Set the security session of current login user.
	 * @param session
	 */
	public void setSession(OoPassSession session) {
		mSession = session;
	}
	
	/**
	 * Get the security session of current login user. If no
	 * user has logged in or logged out, return null.
	 * @return
	 */
	public OoPassSession getSession() {
		return mSession;
	}
}
