/*
 * Maps a three-step slider onto the fixed values 25, 31 and 40. The inherited slider position is
 * used as an index into VALUES, and both the label and the listener receive the mapped value.
 * setValue translates a mapped value back into its index before passing it to the base class. The
 * most recently constructed view is kept in the static instance field.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class RGCValueSettingView extends ValueSettingView {
    static final int[] VALUES = new int[]{25, 31, 40};
    public static RGCValueSettingView instance = null;

    public RGCValueSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RGCValueSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instance = this;
        if (value < 3 && value >= 0) {
            valueView.setText("" + VALUES[value]);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);

        if (value < 3 && value >= 0) {
            valueView.setText("" + VALUES[value]);
            updateValueTextStyle();
        }
    }

    @Override
    protected void notifyValueChanged() {
        ValueChangeListener listener;

        if ((listener = valueChangeListener) != null) {
            // lastNotifiedValue is updated even for an out-of-range index, so the same position is
            // never reported twice in a row.
            if (lastNotifiedValue != value) {
                if (value < 3 && value >= 0) {
                    listener.onValueChanged(VALUES[value]);
                    valueChangedFlag = true;
                }
                lastNotifiedValue = value;
            }
        }
    }


    @Override
    public void setValue(int value) {
        // Only exact matches move the slider, e.g. setValue(31) calls super.setValue(1); a value
        // such as 30 changes nothing.
        for (int loop = 0; loop < VALUES.length; loop++) {
            if (value == VALUES[loop]) {
                super.setValue(loop);
            }
        }
    }
}
