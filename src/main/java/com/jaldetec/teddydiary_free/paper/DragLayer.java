package com.jaldetec.teddydiary_free.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldetec.teddydiary_free.R;

/**
 * The top layer of a page. It drags a page item, to move it among the others or drop it on a
 * DropTarget (the delete zone), or a tool button, to insert its item where it is dropped. A
 * picture of the dragged view follows the finger; the page scrolls when the finger nears its
 * top or bottom.
 */
public class DragLayer extends FrameLayout implements DragController, DragSource {
	/**
	 * This is the height in pixels of the band at the page's top and bottom where a drag scrolls
	 * the page.
	 */
	private static final int SCROLL_ZONE = 40;

	private DragController.DragListener mListener = null;
	private MediaPaper mMediaPaper = null;
	private PaperManger mPaperManger = null;
	private View mTempView = null;

	private boolean mDragging = false;
	private View mDragView = null;
	private DragSource mDragSource = null;
	private Object mDragInfo = null;
	private int mDragAction;
	private ImageView mDragImage = null;
	private DropTarget mLastTarget = null;
	private int mTouchOffsetX;
	private int mTouchOffsetY;
	private int mLastX;
	private int mLastY;
	private int[] mLocation = new int[2];
	private int[] mLayerLocation = new int[2];

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragController.DragListener l) {
		mListener = l;
	}

	public void setMediaPaper(MediaPaper paper) {
		mMediaPaper = paper;
	}

	public void setPaperManger(PaperManger manager) {
		mPaperManger = manager;
	}

	public void setTempView(View view) {
		mTempView = view;
	}

	/**
	 * Starts dragging v from the last touch point; the view under the finger gets a cancel.
	 * Without a source this layer is the source, and the dragged view is the drag info.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		mDragView = v;
		mDragSource = (source != null) ? source : this;
		mDragInfo = (dragInfo != null) ? dragInfo : v;
		mDragAction = dragAction;

		// The bitmap is at least 1x1, since createBitmap throws on a zero width or height, as for
		// a view not yet laid out.
		Bitmap bmp = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		mDragImage = new ImageView(getContext());
		mDragImage.setImageBitmap(bmp);
		// The picture is half transparent (160 of 255), so the page shows through it.
		mDragImage.setAlpha(160);
		Rect r = getRectInLayer(v);
		// This is where in the view the finger grabbed it, so the picture does not jump: a touch
		// at (50,30) on a view at (40,10) gives (10,20).
		mTouchOffsetX = mLastX - r.left;
		mTouchOffsetY = mLastY - r.top;
		addView(mDragImage, new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight(), Gravity.LEFT | Gravity.TOP));
		moveDragImage();

		if (dragAction == PaperUtils.DRAG_ACTION_VIEW) {
			// The item stays in the layout, only hidden, so the page does not close the gap;
			// endDrag shows it again.
			v.setVisibility(View.INVISIBLE);
		}

		long now = SystemClock.uptimeMillis();
		// The children saw the down that began this drag; the cancel ends their gesture, so none
		// of them acts on the later up, for example as a click.
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mLastX, mLastY, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();

		// From here on every touch event goes to the drag and none reaches the children.
		mDragging = true;
		if (mListener != null) {
			mListener.onDragStart(v, mDragSource, mDragInfo, dragAction);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The touch point is stored for every event, dragging or not, because startDrag reads it.
		mLastX = (int) ev.getX();
		mLastY = (int) ev.getY();
		if (!mDragging) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && mMediaPaper != null && mMediaPaper.isEditMode()) {
				// In edit mode, a down away from the focused text box closes its keyboard before
				// the children see the touch.
				editTextLoseFocus(mLastY);
			}
			return super.dispatchTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			moveDragImage();
			DropTarget target = findDropTarget(this, mLastX, mLastY);
			// Enter and exit are sent only when the target under the finger changes; the same
			// target gets onDragOver instead.
			if (target != mLastTarget) {
				if (mLastTarget != null) {
					mLastTarget.onDragExit(mDragSource, mLastX, mLastY, mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				if (target != null) {
					target.onDragEnter(mDragSource, mLastX, mLastY, mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				mLastTarget = target;
			} else if (target != null) {
				target.onDragOver(mDragSource, mLastX, mLastY, mTouchOffsetX, mTouchOffsetY, mDragInfo);
			}
			// Away from every target, the item moves on the page instead.
			if (target == null) {
				moveOnPaper();
			}
			break;
		case MotionEvent.ACTION_UP:
			// drop must run before endDrag, which clears mDragView and removes the temp view that
			// drop still uses.
			drop();
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the drag without a drop; an item already moved on the page stays where
			// it was moved.
			endDrag();
			break;
		}
		return true;
	}

	private void moveDragImage() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDragImage.getLayoutParams();
		lp.leftMargin = mLastX - mTouchOffsetX;
		lp.topMargin = mLastY - mTouchOffsetY;
		mDragImage.setLayoutParams(lp);
	}

	/**
	 * Over the page the dragged item (or the tool button's temp view) moves to where the finger
	 * points.
	 */
	private void moveOnPaper() {
		Rect page = getRectInLayer(findViewById(R.id.scrollview));
		// Each move event inside the band scrolls the page by one step.
		if (mLastY < page.top + SCROLL_ZONE) {
			mPaperManger.handleScroll(PaperUtils.SCROLL_UP);
		} else if (mLastY > page.bottom - SCROLL_ZONE) {
			mPaperManger.handleScroll(PaperUtils.SCROLL_DOWN);
		}

		View moving = (mDragAction == PaperUtils.DRAG_ACTION_VIEW) ? mDragView : mTempView;
		// moving is null for a tool-button drag with no temp view set.
		if (moving == null || !page.contains(mLastX, mLastY)) {
			return;
		}
		int pos = getInsertPos(moving);
		// The view moves only when its position changes, not on every move event.
		if (getPaperView().indexOfChild(moving) != pos) {
			mPaperManger.moveView(moving, pos);
			if (moving == mTempView) {
				// The temp view is on the page now, so dropToolButton may insert the item there.
				PaperManger.first = 1;
			}
		}
	}

	// the position among the other views the finger points at: after each one whose middle is above it
	private int getInsertPos(View moving) {
		LinearLayout paper = getPaperView();
		// Child tops are relative to paperView, so the finger's y is converted into the same
		// coordinates.
		int y = mLastY - getRectInLayer(paper).top;
		int pos = 0;
		for (int i = 0; i < paper.getChildCount(); i++) {
			View child = paper.getChildAt(i);
			// Skipping the moving view keeps pos the same wherever it sits: other items with
			// middles at 50 and 150 and y at 120 give pos 1.
			if (child != moving && child.getTop() + child.getHeight() / 2 < y) {
				pos++;
			}
		}
		return pos;
	}

	private void drop() {
		DropTarget target = findDropTarget(this, mLastX, mLastY);
		boolean bDropped = false;
		if (target != null) {
			target.onDragExit(mDragSource, mLastX, mLastY, mTouchOffsetX, mTouchOffsetY, mDragInfo);
			if (target.acceptDrop(mDragSource, mLastX, mLastY, mTouchOffsetX, mTouchOffsetY, mDragInfo)) {
				target.onDrop(mDragSource, mLastX, mLastY, mTouchOffsetX, mTouchOffsetY, mDragInfo);
				bDropped = true;
			}
		}
		// The source is told even when nothing took the drop; target is null then.
		mDragSource.onDropCompleted((View) target, bDropped);

		// A tool button dropped on the page rather than on a target adds its item.
		if (mDragAction == PaperUtils.DRAG_ACTION_TOOLBUTTON && target == null) {
			dropToolButton();
		}
	}

	/**
	 * A page item dropped on a target that accepts it (the delete zone) is deleted.
	 */
	public void onDropCompleted(View target, boolean success) {
		if (success && mDragAction == PaperUtils.DRAG_ACTION_VIEW) {
			mPaperManger.deleteView(mDragView);
		}
	}

	/**
	 * A tool button dropped on the page: its item goes where the temp view was, or, dropped on a
	 * text box, into the text, which is split there. MediaPaper then asks for the file.
	 */
	private void dropToolButton() {
		LinearLayout paper = getPaperView();
		// Nothing is added unless the temp view reached the page and the finger is still over the
		// page.
		if (PaperManger.first == 0 || !getRectInLayer(findViewById(R.id.scrollview)).contains(mLastX, mLastY)) {
			return;
		}
		View under = null;
		int y = mLastY - getRectInLayer(paper).top;
		for (int i = 0; i < paper.getChildCount(); i++) {
			View child = paper.getChildAt(i);
			// The last child spanning y wins; the temp view is skipped because it is about to be
			// removed.
			if (child != mTempView && y >= child.getTop() && y < child.getBottom()) {
				under = child;
			}
		}
		// This is y inside the child under the finger; it picks the split line of a text box.
		int yInText = (under != null) ? mLastY - getRectInLayer(under).top : 0;

		// The temp view's place is read before it is removed; it is where the item goes when no
		// text box is split.
		int pos = paper.indexOfChild(mTempView);
		paper.removeView(mTempView);
		if (under instanceof EditText) {
			pos = mPaperManger.splitEditTextForTollbarDrag((EditText) under, yInText);
		}
		mMediaPaper.setmInertPos(pos);
		// The temp view's tag names the kind of item, as PaperManger.addTempView sets it.
		mMediaPaper.addViewByNameForDrag((PaperUtils.childViewData) mTempView.getTag());
	}

	private void endDrag() {
		mDragging = false;
		if (mDragView != null) {
			mDragView.setVisibility(View.VISIBLE);
			mDragView = null;
		}
		// The temp view leaves the page whether or not the drop used it.
		if (mTempView != null && mTempView.getParent() != null) {
			((ViewGroup) mTempView.getParent()).removeView(mTempView);
		}
		mLastTarget = null;
		removeView(mDragImage);
		mDragImage = null;
		if (mListener != null) {
			mListener.onDragEnd();
		}
	}

	private DropTarget findDropTarget(ViewGroup group, int x, int y) {
		// Children are checked last drawn first, so a target drawn above another one wins.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			// The drag picture lies under the finger and is skipped; hidden views, such as the
			// delete zone between drags, take no drop.
			if (child.getVisibility() != View.VISIBLE || child == mDragImage) {
				continue;
			}
			if (child instanceof DropTarget && getRectInLayer(child).contains(x, y)) {
				return (DropTarget) child;
			}
			if (child instanceof ViewGroup) {
				DropTarget target = findDropTarget((ViewGroup) child, x, y);
				if (target != null) {
					return target;
				}
			}
		}
		return null;
	}

	private Rect getRectInLayer(View v) {
		// Both locations are read again on each call, because views move as the page scrolls;
		// their difference puts v in this layer's coordinates.
		getLocationInWindow(mLayerLocation);
		v.getLocationInWindow(mLocation);
		int left = mLocation[0] - mLayerLocation[0];
		int top = mLocation[1] - mLayerLocation[1];
		return new Rect(left, top, left + v.getWidth(), top + v.getHeight());
	}

	private LinearLayout getPaperView() {
		return (LinearLayout) findViewById(R.id.paperView);
	}

	/**
	 * A text box that has the focus loses it, with the keyboard, when y (in this layer) is not on
	 * it.
	 */
	public void editTextLoseFocus(int y) {
		View focus = findFocus();
		if (focus instanceof EditText) {
			Rect r = getRectInLayer(focus);
			// bottom is exclusive, as in Rect.contains.
			if (y < r.top || y >= r.bottom) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				mMediaPaper.setOtherFocus();
			}
		}
	}

	/**
	 * A tap at y (in this layer) on the page below its last item: hides a picture's stretch
	 * handles if one shows them, else goes to the last text box, or adds one when the page does
	 * not end with one. bFocus gives that text box the focus and the keyboard.
	 */
	public void createNewEditTextForClick(int y, boolean bFocus) {
		if (mDragging || mPaperManger == null) {
			return;
		}
		LinearLayout paper = getPaperView();
		Rect page = getRectInLayer(findViewById(R.id.scrollview));
		int count = paper.getChildCount();
		if (y < page.top || y >= page.bottom
				|| (count > 0 && y - getRectInLayer(paper).top < paper.getChildAt(count - 1).getBottom())) {
			return;
		}
		// While stretch handles show, the tap only hides them.
		if (mPaperManger.isViewFocusMode()) {
			mPaperManger.ClearAllNeedFocusViewFocus();
			return;
		}

		View last = (count > 0) ? paper.getChildAt(count - 1) : null;
		if (!(last instanceof EditText)) {
			// AddViewFirst focuses the new box and shows the keyboard; AddViewLoad only adds it.
			mPaperManger.addView(mPaperManger.createNewView("editview", null, -1, -1, -1, -1),
					bFocus ? PaperUtils.AddViewFirst : PaperUtils.AddViewLoad, -1);
		} else if (bFocus) {
			EditText edit = (EditText) last;
			edit.requestFocus();
			// The cursor goes to the end of the text.
			edit.setSelection(edit.length());
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edit, 0);
		}
	}
}
