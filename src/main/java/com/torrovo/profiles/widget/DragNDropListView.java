/*
 * A ListView whose rows can be dragged when a touch starts in the left sixth of its width. On the
 * down event the touched row is copied to a bitmap and shown in a floating window that follows
 * each move event. Any other action removes that window and reports whether a drop is allowed. A
 * DragListener can veto a drag and is told when it starts and ends. A DropListener decides
 * canDrop. The floating image lives in dragImage from creation in onTouchEvent until endDrag
 * releases it.
 */
package com.torrovo.profiles.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private DragListener dragListener;
    private int dragPosition;
    private int dropPosition;
    private ImageView dragImage;
    /**
     * Set so that the touch y minus this value gives the screen y of the dragged row's top edge.
     */
    private int touchOffset;
    private boolean inDragMode;
    
    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * x stays at 0, so the floating image slides only vertically.
     */
    private void updateDragImagePosition(int y) {
        if (dragImage != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragImage.getLayoutParams();
            layoutParams.x = 0;
            layoutParams.y = y - touchOffset;
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(dragImage, layoutParams);
        }
    }

    /**
     * Does nothing when no floating image exists, so a repeated call is harmless. itemIndex counts
     * children from the first visible row, not adapter positions. Clearing the drawable and the
     * field after removing the window leaves the next drag to start fresh.
     */
    private void endDrag(int itemIndex, boolean dropped) {
        if (dragImage != null) {
            if (dragListener != null)
                dragListener.onDragEnd(this.getChildAt(itemIndex), dropped);
            dragImage.setVisibility(GONE);
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragImage);
            dragImage.setImageDrawable(null);
            dragImage = null;
        }
    }

    public final void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public final void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // dragging starts only from the left sixth of the list
        if (action == MotionEvent.ACTION_DOWN
        		&& x < this.getWidth() / 6)
            this.inDragMode = true;

        // Outside drag mode the ListView handles the event normally, including scrolling and
        // clicks.
        if (!this.inDragMode)
            return super.onTouchEvent(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.dragPosition = this.pointToPosition(x, y);
                // When no row is under the finger, no image is made. The later up event then sees
                // an invalid dragPosition and allows no drop.
                if (this.dragPosition == INVALID_POSITION)
                	break;
                int itemIndex = this.dragPosition - this.getFirstVisiblePosition();
                // First the finger's distance below the row top. The next line then subtracts the
                // view's screen offset (rawY - y). For example y=150, top=120 and rawY=400 give
                // 30-250=-220, so y - touchOffset = 370, the row top on screen.
                this.touchOffset = y - this.getChildAt(itemIndex).getTop();
                this.touchOffset -= (int) event.getRawY() - y ;
                // Any image left from an earlier drag is removed before a new one is made, and is
                // reported as not dropped.
                this.endDrag(itemIndex, false);
                View item = this.getChildAt(itemIndex);
                // A drag goes ahead when a row exists and either no DragListener is set or it
                // agrees.
                boolean allowDrag = item != null
                		&& (this.dragListener == null || this.dragListener.canDrag(item));
                if (allowDrag) {
                    // The drawing cache must be enabled for getDrawingCache to give the row's
                    // bitmap.
                    item.setDrawingCacheEnabled(true);
                    if (this.dragListener != null)
                        this.dragListener.onDragStart(item);
                    Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.gravity = Gravity.TOP;
                    layoutParams.x = 0;
                    layoutParams.y = y - this.touchOffset;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    // The overlay takes no focus or touches, so later events still reach this
                    // list. The layout flags let y be given in screen coordinates.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.windowAnimations = 0;
                    Context context = this.getContext();
                    ImageView imageView = new ImageView(context);
                    imageView.setImageBitmap(bitmap);
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(imageView, layoutParams);
                    dragImage = imageView;
                    this.updateDragImagePosition(y);
                } else {
                    // A vetoed drag leaves drag mode, so the rest of the gesture goes to the
                    // ListView.
                    this.inDragMode = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.updateDragImagePosition(y);
                break;
            // Up, cancel and any other action end the drag. The drop row is found at the final
            // touch point.
            default:
                this.inDragMode = false;
                this.dropPosition = this.pointToPosition(x, y);
                boolean allowDrop = this.dropListener != null
                		&& this.dragPosition != INVALID_POSITION
                		&& this.dropPosition != INVALID_POSITION;
                // canDrop is asked only when a DropListener exists and both positions are valid.
                allowDrop = allowDrop && this.dropListener.canDrop(this.dragPosition, this.dropPosition);
                // The child index is recomputed from the current first visible position.
                this.endDrag(this.dragPosition - this.getFirstVisiblePosition(), allowDrop);
                break;
        }
        // In drag mode every event is consumed, so the list neither scrolls nor clicks during a
        // drag.
        return true;
    }
}
