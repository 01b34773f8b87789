/*
 * Each int[] here refers to the aapt-generated R.styleable array itself, not a copy. The int
 * constants beside it are positions into the TypedArray that obtainStyledAttributes returns for
 * that array.
 */
package com.melrerex.svs;

/**
 * Attribute id arrays (aapt's, from res/values/attrs.xml), each with index constants that point
 * into it for styled-attribute lookups.
 * PEQSliderView_Step = 2 reads the third entry of PEQSliderView.
 */
public abstract class StyleableIds {
    /**
     * Each index must stay in step with the order of its R.styleable array; if attrs.xml changes,
     * the constants after a change can shift.
     */
    public static final int[] HighlightTextView = R.styleable.HighlightTextView;
    public static final int HighlightTextView_highlightColor = 0;
    public static final int HighlightTextView_highlightOffsets = 1;
    public static final int HighlightTextView_highlightStyle = 2;
    public static final int HighlightTextView_highlightUnderline = 3;
    public static final int[] OptionView = R.styleable.OptionView;
    public static final int OptionView_optionName = 0;
    public static final int OptionView_selectedOption = 1;
    public static final int[] PEQSliderView = R.styleable.PEQSliderView;
    /**
     * MaxValue sits at 0 and MinValue at 1, so swapping them reads the bounds the wrong way round.
     */
    public static final int PEQSliderView_MaxValue = 0;
    public static final int PEQSliderView_MinValue = 1;
    public static final int PEQSliderView_Step = 2;
    public static final int PEQSliderView_Title = 3;
    public static final int PEQSliderView_Unit = 4;
    public static final int PEQSliderView_ValueFormat = 5;
    public static final int[] SwitchView = R.styleable.SwitchView;
    public static final int SwitchView_textOff = 0;
    public static final int SwitchView_textOn = 1;
    public static final int[] ValueSettingView = R.styleable.ValueSettingView;
    /**
     * Example: settingValueStep = 8 reads the ninth entry of ValueSettingView.
     */
    public static final int ValueSettingView_isShowUnitDownWhenNotDefaultValue = 0;
    public static final int ValueSettingView_settingDefaultValue = 1;
    public static final int ValueSettingView_settingIcon = 2;
    public static final int ValueSettingView_settingMaxValue = 3;
    public static final int ValueSettingView_settingMinValue = 4;
    public static final int ValueSettingView_settingName = 5;
    public static final int ValueSettingView_settingUnitDown = 6;
    public static final int ValueSettingView_settingUnitUp = 7;
    public static final int ValueSettingView_settingValueStep = 8;

}
