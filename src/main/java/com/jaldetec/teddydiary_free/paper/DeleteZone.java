package com.jaldetec.teddydiary_free.paper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jaldetec.teddydiary_free.R;

/**
 * The trash target of the page. It shows while a page item is dragged and accepts only a page
 * item; the DragLayer then deletes that item from the page, with its file.
 */
public class DeleteZone extends ImageView implements DropTarget, DragController.DragListener {
	private DragController mDragController;
	private View mDragView = null;   // the page item being dragged

	public DeleteZone(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragController(DragController dragController) {
		mDragController = dragController;
	}

	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// mDragView is set only by a page-item drag in onDragStart, so a tool-button drag is never
		// accepted.
		return mDragView != null;
	}

	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// The icon is tinted while the finger is over it; onDragExit and onDragEnd clear the tint.
		setColorFilter(getResources().getColor(R.color.delete_color_filter), PorterDuff.Mode.SRC_ATOP);
	}

	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		clearColorFilter();
	}

	/**
	 * The DragLayer deletes the item (view, data, file) once acceptDrop has said yes.
	 */
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	/**
	 * Only a page item can be deleted; a tool button dragged onto the page is not.
	 */
	public void onDragStart(View dragSrc, DragSource dragSource, Object dragInfo, int dragAction) {
		if (dragAction == PaperUtils.DRAG_ACTION_VIEW) {
			mDragView = dragSrc;
			setVisibility(View.VISIBLE);
		}
	}

	public void onDragEnter() {
	}

	public void onDragExit() {
	}

	public void onDragEnd() {
		// The reset makes the next drag unacceptable until onDragStart sees a page item; the zone
		// stays hidden until then.
		mDragView = null;
		clearColorFilter();
		setVisibility(View.GONE);
	}
}
