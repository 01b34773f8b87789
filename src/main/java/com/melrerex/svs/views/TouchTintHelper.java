/*
 * Provides shared static listeners that react to focus changes and to touch presses. For an
 * ImageView they act on its image drawable, and for any other view they act on its background.
 * Both listeners choose the helper by view type and pass true on focus gain or ACTION_DOWN, and
 * false on focus loss or ACTION_UP. The false path puts an identityMatrix color filter on the
 * drawable before setting it back. The listeners keep no per-view state, so one instance can be
 * attached to many views.
 */
package com.melrerex.svs.views;

import android.graphics.ColorMatrixColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class TouchTintHelper {

	public static boolean sharedFlag = false;
	
	public static final float[] brightenMatrix = { 2, 0, 0, 0, 2, 0, 2, 0, 0, 2,
			0, 0, 2, 0, 2, 0, 0, 0, 1, 0 };
	
	public static final float[] shiftMatrix = { 1, 0, 0, 0, -100, 0, 1, 0, 0,
			-100, 0, 0, 1, 0, -100, 0, 0, 0, 1, 0 };
	
	public static final float[] identityMatrix = { 1, 0, 0, 0, 0, 0, 1, 0, 0,
			0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

	// only a release resets the filter; a press just re-applies the drawable
	private static void tintImage(ImageView view, boolean tint) {

		// Views without an image are skipped, so the listener can be attached before any image is
		// set.
		if (view.getDrawable() == null)
			return;

		if (!tint)
			view.getDrawable().setColorFilter(
					new ColorMatrixColorFilter(identityMatrix));

		view.setImageDrawable(view.getDrawable());
	}

	private static void tintView(View view, boolean tint) {

		if (view.getBackground() == null)
			return;

		// The filter is set on the Drawable object itself, so every view holding that same object
		// sees the reset.
		if (!tint)
			view.getBackground().setColorFilter(
					new ColorMatrixColorFilter(identityMatrix));

		view.setBackground(view.getBackground());
	}

	public static final View.OnFocusChangeListener focusTintListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof ImageView) {
				if (hasFocus)
					tintImage((ImageView) v, true);
				else
					tintImage((ImageView) v, false);
			} else {
				if (hasFocus)
					tintView(v, true);
				else
					tintView(v, false);
			}

		}
	};

	public static final View.OnTouchListener touchTintListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (v instanceof ImageView) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tintImage((ImageView) v, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					tintImage((ImageView) v, false);
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tintView(v, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					tintView(v, false);
				}
			}

			// Returning false leaves the touch unconsumed, so the view's own press and click
			// handling still runs.
			return false;
		}
	};
}
