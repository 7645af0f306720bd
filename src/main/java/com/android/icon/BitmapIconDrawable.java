/*
 * Wraps an already-rendered bitmap as a drawable whose intrinsic and minimum sizes are both the
 * bitmap's own width and height.
 */
package com.android.icon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class BitmapIconDrawable extends Drawable {
    private Bitmap bitmap;

    BitmapIconDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Draws at the canvas origin with no paint and ignores the drawable's bounds, so any
        // placement has to come from the canvas transform.
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
    }

    @Override
    public final int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public final int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public final int getMinimumHeight() {
        return bitmap.getHeight();
    }

    @Override
    public final int getMinimumWidth() {
        return bitmap.getWidth();
    }

    /**
     * Always reports translucent, and the alpha and colour filter setters below have no effect on
     * drawing.
     */
    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }
}
