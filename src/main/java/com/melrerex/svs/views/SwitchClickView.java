/*
 * Combines a Switch and a text label, inflated from switch_view, into one Checkable row whose
 * checked state lives entirely in the inner Switch. When the switch changes, the label is updated
 * first and then the caller's checked listener is invoked. Clicks on the inner switch are passed
 * to the caller's click listener, because setOnClickListener stores the listener instead of
 * attaching it to the layout. setWidgetEnable disables the switch and dims it.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melrerex.svs.R;
import com.melrerex.svs.StyleableIds;

public class SwitchClickView extends LinearLayout implements Checkable {
    private TextView switchText;
    private Switch switchButton;

    private String onText = "ON";
    private String offText = "OFF";

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private OnClickListener clickListener;

    public SwitchClickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchClickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        View.inflate(context, R.layout.switch_view, this);

        switchText = (TextView) findViewById(R.id.switch_text);
        switchText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"));

        switchButton = (Switch) findViewById(R.id.switch_button);

        // Attribute index 1 supplies the on text and index 0 the off text; when an attribute is
        // absent, the "ON"/"OFF" defaults remain.
        TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableIds.SwitchView, defStyle, 0);
        if (array.hasValue(1)) {
            onText = array.getString(1);
        }
        if (array.hasValue(0)) {
            offText = array.getString(0);
        }

        switchText.setText(offText);

        // The internal listener is attached only after the switch is forced off, so this setup
        // step never runs the label update or the caller's listener.
        switchButton.setChecked(false);
        switchButton.setOnCheckedChangeListener(checkedListener);
        switchButton.setOnClickListener(clickHandler);
        array.recycle();
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    public void setChecked(boolean isChecked) {
        switchButton.setChecked(isChecked);
    }

    public void toggle() {
        switchButton.toggle();
    }

    /**
     * Field initializers run before the constructor body, so this listener is already assigned
     * when initView attaches it.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // An on text such as "ON" or "AUTO ENABLED" is coloured orange across its full
                // length by a span; any other on text, e.g. "AUTO", is shown plain.
                if (onText.startsWith("ON") || onText.endsWith("ENABLED")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(onText);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff6a00"));
                    builder.setSpan(span, 0, onText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    switchText.setText(builder);
                } else {
                    switchText.setText(onText);
                }
            } else {
                switchText.setText(offText);
            }

            // The label is set before the caller is notified, so the caller always sees the label
            // already matching the new state.
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        }
    };


    /**
     * Attached to the inner switch in initView; it does nothing until a listener has been stored
     * through setOnClickListener.
     */
    private OnClickListener clickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };


    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * super is not called, so the layout itself has no click listener, and only taps on the inner
     * switch reach this listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Enables or disables the switch and dims it while disabled.
     */
    public void setWidgetEnable(boolean enable) {
        switchButton.setEnabled(enable);
        if (enable)
            switchButton.setAlpha(1.0f);
        else
            switchButton.setAlpha(0.4f);
    }
}
