package com.jaldetec.oopass.account.model;

/**
 * Codes run from 0 to MAX without gaps, so a value outside that range is no known relationship.
 * MAX must move if a code is added after FRIEND.
 */
public class UserRelationship {

	/**
	 * Stranger
	 */
	public static final int STRANGER = 0;
	/**
	 * Follow
	 */
	public static final int FOLLOW = 1;
	/**
	 * Fan
	 */
	public static final int FAN = 2;
	/**
	 * Friend
	 */
	public static final int FRIEND = 3;
	/**
	 * Max relationship code
	 */
	public static final int MAX = FRIEND;
}
