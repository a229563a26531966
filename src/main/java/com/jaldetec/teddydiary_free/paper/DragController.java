/*
 * Drag-and-drop contract: startDrag begins dragging a view from a DragSource, with a payload and
 * an action of MOVE or COPY. DragListener receives start, enter, exit and end callbacks.
 */
package com.jaldetec.teddydiary_free.paper;

import android.view.View;

public interface DragController {
    public static int DRAG_ACTION_MOVE = 0;
    public static int DRAG_ACTION_COPY = 1;
    public void startDrag (View v, DragSource source, Object dragInfo, int dragAction);
 
    public interface DragListener {
    	void onDragStart(View dragSrc, DragSource dragSource, Object dragInfo, int dragAction);
    	void onDragEnter();
    	void onDragExit();
    	void onDragEnd();
    }
}
