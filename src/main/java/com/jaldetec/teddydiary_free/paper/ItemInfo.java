/*
 * Plain holder for an item's name, size, id, data string, color and two layout-relation values.
 */
package com.jaldetec.teddydiary_free.paper;

public class ItemInfo {
	int width;
	int height;
	int id;
	String dataStr;
	String name;
	int color;
	int layout_above;
	int layout_below;
	
	public ItemInfo(String name) {
		super();
	    this.name = name;
	}
}
