/*
 * Lets a DragNDropListView's owner accept or refuse dropping one row onto another.
 */
package com.torrovo.profiles.widget;

public interface DropListener {
    boolean canDrop(int dragPosition, int dropPosition);
}
