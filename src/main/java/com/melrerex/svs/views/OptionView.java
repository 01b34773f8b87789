/*
 * A settings row with a name label, a selected-value label and a select button, filled in from two
 * styled attributes on inflation. Clicking anywhere on the row triggers the button's listener.
 * setSelectedOptionName greys out a "(DEFAULT)" marker in the shown value.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerex.svs.R;
import com.melrerex.svs.StyleableIds;

public class OptionView extends RelativeLayout {
    private TextView nameView;
    private TextView selectedOptionView;
    private DarkSelectorImageView selectButton;

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs, 0);
    }
    /**
     * Index 0 of the styled attributes is the option name and index 1 is the selected value,
     * following the order of StyleableIds.OptionView. The TypedArray is recycled only after both
     * strings are read.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        inflate(context, R.layout.option_view, this);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.OptionView, defStyle, 0);

        nameView = (TextView) findViewById(R.id.textView_option_name);
        String optionLabel = typedArray.getString(0);
        nameView.setText(optionLabel);

        selectedOptionView = (TextView)findViewById(R.id.textView_selected_option);
        String selectedOptionString = typedArray.getString(1);
        selectedOptionView.setText(selectedOptionString);
        selectedOptionView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf"));

        selectButton = (DarkSelectorImageView)findViewById(R.id.imageView_option_select);
        // Forwards row clicks to the select button, so the listener passed to
        // setOptionSelectClickListener fires for a tap anywhere on the row.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectButton.callOnClick();
            }
        });

        typedArray.recycle();
    }

    public void setOptionSelectClickListener(OnClickListener listener) {
        selectButton.setOnClickListener(listener);
    }

    /**
     * Colours the last "(DEFAULT)" in the name opaque grey. For example, "FLAT (DEFAULT)" gets the
     * span from index 5 to 14 (5 plus the marker's 9 characters), while the rest keeps the view's
     * normal colour.
     */
    public void setSelectedOptionName(String displayName) {
        SpannableString name = new SpannableString(displayName);
        String defaultString = "(DEFAULT)";

        if(displayName.contains(defaultString))
        {
            int pos1 = displayName.lastIndexOf(defaultString);
            int len = defaultString.length();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xFF808080);
            name.setSpan(foregroundColorSpan, pos1, pos1+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        selectedOptionView.setText(name);
    }
}
