/*
 * Styles a rule row while it is dragged in EditRuleActivity. At the start it hides the row and
 * swaps its background for a fixed colour. At the end it restores both, but only when the order
 * did not change.
 */
package com.torrovo.profiles.manager;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.torrovo.profiles.widget.DragListener;

final class RuleDragCallback implements DragListener{
	private EditRuleActivity activity;
	private Drawable background;
	
	RuleDragCallback(EditRuleActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onDragStart(View view) {
		view.setVisibility(View.INVISIBLE);
		// Kept so that onDragEnd can put the original background back.
		this.background = view.getBackground();
		view.setBackgroundColor(0xe0103010);
	}

	@Override
	public void onDragEnd(View view, boolean orderChanged) {
		if(!orderChanged){
			// Only when the order is unchanged are the background and visibility restored.
			// Otherwise the row is left hidden and recoloured.
			view.setBackgroundDrawable(this.background);
			view.setVisibility(View.VISIBLE);
		}
		this.background = null;
	}

	@Override
	public boolean canDrag(View view) {
		// TextView rows can never be dragged, and any other view can.
		if( view instanceof TextView ){
			return false;
		}
		else{
			return true;
		}
	}
}
