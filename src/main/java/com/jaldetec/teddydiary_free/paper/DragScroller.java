/*
 * Two callbacks asking an implementer to scroll left or right.
 */
package com.jaldetec.teddydiary_free.paper;

public interface DragScroller {
    void scrollLeft();
    void scrollRight();
}
