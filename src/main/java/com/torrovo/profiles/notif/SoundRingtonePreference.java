/*
 * Ringtone picker preference that keeps its selection in a field instead of the preference store.
 * setRingtone seeds the value the picker treats as current, and the picked URI is stored back into
 * the same field.
 */
package com.torrovo.profiles.notif;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class SoundRingtonePreference extends RingtonePreference {
   private Uri ringtone;

   public SoundRingtonePreference(final Context ctx, final AttributeSet attrs) {
      super(ctx, attrs);
   }

   public SoundRingtonePreference(final Context ctx, final AttributeSet attrs, final int defStyle) {
      super(ctx, attrs, defStyle);
   }

   public final void setRingtone(final Uri ringtone) {
      this.ringtone = ringtone;
   }

   @Override
   protected Uri onRestoreRingtone() {
      return ringtone;
   }

   @Override
   protected void onSaveRingtone(final Uri ringtone) {
      // Replaces the default saving, so nothing is written to shared preferences and the next
      // restore returns this URI.
      this.ringtone = ringtone;
   }
}
