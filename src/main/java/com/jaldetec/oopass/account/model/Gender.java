/*
 * The two values a UserInfo's gender field can hold.
 */
package com.jaldetec.oopass.account.model;

public enum Gender {
	Male,
	Female
}
