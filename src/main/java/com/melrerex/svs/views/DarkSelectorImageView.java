/*
 * Image view that passes its focus changes and touch events to shared listeners in TouchTintHelper
 * before the default handling, clearing that helper's shared flag first each time.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class DarkSelectorImageView extends AppCompatImageView {

    public DarkSelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears TouchTintHelper.sharedFlag before forwarding, so the shared listener sees it false for
     * this view's focus changes.
     */
    @Override
    protected void onFocusChanged(boolean isFocused, int direction, Rect previouslyFocusedRect) {
        TouchTintHelper.sharedFlag = false;
        TouchTintHelper.focusTintListener.onFocusChange(this, isFocused);
        super.onFocusChanged(isFocused, direction, previouslyFocusedRect);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same order as for focus: reset the flag, then call the shared touch listener, whose
        // return value is ignored, so the base class alone decides whether the event is consumed.
        TouchTintHelper.sharedFlag = false;
        TouchTintHelper.touchTintListener.onTouch(this, ev);
        return super.onTouchEvent(ev);
    }
}
