package com.jaldetec.oopass.account.model;

import java.util.Date;

/**
 * The information of a user.
 * 
 *
 */
public class UserInfo {

	/**
	 * User ID and email have no setters, so they are fixed at construction.
	 */
	private String mUserId;
	private String mEmail;
	private String mAlias;
	private Date mBirthday;
	private Gender mGender;
	private String mUserSignature;
	
	/**
	 * Create a new UserInfo instance.
	 * @param userId User ID, which uniquely identifies a user.
	 * @param email Email, with which a user registers and uses for login.
	 * @param alias User's alias name.
	 * @param birthday User's birthday.
	 * @param gender User's gender.
	 * @param userSignature User's signature in the timeline.
	 */
	public UserInfo(String userId, String email, String alias, Date birthday, Gender gender,
			String userSignature) {
		mUserId = userId;
		mEmail = email;
		mAlias = alias;
		// The Date is stored by reference, so later changes to the caller's Date object also
		// change this birthday.
		mBirthday = birthday;
		mGender = gender;
		mUserSignature = userSignature;
	}
	
	/**
	 * Create a new UserInfo instance.
	 * @param alias User's alias name.
	 * @param birthday User's birthday.
	 * @param gender User's gender.
	 * @param userSignature User's signature in the timeline.
	 */
	public UserInfo(String alias, Date birthday,  Gender gender,
			String userSignature) {
		// User ID and email stay null here, so getUserId and getEmail return null for instances
		// built this way.
		mAlias = alias;
		mBirthday = birthday;
		mGender = gender;
		mUserSignature = userSignature;
	}

	/**
	 * @return User ID, which uniquely identifies a user.
	 */
	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * @return Email, with which a user registers and uses for login.
	 */
	public String getEmail() {
		return mEmail;
	}
	
	/**
	 * @return User's alias name.
	 */
	public String getAlias() {
		return mAlias;
	}
	
	/**
	 * Set User's alias name.
	 * @param alias User's alias name.
	 */
	public void setAlias(String alias) {
		mAlias = alias;
	}
	
	/**
	 * @return User's birthday.
	 */
	public Date getBirthday() {
		return mBirthday;
	}
	
	/**
	 * Set User's birthday.
	 * @param birthday User's birthday.
	 */
	public void setBirthday(Date birthday) {
		mBirthday = birthday;
	}
	
	/**
	 * @return User's gender.
	 */
	public Gender getGender() {
		return mGender;
	}
	
	/**
	 * Set User's gender.
	 * @param gender User's gender.
	 */
	public void setGender(Gender gender) {
		mGender = gender;
	}

	/**
	 * @return User's signature in the timeline.
	 */
	public String getUserSignature() {
		return mUserSignature;
	}
	
	/**
	 * Set User's signature in the timeline.
	 * @param userSignature User's signature in the timeline.
	 */
	public void setUserSignature(String userSignature) {
		mUserSignature = userSignature;
	}
}
