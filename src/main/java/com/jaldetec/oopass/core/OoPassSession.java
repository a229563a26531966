package com.jaldetec.oopass.core;

/**
 * OoPass Framework's OoPassSession for Application. 
 * 
 * For better security, for each method invocation who requires Session
 * will be checked with session information. Normally method will throw
 * exception if session is not longer valid.
 * 
 */
public class OoPassSession {

	/**
	 * sid is added to the request parameters, while skey is only mixed into the signature and is
	 * never added as a parameter.
	 */
	private String mUserId;
	private String mEmail;
	private String mSid;
	private String mSkey;
	
	/**
	 * Create a instance of Session.
	 * @param userId
	 * @param email
	 * @param sid
	 * @param skey
	 */
	public OoPassSession(String userId, String email, String sid, String skey) {
		mUserId = userId;
		mEmail = email;
		mSid = sid;
		mSkey = skey;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getSid() {
		return mSid;
	}
	
	public String getSkey() {
		return mSkey;
	}

}
