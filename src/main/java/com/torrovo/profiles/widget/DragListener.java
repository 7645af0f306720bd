/*
 * Callbacks a DragNDropListView uses to veto, start and end row drags.
 */
package com.torrovo.profiles.widget;

import android.view.View;

public interface DragListener {
    void onDragStart(View view);
    void onDragEnd(View view, boolean dragSuccessful);
    boolean canDrag(View view);
}
