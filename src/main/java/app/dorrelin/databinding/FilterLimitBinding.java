/*
 * Holds typed references to the child views of one screen layout, each found by resource id under
 * a root view that the caller has already inflated. A caller passes that root to bind. bind
 * fetches 47 children in a fixed order and stops at the first id it cannot find, reporting that id
 * by name in a NullPointerException. Only when every lookup succeeds does bind call the private
 * constructor, which stores each reference in a public final field. The root is kept privately and
 * returned by getRoot; nothing is cached, so each bind call searches the tree again and returns a
 * separate object.
 */
package app.dorrelin.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.melrerex.svs.R;
import com.melrerex.svs.views.FilterSlider;
import com.melrerex.svs.views.SwitchView;

public final class FilterLimitBinding {
    /**
     * The view handed to bind, cast to ConstraintLayout. It is the only field with no child lookup
     * behind it, since the root is never searched for by id. It stays private and is reached
     * through getRoot.
     */
    private final ConstraintLayout rootLayout;

    /**
     * Filled from R.id.clBandNumberLimit, the first id bind tries. A layout that lacks it is
     * reported under that name before any other id is checked.
     */
    public final ConstraintLayout bandNumberLimitLayout;

    /**
     * Filled from R.id.clBiquad, the second lookup in bind, directly after clBandNumberLimit has
     * been found.
     */
    public final ConstraintLayout biquadLayout;

    /**
     * Filled from R.id.clBiquadLimit. Although its id shares the cl prefix of the ConstraintLayout
     * fields, this one is typed LinearLayout. The view under that id must be a LinearLayout or a
     * subclass, or the assignment in bind throws ClassCastException rather than the absent-view
     * error.
     */
    public final LinearLayout biquadLimitLayout;

    /**
     * Filled from R.id.etBiquad, the first of nine FilterSlider lookups. It runs only after all 24
     * container lookups before it have returned non-null.
     */
    public final FilterSlider biquadSlider;

    /**
     * Filled from R.id.skBandNumberLimit, not from an id spelled like the field. It is the seventh
     * FilterSlider lookup, after the six et-prefixed ids.
     */
    public final FilterSlider bandNumberLimitSlider;

    /**
     * Filled from R.id.tvBandNumberLimit, the first of the ten TextView lookups that close out
     * bind.
     */
    public final TextView bandNumberLimitText;

    /**
     * Filled from R.id.tvBiquadLimit, the second TextView lookup.
     */
    public final TextView biquadLimitText;

    /**
     * Filled from R.id.clEcf, the fourth lookup in bind.
     */
    public final ConstraintLayout ecfLayout;

    /**
     * Filled from R.id.skECF, the eighth FilterSlider lookup. The id is written in upper case
     * while the field name is not, so a case-sensitive search for the field name will not find the
     * id.
     */
    public final FilterSlider ecfSlider;

    /**
     * Filled from R.id.clEndFqLimit and typed LinearLayout. A ConstraintLayout under that id would
     * fail the assignment in bind with ClassCastException.
     */
    public final LinearLayout endFqLimitLayout;

    /**
     * Filled from R.id.clErrorCurveFB, a LinearLayout. The id ends in upper-case FB while the
     * field ends in Fb.
     */
    public final LinearLayout errorCurveFbLayout;

    /**
     * Filled from R.id.tvEcf, the third TextView lookup.
     */
    public final TextView ecfText;

    /**
     * Filled from R.id.clHG, the seventh lookup. If both clHG and tvEcf are absent, bind reports
     * clHG, because it is tried first and the search stops there.
     */
    public final ConstraintLayout hgLayout;

    /**
     * Filled from R.id.clLevelRefFreqMaxLimit, the eighth lookup, which runs just before its Min
     * counterpart.
     */
    public final ConstraintLayout levelRefFreqMaxLimitLayout;

    /**
     * Filled from R.id.etLevelMaxLimit, the second FilterSlider lookup. It is passed to the
     * constructor directly after biquadSlider.
     */
    public final FilterSlider levelMaxLimitSlider;

    /**
     * Filled from R.id.clLevelRefFreqMinLimit, the ninth lookup.
     */
    public final ConstraintLayout levelRefFreqMinLimitLayout;

    /**
     * Filled from R.id.etLevelMinLimit, the third FilterSlider lookup.
     */
    public final FilterSlider levelMinLimitSlider;

    /**
     * Filled from R.id.clLevelStartFqLimit, typed LinearLayout.
     */
    public final LinearLayout levelStartFqLimitLayout;

    /**
     * Filled from R.id.tvLevelStartFqLimit, the fifth TextView lookup.
     */
    public final TextView levelStartFqLimitText;

    /**
     * Filled from R.id.clLevelStopFqLimit, typed LinearLayout.
     */
    public final LinearLayout levelStopFqLimitLayout;

    /**
     * Filled from R.id.tvLevelStopFqLimit, the sixth TextView lookup.
     */
    public final TextView levelStopFqLimitText;

    /**
     * Filled from R.id.clLimit, the twelfth lookup. clLimit2 is fetched in the very next step.
     */
    public final ConstraintLayout limitLayout;

    /**
     * Filled from R.id.etLimitMax. The constructor takes this and limitMinSlider as adjacent
     * FilterSlider arguments, so exchanging them in the call in bind would still compile and would
     * wire each field to the other view.
     */
    public final FilterSlider limitMaxSlider;

    /**
     * Filled from R.id.clLimit2, the thirteenth lookup.
     */
    public final ConstraintLayout limit2Layout;

    /**
     * Filled from R.id.etLimitMin, the fifth FilterSlider lookup.
     */
    public final FilterSlider limitMinSlider;

    /**
     * Filled from R.id.clQLimit, the fourteenth lookup.
     */
    public final ConstraintLayout qLimitLayout;

    /**
     * Filled from R.id.clQValue. If this id is absent, id still holds R.id.clQValue when the
     * nesting is left, and the exception message ends with the name of that id.
     */
    public final ConstraintLayout qValueLayout;

    /**
     * Filled from R.id.etQValue, the sixth FilterSlider lookup and the last with an et prefix.
     */
    public final FilterSlider qValueSlider;

    /**
     * Filled from R.id.clQValueLimit, typed LinearLayout.
     */
    public final LinearLayout qValueLimitLayout;

    /**
     * Filled from R.id.clQfLimit, typed LinearLayout.
     */
    public final LinearLayout qfLimitLayout;

    /**
     * Filled from R.id.clRoomEQNumberLimit, a LinearLayout. Its id spells EQ in upper case while
     * the field uses Eq.
     */
    public final LinearLayout roomEqNumberLimitLayout;

    /**
     * Filled from R.id.clSlope, the nineteenth lookup.
     */
    public final ConstraintLayout slopeLayout;

    /**
     * Filled from R.id.clSmooth, the twentieth lookup.
     */
    public final ConstraintLayout smoothLayout;

    /**
     * Filled from R.id.clSmooth2, the lookup directly after clSmooth.
     */
    public final ConstraintLayout smooth2Layout;

    /**
     * Filled from R.id.clStartFqLimit, typed LinearLayout.
     */
    public final LinearLayout startFqLimitLayout;

    /**
     * Filled from R.id.skQLimit, the ninth and last FilterSlider lookup. It sits between
     * startFqLimitLayout and tailCorrectionLayout here, but the constructor takes it last among
     * the sliders.
     */
    public final FilterSlider qLimitSlider;

    /**
     * Filled from R.id.clTailCorrection, typed LinearLayout.
     */
    public final LinearLayout tailCorrectionLayout;

    /**
     * Filled from R.id.clTcOnOff, the 24th and last container lookup. After it, bind turns to the
     * slider ids.
     */
    public final ConstraintLayout tcOnOffLayout;

    /**
     * Filled from R.id.spSlope, the first of three Spinner lookups.
     */
    public final Spinner slopeSpinner;

    /**
     * Filled from R.id.spSmooth, the second Spinner lookup.
     */
    public final Spinner smoothSpinner;

    /**
     * Filled from R.id.spSmooth2, the third Spinner lookup.
     */
    public final Spinner smooth2Spinner;

    /**
     * Filled from R.id.tailCorrectionOnOff, the one SwitchView. Its id is the only one without a
     * short type prefix, so it does not line up with the field name.
     */
    public final SwitchView tailCorrectionSwitch;

    /**
     * Filled from R.id.tvHGValue, the fourth TextView lookup.
     */
    public final TextView hgValueText;

    /**
     * Filled from R.id.tvLimit2. It is declared before limitText, yet bind looks it up after
     * tvLimit.
     */
    public final TextView limit2Text;

    /**
     * Filled from R.id.tvLimit, the seventh TextView lookup.
     */
    public final TextView limitText;

    /**
     * Filled from R.id.tvQLimit, the ninth TextView lookup.
     */
    public final TextView qLimitText;

    /**
     * Filled from R.id.tvQValueLimit, the 47th and last lookup. Reaching it means every earlier id
     * has already been found.
     */
    public final TextView qValueLimitText;

    /**
     * Private, so bind is the only way to build an instance, and every argument arrives already
     * checked as non-null. The 48 parameters are grouped by view type: root, containers, sliders,
     * spinners, switch, texts. This order differs from the field declarations, and arguments are
     * matched by position only, so two views of the same type passed in swapped slots would be
     * stored in each other's fields without any error.
     */
    private FilterLimitBinding(
        ConstraintLayout rootLayout, ConstraintLayout bandNumberLimitLayout,
        ConstraintLayout biquadLayout, LinearLayout biquadLimitLayout,
        ConstraintLayout ecfLayout, LinearLayout endFqLimitLayout,
        LinearLayout errorCurveFbLayout, ConstraintLayout hgLayout,
        ConstraintLayout levelRefFreqMaxLimitLayout,
        ConstraintLayout levelRefFreqMinLimitLayout,
        LinearLayout levelStartFqLimitLayout,
        LinearLayout levelStopFqLimitLayout, ConstraintLayout limitLayout,
        ConstraintLayout limit2Layout, ConstraintLayout qLimitLayout,
        ConstraintLayout qValueLayout, LinearLayout qValueLimitLayout,
        LinearLayout qfLimitLayout, LinearLayout roomEqNumberLimitLayout,
        ConstraintLayout slopeLayout, ConstraintLayout smoothLayout,
        ConstraintLayout smooth2Layout, LinearLayout startFqLimitLayout,
        LinearLayout tailCorrectionLayout, ConstraintLayout tcOnOffLayout,
        FilterSlider biquadSlider, FilterSlider levelMaxLimitSlider,
        FilterSlider levelMinLimitSlider, FilterSlider limitMaxSlider,
        FilterSlider limitMinSlider, FilterSlider qValueSlider,
        FilterSlider bandNumberLimitSlider, FilterSlider ecfSlider,
        FilterSlider qLimitSlider, Spinner slopeSpinner, Spinner smoothSpinner,
        Spinner smooth2Spinner, SwitchView tailCorrectionSwitch,
        TextView bandNumberLimitText, TextView biquadLimitText, TextView ecfText,
        TextView hgValueText, TextView levelStartFqLimitText,
        TextView levelStopFqLimitText, TextView limitText, TextView limit2Text,
        TextView qLimitText, TextView qValueLimitText) {
      // The stores do no checks of their own; non-null values come only from bind's guards. The
      // fields are final, so each reference is fixed for the life of the object.
      this.rootLayout = rootLayout;
      this.bandNumberLimitLayout = bandNumberLimitLayout;
      this.biquadLayout = biquadLayout;
      this.biquadLimitLayout = biquadLimitLayout;
      this.ecfLayout = ecfLayout;
      this.endFqLimitLayout = endFqLimitLayout;
      this.errorCurveFbLayout = errorCurveFbLayout;
      this.hgLayout = hgLayout;
      this.levelRefFreqMaxLimitLayout = levelRefFreqMaxLimitLayout;
      this.levelRefFreqMinLimitLayout = levelRefFreqMinLimitLayout;
      this.levelStartFqLimitLayout = levelStartFqLimitLayout;
      this.levelStopFqLimitLayout = levelStopFqLimitLayout;
      this.limitLayout = limitLayout;
      this.limit2Layout = limit2Layout;
      this.qLimitLayout = qLimitLayout;
      this.qValueLayout = qValueLayout;
      this.qValueLimitLayout = qValueLimitLayout;
      this.qfLimitLayout = qfLimitLayout;
      this.roomEqNumberLimitLayout = roomEqNumberLimitLayout;
      this.slopeLayout = slopeLayout;
      this.smoothLayout = smoothLayout;
      this.smooth2Layout = smooth2Layout;
      this.startFqLimitLayout = startFqLimitLayout;
      this.tailCorrectionLayout = tailCorrectionLayout;
      this.tcOnOffLayout = tcOnOffLayout;
      // From here the stores follow the parameter list rather than the declaration order: the nine
      // sliders, then the spinners, the switch and the ten texts.
      this.biquadSlider = biquadSlider;
      this.levelMaxLimitSlider = levelMaxLimitSlider;
      this.levelMinLimitSlider = levelMinLimitSlider;
      this.limitMaxSlider = limitMaxSlider;
      this.limitMinSlider = limitMinSlider;
      this.qValueSlider = qValueSlider;
      this.bandNumberLimitSlider = bandNumberLimitSlider;
      this.ecfSlider = ecfSlider;
      this.qLimitSlider = qLimitSlider;
      this.slopeSpinner = slopeSpinner;
      this.smoothSpinner = smoothSpinner;
      this.smooth2Spinner = smooth2Spinner;
      this.tailCorrectionSwitch = tailCorrectionSwitch;
      this.bandNumberLimitText = bandNumberLimitText;
      this.biquadLimitText = biquadLimitText;
      this.ecfText = ecfText;
      this.hgValueText = hgValueText;
      this.levelStartFqLimitText = levelStartFqLimitText;
      this.levelStopFqLimitText = levelStopFqLimitText;
      this.limitText = limitText;
      this.limit2Text = limit2Text;
      this.qLimitText = qLimitText;
      this.qValueLimitText = qValueLimitText;
    }

    /**
     * Resolves every child of the given root and returns them wrapped in one object. Lookups run
     * one at a time in a fixed order, and each success opens the next nested block. The first null
     * result skips all remaining lookups and falls through to the throw below. For example, a
     * layout that has every id except spSmooth runs 34 successful lookups, fails the 35th, and
     * reports the id spSmooth. The root is cast to ConstraintLayout only after all 47 lookups
     * succeed, so a root of another type fails with ClassCastException at that point.
     */
    public static FilterLimitBinding bind(View view) {
      // Records the id of the lookup in progress. On failure, the code after the nesting can name
      // the view that was not found without knowing which branch it left.
      int id;
        // The id is stored before each lookup, not after, so that a null result leaves it pointing
        // at the view that failed.
        id = R.id.clBandNumberLimit;
        // ViewBindings.findChildViewById searches the views under the root for the id and returns
        // null if none has it. The result is converted to the type of the receiving variable, so a
        // view of an unrelated class under that id throws ClassCastException here instead of
        // reaching the null check.
        ConstraintLayout bandNumberLimitLayout = ViewBindings.findChildViewById(view, R.id.clBandNumberLimit);
        // A null result skips every deeper block at once, so one absent id ends the search. Ids
        // further down are not checked and so are not reported.
        if (bandNumberLimitLayout != null) {
            id = R.id.clBiquad;
            ConstraintLayout biquadLayout = ViewBindings.findChildViewById(view, R.id.clBiquad);
            if (biquadLayout != null) {
                id = R.id.clBiquadLimit;
                LinearLayout biquadLimitLayout = ViewBindings.findChildViewById(view, R.id.clBiquadLimit);
                if (biquadLimitLayout != null) {
                    id = R.id.clEcf;
                    ConstraintLayout ecfLayout = ViewBindings.findChildViewById(view, R.id.clEcf);
                    if (ecfLayout != null) {
                        id = R.id.clEndFqLimit;
                        LinearLayout endFqLimitLayout = ViewBindings.findChildViewById(view, R.id.clEndFqLimit);
                        if (endFqLimitLayout != null) {
                            id = R.id.clErrorCurveFB;
                            LinearLayout errorCurveFbLayout = ViewBindings.findChildViewById(view, R.id.clErrorCurveFB);
                            if (errorCurveFbLayout != null) {
                                id = R.id.clHG;
                                ConstraintLayout hgLayout = ViewBindings.findChildViewById(view, R.id.clHG);
                                if (hgLayout != null) {
                                    id = R.id.clLevelRefFreqMaxLimit;
                                    ConstraintLayout levelRefFreqMaxLimitLayout = ViewBindings.findChildViewById(view, R.id.clLevelRefFreqMaxLimit);
                                    if (levelRefFreqMaxLimitLayout != null) {
                                        id = R.id.clLevelRefFreqMinLimit;
                                        ConstraintLayout levelRefFreqMinLimitLayout = ViewBindings.findChildViewById(view, R.id.clLevelRefFreqMinLimit);
                                        if (levelRefFreqMinLimitLayout != null) {
                                            id = R.id.clLevelStartFqLimit;
                                            LinearLayout levelStartFqLimitLayout = ViewBindings.findChildViewById(view, R.id.clLevelStartFqLimit);
                                            if (levelStartFqLimitLayout != null) {
                                                id = R.id.clLevelStopFqLimit;
                                                LinearLayout levelStopFqLimitLayout = ViewBindings.findChildViewById(view, R.id.clLevelStopFqLimit);
                                                if (levelStopFqLimitLayout != null) {
                                                    id = R.id.clLimit;
                                                    ConstraintLayout limitLayout = ViewBindings.findChildViewById(view, R.id.clLimit);
                                                    if (limitLayout != null) {
                                                        id = R.id.clLimit2;
                                                        ConstraintLayout limit2Layout = ViewBindings.findChildViewById(view, R.id.clLimit2);
                                                        if (limit2Layout != null) {
                                                            id = R.id.clQLimit;
                                                            ConstraintLayout qLimitLayout = ViewBindings.findChildViewById(view, R.id.clQLimit);
                                                            if (qLimitLayout != null) {
                                                                id = R.id.clQValue;
                                                                ConstraintLayout qValueLayout = ViewBindings.findChildViewById(view, R.id.clQValue);
                                                                if (qValueLayout != null) {
                                                                    id = R.id.clQValueLimit;
                                                                    LinearLayout qValueLimitLayout = ViewBindings.findChildViewById(view, R.id.clQValueLimit);
                                                                    if (qValueLimitLayout != null) {
                                                                        id = R.id.clQfLimit;
                                                                        LinearLayout qfLimitLayout = ViewBindings.findChildViewById(view, R.id.clQfLimit);
                                                                        if (qfLimitLayout != null) {
                                                                            id = R.id.clRoomEQNumberLimit;
                                                                            LinearLayout roomEqNumberLimitLayout = ViewBindings.findChildViewById(view, R.id.clRoomEQNumberLimit);
                                                                            if (roomEqNumberLimitLayout != null) {
                                                                                id = R.id.clSlope;
                                                                                ConstraintLayout slopeLayout = ViewBindings.findChildViewById(view, R.id.clSlope);
                                                                                if (slopeLayout != null) {
                                                                                    id = R.id.clSmooth;
                                                                                    ConstraintLayout smoothLayout = ViewBindings.findChildViewById(view, R.id.clSmooth);
                                                                                    if (smoothLayout != null) {
                                                                                        id = R.id.clSmooth2;
                                                                                        ConstraintLayout smooth2Layout = ViewBindings.findChildViewById(view, R.id.clSmooth2);
                                                                                        if (smooth2Layout != null) {
                                                                                            id = R.id.clStartFqLimit;
                                                                                            LinearLayout startFqLimitLayout = ViewBindings.findChildViewById(view, R.id.clStartFqLimit);
                                                                                            if (startFqLimitLayout != null) {
                                                                                                id = R.id.clTailCorrection;
                                                                                                LinearLayout tailCorrectionLayout = ViewBindings.findChildViewById(view, R.id.clTailCorrection);
                                                                                                if (tailCorrectionLayout != null) {
                                                                                                    id = R.id.clTcOnOff;
                                                                                                    ConstraintLayout tcOnOffLayout = ViewBindings.findChildViewById(view, R.id.clTcOnOff);
                                                                                                    if (tcOnOffLayout != null) {
                                                                                                        id = R.id.etBiquad;
                                                                                                        // Container lookups are finished. The nine
                                                                                                        // FilterSlider lookups follow, et-prefixed ids first
                                                                                                        // and then sk-prefixed ones.
                                                                                                        FilterSlider biquadSlider = ViewBindings.findChildViewById(view, R.id.etBiquad);
                                                                                                        if (biquadSlider != null) {
                                                                                                            id = R.id.etLevelMaxLimit;
                                                                                                            FilterSlider levelMaxLimitSlider = ViewBindings.findChildViewById(view, R.id.etLevelMaxLimit);
                                                                                                            if (levelMaxLimitSlider != null) {
                                                                                                                id = R.id.etLevelMinLimit;
                                                                                                                FilterSlider levelMinLimitSlider = ViewBindings.findChildViewById(view, R.id.etLevelMinLimit);
                                                                                                                if (levelMinLimitSlider != null) {
                                                                                                                    id = R.id.etLimitMax;
                                                                                                                    FilterSlider limitMaxSlider = ViewBindings.findChildViewById(view, R.id.etLimitMax);
                                                                                                                    if (limitMaxSlider != null) {
                                                                                                                        id = R.id.etLimitMin;
                                                                                                                        FilterSlider limitMinSlider = ViewBindings.findChildViewById(view, R.id.etLimitMin);
                                                                                                                        if (limitMinSlider != null) {
                                                                                                                            id = R.id.etQValue;
                                                                                                                            FilterSlider qValueSlider = ViewBindings.findChildViewById(view, R.id.etQValue);
                                                                                                                            if (qValueSlider != null) {
                                                                                                                                id = R.id.skBandNumberLimit;
                                                                                                                                FilterSlider bandNumberLimitSlider = ViewBindings.findChildViewById(view, R.id.skBandNumberLimit);
                                                                                                                                if (bandNumberLimitSlider != null) {
                                                                                                                                    id = R.id.skECF;
                                                                                                                                    FilterSlider ecfSlider = ViewBindings.findChildViewById(view, R.id.skECF);
                                                                                                                                    if (ecfSlider != null) {
                                                                                                                                        id = R.id.skQLimit;
                                                                                                                                        FilterSlider qLimitSlider = ViewBindings.findChildViewById(view, R.id.skQLimit);
                                                                                                                                        if (qLimitSlider != null) {
                                                                                                                                            id = R.id.spSlope;
                                                                                                                                            // The three Spinner lookups run after all sliders
                                                                                                                                            // have been found.
                                                                                                                                            Spinner slopeSpinner = ViewBindings.findChildViewById(view, R.id.spSlope);
                                                                                                                                            if (slopeSpinner != null) {
                                                                                                                                                id = R.id.spSmooth;
                                                                                                                                                Spinner smoothSpinner = ViewBindings.findChildViewById(view, R.id.spSmooth);
                                                                                                                                                if (smoothSpinner != null) {
                                                                                                                                                    id = R.id.spSmooth2;
                                                                                                                                                    Spinner smooth2Spinner = ViewBindings.findChildViewById(view, R.id.spSmooth2);
                                                                                                                                                    if (smooth2Spinner != null) {
                                                                                                                                                        id = R.id.tailCorrectionOnOff;
                                                                                                                                                        // The single SwitchView lookup comes between the
                                                                                                                                                        // spinners and the text views.
                                                                                                                                                        SwitchView tailCorrectionSwitch = ViewBindings.findChildViewById(view, R.id.tailCorrectionOnOff);
                                                                                                                                                        if (tailCorrectionSwitch != null) {
                                                                                                                                                            id = R.id.tvBandNumberLimit;
                                                                                                                                                            // The ten TextView lookups close the chain. Each one
                                                                                                                                                            // runs only if the 37 lookups before it returned
                                                                                                                                                            // non-null.
                                                                                                                                                            TextView bandNumberLimitText = ViewBindings.findChildViewById(view, R.id.tvBandNumberLimit);
                                                                                                                                                            if (bandNumberLimitText != null) {
                                                                                                                                                                id = R.id.tvBiquadLimit;
                                                                                                                                                                TextView biquadLimitText = ViewBindings.findChildViewById(view, R.id.tvBiquadLimit);
                                                                                                                                                                if (biquadLimitText != null) {
                                                                                                                                                                    id = R.id.tvEcf;
                                                                                                                                                                    TextView ecfText = ViewBindings.findChildViewById(view, R.id.tvEcf);
                                                                                                                                                                    if (ecfText != null) {
                                                                                                                                                                        id = R.id.tvHGValue;
                                                                                                                                                                        TextView hgValueText = ViewBindings.findChildViewById(view, R.id.tvHGValue);
                                                                                                                                                                        if (hgValueText != null) {
                                                                                                                                                                            id = R.id.tvLevelStartFqLimit;
                                                                                                                                                                            TextView levelStartFqLimitText = ViewBindings.findChildViewById(view, R.id.tvLevelStartFqLimit);
                                                                                                                                                                            if (levelStartFqLimitText != null) {
                                                                                                                                                                                id = R.id.tvLevelStopFqLimit;
                                                                                                                                                                                TextView levelStopFqLimitText = ViewBindings.findChildViewById(view, R.id.tvLevelStopFqLimit);
                                                                                                                                                                                if (levelStopFqLimitText != null) {
                                                                                                                                                                                    id = R.id.tvLimit;
                                                                                                                                                                                    TextView limitText = ViewBindings.findChildViewById(view, R.id.tvLimit);
                                                                                                                                                                                    if (limitText != null) {
                                                                                                                                                                                        id = R.id.tvLimit2;
                                                                                                                                                                                        TextView limit2Text = ViewBindings.findChildViewById(view, R.id.tvLimit2);
                                                                                                                                                                                        if (limit2Text != null) {
                                                                                                                                                                                            id = R.id.tvQLimit;
                                                                                                                                                                                            TextView qLimitText = ViewBindings.findChildViewById(view, R.id.tvQLimit);
                                                                                                                                                                                            if (qLimitText != null) {
                                                                                                                                                                                                id = R.id.tvQValueLimit;
                                                                                                                                                                                                TextView qValueLimitText = ViewBindings.findChildViewById(view, R.id.tvQValueLimit);
                                                                                                                                                                                                if (qValueLimitText != null) {
                                                                                                                                                                                                    // Reached only when all 47 lookups returned
                                                                                                                                                                                                    // non-null. The root is cast here, so a root of
                                                                                                                                                                                                    // another class fails even though every child was
                                                                                                                                                                                                    // found. The arguments must stay in the parameter
                                                                                                                                                                                                    // order of the private constructor.
                                                                                                                                                                                                    return new FilterLimitBinding((ConstraintLayout) view, bandNumberLimitLayout,
                                                                                                                                                                                                            biquadLayout, biquadLimitLayout, ecfLayout, endFqLimitLayout,
                                                                                                                                                                                                            errorCurveFbLayout, hgLayout, levelRefFreqMaxLimitLayout,
                                                                                                                                                                                                            levelRefFreqMinLimitLayout, levelStartFqLimitLayout,
                                                                                                                                                                                                            levelStopFqLimitLayout, limitLayout, limit2Layout, qLimitLayout,
                                                                                                                                                                                                            qValueLayout, qValueLimitLayout, qfLimitLayout,
                                                                                                                                                                                                            roomEqNumberLimitLayout, slopeLayout, smoothLayout, smooth2Layout,
                                                                                                                                                                                                            startFqLimitLayout, tailCorrectionLayout, tcOnOffLayout, biquadSlider,
                                                                                                                                                                                                            levelMaxLimitSlider, levelMinLimitSlider, limitMaxSlider, limitMinSlider,
                                                                                                                                                                                                            qValueSlider, bandNumberLimitSlider, ecfSlider, qLimitSlider,
                                                                                                                                                                                                            slopeSpinner, smoothSpinner, smooth2Spinner, tailCorrectionSwitch,
                                                                                                                                                                                                            bandNumberLimitText, biquadLimitText, ecfText, hgValueText,
                                                                                                                                                                                                            levelStartFqLimitText, levelStopFqLimitText, limitText, limit2Text, qLimitText,
                                                                                                                                                                                                            qValueLimitText);
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup, and id holds the id of that lookup. getResourceName
        // returns the full resource name in the form package:type/entry, so a failure on clQValue
        // yields a name ending in id/clQValue.
        String name = view.getResources().getResourceName(id);
        // The absence is reported as a NullPointerException carrying the resource name, not as a
        // null return. Callers therefore never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    /**
     * Returns the same view that was passed to bind, as a ConstraintLayout. No lookup is made
     * here.
     */
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
