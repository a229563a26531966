package com.jaldetec.teddydiary_free.paper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * The page's ScrollView. It does not scroll while its MediaPaper says the page is not scrollable
 * (MediaPaper.sketchSetScrollViewScrollableOrNot); touches then go to the children.
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isScrollable() {
		ViewParent parent = getParent();
		// Walks up the parents to the nearest MediaPaper.
		while (parent != null && !(parent instanceof MediaPaper)) {
			parent = parent.getParent();
		}
		// Outside a MediaPaper the view always scrolls.
		return (parent == null) || ((MediaPaper)parent).mbScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isScrollable() && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While held, the touch is not consumed here, so no scroll starts.
		return isScrollable() && super.onTouchEvent(ev);
	}
}
