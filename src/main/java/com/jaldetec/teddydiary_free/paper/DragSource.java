/*
 * Told the target view when a drop completes and whether it succeeded.
 */
package com.jaldetec.teddydiary_free.paper;

import android.view.View;

public interface DragSource {
    void onDropCompleted(View target, boolean success);
}
