/*
 * Builds a labelled slider from the peq_slider layout: a title, a formatted value text, a unit
 * text and a FilterSlider whose range and labels come from styled XML attributes. Each slider
 * change rewrites the value text with the attribute's DecimalFormat pattern, forwards the value to
 * the optional listener and clears AppConstants.calibrationStep. Releasing the slider logs an
 * adjust action through AnalyticsTracker only when the static PEQFragment flags show a slider
 * touch with no button press.
 */
package com.melrerex.svs.views.peq;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.svs.PEQFragment;
import com.melrerex.svs.R;
import com.melrerex.svs.StyleableIds;
import com.melrerex.svs.views.FilterSlider;

import java.text.DecimalFormat;

import analytics.AnalyticsTracker;
import app.common.AnalyticsHub;
import app.common.AppConstants;

public class PEQSliderView extends LinearLayout {
    TextView titleView;
    TextView valueView;
    TextView unitView;
    FilterSlider slider;
    DecimalFormat valueFormat;

    public interface OnValueChangeListener {
        void onValueChanged(float value, boolean fromUser);
    }

    OnValueChangeListener valueChangeListener = null;

    public PEQSliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PEQSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        View.inflate(context,R.layout.peq_slider, this);
        titleView = (TextView)findViewById(R.id.peq_slider_title);
        unitView = (TextView)findViewById(R.id.peq_slider_unit);
        valueView = (TextView)findViewById(R.id.peq_slider_value);
        slider = (FilterSlider)findViewById(R.id.peq_slider);

        // The attribute indices used below are 0 maximum, 1 minimum, 2 default, 3 title, 4 unit
        // and 5 number pattern; the numeric ones fall back to 0 when absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.PEQSliderView);

        titleView.setText(a.getString(3));
        unitView.setText(a.getString(4));

        String pattern = a.getString(5);
        // DecimalFormat throws on a null pattern, so the pattern attribute has to be present in
        // the XML.
        valueFormat = new DecimalFormat(pattern);

        float max_value, min_value, default_value;
        max_value = a.getFloat(0, 0);
        min_value = a.getFloat(1, 0);
        default_value = a.getFloat(2, 0);

        slider.setRange(min_value, max_value, default_value);

        slider.setOnValueChangeListener(new FilterSlider.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser) {
                String s = valueFormat.format(value);
                valueView.setText(s);

                if (valueChangeListener != null)
                    valueChangeListener.onValueChanged(value, fromUser);

                AppConstants.calibrationStep = false;
            }
        });

        slider.setOnValueUpActionListener(new FilterSlider.OnValueUpListener() {
            @Override
            public void onValueUp() {
                if (PEQFragment.sliderTouched && PEQFragment.buttonPressed == false) {
                    AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.adjustLabel, AppConstants.lastSavedName,null);
                    // Resetting the flag means a single recorded touch produces at most one logged
                    // action.
                    PEQFragment.sliderTouched = false;
                    AppConstants.calibrationStep = false;
                }
            }
        });

        a.recycle();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Only the inner slider changes state; the layout's own enabled flag stays as it was,
        // since super is not called.
        slider.setEnabled(enabled);
    }


    public void setOnValueChangeListener(OnValueChangeListener listener) {
        valueChangeListener = listener;
    }

    public void setValue(float f) {
        // The text is set here directly, so it updates whether or not slider.setValue fires the
        // change listener.
        String s = valueFormat.format(f);
        valueView.setText(s);
        slider.setValue(f);
        slider.setValue(f);
    }
}
