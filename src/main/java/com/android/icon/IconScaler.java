/*
 * Fits a drawable into a square of the platform app icon size and returns either the original
 * drawable or a new bitmap-backed one. The target size is read from resources on first use and
 * cached in static fields. One static canvas, set up for dithering and bitmap filtering, and the
 * static bounds rectangles are shared by every call. Drawables smaller than the target on both
 * axes are centred unscaled. Drawables larger on either axis are shrunk with their aspect ratio
 * kept and then centred. Any other drawable is returned unchanged.
 */
package com.android.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

public final class IconScaler {

    private static int iconWidth = -1;
    private static int iconHeight = -1;

    private static final Paint paint = new Paint();
    private static final Rect tempBounds = new Rect();
    private static final Rect savedBounds = new Rect();
    private static Canvas drawCanvas;

    static {
        drawCanvas = new Canvas();
        drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    public static Drawable scaleIcon(Drawable icon, Context context) {
        // A value of -1 means the size has not been read yet, and both dimensions take the same
        // square dimension.
        if (iconWidth == -1) {
            iconHeight = iconWidth = (int) context.getResources()
                    .getDimension(android.R.dimen.app_icon_size);
        }
        int width = iconWidth;
        int height = iconHeight;

        // A PaintDrawable is given the target as its intrinsic size. Its source size then equals
        // the target, so it passes through unchanged.
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        } else if (icon instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // A bitmap with no density is retargeted to the display density, so the intrinsic size
            // read next is in screen pixels.
            if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
            }
        }
        int sourceWidth = icon.getIntrinsicWidth();
        int sourceHeight = icon.getIntrinsicHeight();

        // A non-positive target size leaves the icon untouched.
        if (width > 0 && height > 0) {
            if (width >= sourceWidth && height >= sourceHeight) {
                // The icon is padded only when it is strictly smaller on both axes. For example, a
                // 32x32 icon in a 48x48 target gets left = top = 8. Equal on one axis and smaller
                // on the other passes through.
                if (sourceWidth < width && sourceHeight < height) {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, config);
                    drawCanvas.setBitmap(bitmap);

                    // The caller's drawable is drawn with temporary bounds, so its own bounds are
                    // saved first and put back after drawing.
                    savedBounds.set(icon.getBounds());
                    int left = (width - sourceWidth) / 2;
                    int top = (height - sourceHeight) / 2;
                    icon.setBounds(left, top, left + sourceWidth, top + sourceHeight);
                    icon.draw(drawCanvas);
                    icon.setBounds(savedBounds);

                    icon = new BitmapIconDrawable(bitmap);
                }
            } else {
                // Example: a 96x48 source in a 48 target gives ratio 2.0, so the height becomes
                // 24, the width stays 48, left = 0 and top = 12. A square source keeps the full
                // target size.
                float ratio = (float) sourceWidth / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    height = (int) (width / ratio);
                } else if (sourceHeight > sourceWidth) {
                    width = (int) (height * ratio);
                }
                Bitmap.Config config;
                // Only an opaque source can use the 16-bit config without alpha.
                if (icon.getOpacity() != PixelFormat.OPAQUE)
                    config = Bitmap.Config.ARGB_8888;
                else
                    config = Bitmap.Config.RGB_565;
                // The bitmap is always the full target size, and the scaled drawing is centred
                // inside it.
                Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, config);
                drawCanvas.setBitmap(bitmap);

                savedBounds.set(icon.getBounds());
                int left = (iconWidth - width) / 2;
                int top = (iconHeight - height) / 2;
                icon.setBounds(left, top, left + width, top + height);
                icon.draw(drawCanvas);
                icon.setBounds(savedBounds);

                icon = new BitmapIconDrawable(bitmap);
            }
        }
        return icon;
    }

}
