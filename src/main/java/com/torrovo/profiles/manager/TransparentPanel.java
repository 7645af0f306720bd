/*
 * Draws a linear layout on a rounded, translucent dark panel with a white outline, which is
 * painted behind its child views.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {
    private Paint fillPaint;
    private Paint strokePaint;

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(); 
        // An alpha of 225 out of 255 keeps the fill slightly see-through.
        fillPaint.setARGB(225, 75, 75, 75); 
        fillPaint.setAntiAlias(true); 
        strokePaint = new Paint(); 
        strokePaint.setARGB(255, 255, 255, 255); 
        strokePaint.setAntiAlias(true); 
        strokePaint.setStyle(Paint.Style.STROKE); 
        strokePaint.setStrokeWidth(2);
    }

    /**
     * The fill and the 2-pixel outline are drawn first with a corner radius of 5.
     * super.dispatchDraw then paints the children on top of them.
     */
    @Override 
    protected void dispatchDraw(Canvas canvas) {
        RectF rect = new RectF();
        rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rect, 5, 5, fillPaint); 
        canvas.drawRoundRect(rect, 5, 5, strokePaint);

        super.dispatchDraw(canvas); 
    }
}
