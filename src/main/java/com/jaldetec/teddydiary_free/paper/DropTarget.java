/*
 * Receiving side of a drop: acceptDrop decides whether a drop is taken. The enter, over, exit and
 * drop callbacks each receive the source, coordinates, offsets and payload.
 */
package com.jaldetec.teddydiary_free.paper;

public interface DropTarget {
    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
}
