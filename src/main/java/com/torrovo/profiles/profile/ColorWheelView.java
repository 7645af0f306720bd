/*
 * Fixed 200-pixel colour wheel: a hue ring drawn around the middle and a filled centre circle that
 * shows the current pick. Dragging on the ring recolours the centre, and a touch that starts and
 * ends inside the centre circle reports that colour to the listener. onTouchEvent sets the state
 * fields that onDraw reads.
 */
package com.torrovo.profiles.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

final class ColorWheelView extends View {

	private boolean centerPressed;
	private final int[] colors;
	private ColorListener listener;
	Paint centerPaint;
	private Paint ringPaint;
	private boolean touchStartedInCenter;	

	ColorWheelView (Context context, ColorListener listener, int color) {
		super(context);
		this.listener = listener;
		// Red sits at both ends so the sweep closes without a seam, and unit values near 0 and
		// near 1 give the same hue.
		this.colors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
		// Centred at the origin because onDraw first translates the canvas to the view's middle.
		SweepGradient shader = new SweepGradient(0.0f, 0.0f, this.colors, null);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setShader(shader);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(32.0f);
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setColor(color);
		centerPaint.setStrokeWidth(5.0f);

	}

	private static int interpolate(int start, int end, float t) {
		return start + Math.round((end - start) * t);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Keeps the 32-pixel stroke inside the 100-pixel half-width: 100 - 16 = 84.
		float radius = (100.0f - (ringPaint.getStrokeWidth() * 0.5f));
		canvas.translate(100.0f, 100.0f);
		canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringPaint);
		canvas.drawCircle(0.0f, 0.0f, 32.0f, centerPaint);
		if (touchStartedInCenter) {
			int color = centerPaint.getColor();
			centerPaint.setStyle(Paint.Style.STROKE);
			if (centerPressed) {
				centerPaint.setAlpha(255);
			} else {
				centerPaint.setAlpha(128);
			}
			// Outline just outside the centre circle at radius 32 + 5 = 37, solid while the finger
			// stays inside and half transparent once it slides out.
			canvas.drawCircle(0.0f, 0.0f, centerPaint.getStrokeWidth() + 32.0f, centerPaint);
			centerPaint.setStyle(Paint.Style.FILL);
			// setAlpha changed the colour's alpha, so the saved colour is restored before the next
			// fill.
			centerPaint.setColor(color);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(200, 200);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - 100.0f;
		float y = event.getY() - 100.0f;
		// Coordinates are relative to the middle; anything within 32 pixels counts as the centre
		// circle.
		boolean inCenter = Math.sqrt((x * x) + (y * y)) <= 32.0d;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				touchStartedInCenter = inCenter;
				if (inCenter) {
					centerPressed = true;
					invalidate();
					break;
				}
				// a touch on the ring picks its colour right away
			}
			case MotionEvent.ACTION_MOVE: {
				if (!touchStartedInCenter) {
					// atan2 returns -pi..pi, so dividing by 2pi gives -0.5..0.5, which is then
					// shifted into 0..1; screen y grows downward, so the angles run clockwise.
					float angle = (float) Math.atan2(y, x);
					float unit = angle / 6.283185f;
					if (unit < 0.0f) {
						unit += 1.0f;
					}
					int color;
					if (unit <= 0.0f) {
						color = colors[0];
					} else if (unit >= 1.0f) {
						color = colors[colors.length - 1];
					} else {
						// For unit 0.25, p = 1.5: halfway from MAGENTA to BLUE, red = 255 +
						// round(-127.5) = 128, giving argb(255, 128, 0, 255).
						float p = (colors.length - 1) * unit;
						int i = (int) p;
						p -= i;
						int c0 = colors[i];
						int c1 = colors[i + 1];
						int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
						int r = interpolate(Color.red(c0), Color.red(c1), p);
						int g = interpolate(Color.green(c0), Color.green(c1), p);
						color = Color.argb(a, r, g, interpolate(Color.blue(c0), Color.blue(c1), p));
					}
					centerPaint.setColor(color);
					invalidate();
				} else {
					if (centerPressed != inCenter) {
						centerPressed = inCenter;
						invalidate();
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				// Only a touch that began in the centre can commit, and only if it also ends
				// there; drags on the ring never call the listener.
				if (touchStartedInCenter) {
					if (inCenter) {
						listener.onColorChanged(centerPaint.getColor());
					}
					touchStartedInCenter = false;
					invalidate();
				}
				break;
			}
		}
		// Consumes every event so that the rest of the gesture keeps arriving.
		return true;
	}
}
