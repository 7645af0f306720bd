/*
 * Dialog that holds a single colour wheel; a chosen colour reaches the caller's listener through
 * DismissingColorListener, which also closes the dialog.
 */
package com.torrovo.profiles.profile;

import android.app.Dialog;
import android.content.Context;

public final class ColorPickerDialog extends Dialog
{
  private ColorWheelView wheel;

  public ColorPickerDialog(Context context, ColorListener listener, int color)
  {
    super(context);
    setTitle("Pick a Color");
    this.wheel = new ColorWheelView(getContext(), new DismissingColorListener(this, listener), color);
    setContentView(this.wheel);
  }

  public void setColor(int color)
  {
    // Changes only the wheel's centre preview; nothing is reported to the listener.
    this.wheel.centerPaint.setColor(color);
  }
}
