/*
 * Wraps a colour listener so the picked colour is passed on first and the picker dialog is
 * dismissed afterwards.
 */
package com.torrovo.profiles.profile;

final class DismissingColorListener implements ColorListener {

	private final ColorListener listener;

	private ColorPickerDialog dialog;

	DismissingColorListener (ColorPickerDialog dialog, ColorListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public final void onColorChanged(int color) {
		listener.onColorChanged(color);
		dialog.dismiss();
	}
}
