/*
 * A ListView whose scrolling can be switched off. While it is off, the list neither takes touches
 * from its children nor acts on moves.
 */
package com.jaldetec.teddydiary_free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The diary list: its scrolling can be held, e.g. while a page is being swiped.
 */
public class MyListView extends ListView {
	private boolean mbScrollable = true;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMyScrollViewScrollableOrNot(boolean bScrollable) {
		mbScrollable = bScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When scrolling is off, super is never asked, so the children keep the whole gesture.
		return mbScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_MOVE is dropped; down, up and other actions still reach super.
		if (!mbScrollable && ev.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
