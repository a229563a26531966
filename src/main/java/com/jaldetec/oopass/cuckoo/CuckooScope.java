/*
 * Visibility levels as ordered ints, PRIVATE 0 through MAX.
 */
package com.jaldetec.oopass.cuckoo;

public class CuckooScope {
	
	public static final int PRIVATE = 0;
	public static final int LIMIT = 1;
	public static final int PUBLIC = 2;
	public static final int MAX = PUBLIC;
}
