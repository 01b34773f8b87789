/*
 * An image view that, on every focus change and touch event, sets TouchTintHelper.sharedFlag and
 * passes the event to that helper's shared listeners before the normal ImageView handling runs.
 * The touch listener's result is ignored, so the view's own onTouchEvent still decides whether the
 * event is consumed.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class LightSelectorImageView extends AppCompatImageView {

    public LightSelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        TouchTintHelper.sharedFlag = true;
        TouchTintHelper.focusTintListener.onFocusChange(this, gainFocus);

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchTintHelper.sharedFlag = true;
        TouchTintHelper.touchTintListener.onTouch(this, event);

        return super.onTouchEvent(event);
    }
}
