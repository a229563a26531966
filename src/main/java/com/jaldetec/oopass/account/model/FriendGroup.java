/*
 * A pair of a friend group's ID and name, set once in the constructor and only read afterwards.
 */
package com.jaldetec.oopass.account.model;

public class FriendGroup {

	private String mGroupId;
	private String mGroupName;

	public FriendGroup(String groupId, String groupName) {
		mGroupId = groupId;
		mGroupName = groupName;
	}
	
	public String getGroupId() {
		return mGroupId;
	}
	
	public String getGroupName() {
		return mGroupName;
	}
}
