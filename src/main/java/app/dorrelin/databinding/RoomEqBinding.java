/*
 * Collects the views of a room EQ screen, rooted in a ConstraintLayout, into public fields: text
 * buttons, several layouts, two LineChart charts, a RecyclerView, a SwitchView and two nested
 * bindings. bind looks up each view in a fixed order and stops at the first one that is missing.
 * The two included layouts, lMeasurement and lyCustom, are wrapped by their own binding classes as
 * soon as they are found, which is why the lookups nest two levels of if blocks. Only a complete
 * set of views reaches the private constructor; otherwise bind throws a NullPointerException
 * naming the missing id.
 */
package app.dorrelin.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;
import com.melrerex.svs.R;
import com.melrerex.svs.views.SwitchView;

public final class RoomEqBinding {

    /**
     * The root given to bind, kept privately after being cast to ConstraintLayout.
     */
    private final ConstraintLayout rootLayout;

    /**
     * Field names do not all match their ids: contentLayout comes from constraintLayout,
     * restartLayout from restartLinear, frequencyText from tvFrenq and onOffSwitch from
     * switch_on_off_roomeq. Search for the id, not the field name, when tracing a view back to its
     * layout.
     */
    public final TextView btnCalculated;
    public final TextView btnRestartMeasurement;
    public final ConstraintLayout buttonLayout;
    public final ConstraintLayout curveDescLayout;
    public final ConstraintLayout enableLayout;
    public final ConstraintLayout labelLayout;
    public final ConstraintLayout titleLayout;
    public final ConstraintLayout contentLayout;
    /**
     * curveChart and peqChart come from the ids crCurve and crPEQ, and are found by the same
     * generic lookup as the plain views.
     */
    public final LineChart curveChart;
    public final LineChart peqChart;
    /**
     * Wraps the included view with id lMeasurement; its inner views are reached through the
     * FilterLimitBinding fields and are not looked up in this class.
     */
    public final FilterLimitBinding measurementBinding;
    public final LinearLayout calibrationLayout;
    public final LinearLayout listenLayout;
    public final LinearLayout modeLayout;
    public final LinearLayout peqLayout;
    public final LinearLayout speakerLayout;
    /**
     * Wraps the included view with id lyCustom through ButtonBarBinding, in the same way that
     * measurementBinding wraps lMeasurement.
     */
    public final ButtonBarBinding customPanelBinding;
    public final TextView measureTitle;
    public final LinearLayout restartLayout;
    public final RecyclerView peqList;
    public final SwitchView onOffSwitch;
    public final LinearLayout testLayout;
    public final TextView endText;
    public final TextView frequencyText;
    public final TextView gainText;
    public final TextView peqText;
    public final TextView qText;
    public final TextView startText;

    /**
     * Private so that the only path to an instance is bind, which has already checked every
     * looked-up view for null, in the same order these parameters are listed.
     */
    private RoomEqBinding(
            ConstraintLayout rootLayout,
            TextView btnCalculated,
            TextView btnRestartMeasurement,
            ConstraintLayout buttonLayout,
            ConstraintLayout curveDescLayout,
            ConstraintLayout enableLayout,
            ConstraintLayout labelLayout,
            ConstraintLayout titleLayout,
            ConstraintLayout contentLayout,
            LineChart curveChart,
            LineChart peqChart,
            FilterLimitBinding measurementBinding,
            LinearLayout calibrationLayout,
            LinearLayout listenLayout,
            LinearLayout modeLayout,
            LinearLayout peqLayout,
            LinearLayout speakerLayout,
            ButtonBarBinding customPanelBinding,
            TextView measureTitle,
            LinearLayout restartLayout,
            RecyclerView peqList,
            SwitchView onOffSwitch,
            LinearLayout testLayout,
            TextView endText,
            TextView frequencyText,
            TextView gainText,
            TextView peqText,
            TextView qText,
            TextView startText) {
        this.rootLayout = rootLayout;
        this.btnCalculated = btnCalculated;
        this.btnRestartMeasurement = btnRestartMeasurement;
        this.buttonLayout = buttonLayout;
        this.curveDescLayout = curveDescLayout;
        this.enableLayout = enableLayout;
        this.labelLayout = labelLayout;
        this.titleLayout = titleLayout;
        this.contentLayout = contentLayout;
        this.curveChart = curveChart;
        this.peqChart = peqChart;
        this.measurementBinding = measurementBinding;
        this.calibrationLayout = calibrationLayout;
        this.listenLayout = listenLayout;
        this.modeLayout = modeLayout;
        this.peqLayout = peqLayout;
        this.speakerLayout = speakerLayout;
        this.customPanelBinding = customPanelBinding;
        this.measureTitle = measureTitle;
        this.restartLayout = restartLayout;
        this.peqList = peqList;
        this.onOffSwitch = onOffSwitch;
        this.testLayout = testLayout;
        this.endText = endText;
        this.frequencyText = frequencyText;
        this.gainText = gainText;
        this.peqText = peqText;
        this.qText = qText;
        this.startText = startText;
    }

    /**
     * Lookups run top to bottom in the order of the fields, each first assigning id and then
     * testing the result. Example: if tvQ is absent, every earlier lookup succeeds, id is set to
     * R.id.tvQ, the null check breaks out, and tvStart is never searched for. The caller then sees
     * one exception naming tvQ, even if tvStart is missing too.
     */
    public static RoomEqBinding bind(View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        // Every failed check breaks to the code after this block. The only normal exit from the
        // method is the return inside the innermost if, so no partly built binding can escape.
        missingId: {
            id = R.id.btnCalculated;
            TextView btnCalculated = ViewBindings.findChildViewById(rootView, id);
            if (btnCalculated == null) {
                break missingId;
            }

            id = R.id.btnRestartMeasurement;
            TextView btnRestartMeasurement = ViewBindings.findChildViewById(rootView, id);
            if (btnRestartMeasurement == null) {
                break missingId;
            }

            id = R.id.clBtn;
            ConstraintLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonLayout == null) {
                break missingId;
            }

            id = R.id.clCurveDesc;
            ConstraintLayout curveDescLayout = ViewBindings.findChildViewById(rootView, id);
            if (curveDescLayout == null) {
                break missingId;
            }

            id = R.id.clEnable;
            ConstraintLayout enableLayout = ViewBindings.findChildViewById(rootView, id);
            if (enableLayout == null) {
                break missingId;
            }

            id = R.id.clLabel;
            ConstraintLayout labelLayout = ViewBindings.findChildViewById(rootView, id);
            if (labelLayout == null) {
                break missingId;
            }

            id = R.id.clTitle;
            ConstraintLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
            if (titleLayout == null) {
                break missingId;
            }

            id = R.id.constraintLayout;
            ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.crCurve;
            LineChart curveChart = ViewBindings.findChildViewById(rootView, id);
            if (curveChart == null) {
                break missingId;
            }

            id = R.id.crPEQ;
            LineChart peqChart = ViewBindings.findChildViewById(rootView, id);
            if (peqChart == null) {
                break missingId;
            }

            // Declared as a plain View because it is handed to FilterLimitBinding.bind rather than
            // stored as is.
            View lMeasurement;
            id = R.id.lMeasurement;
            lMeasurement = ViewBindings.findChildViewById(rootView, id);
            // If the include is missing, this if is skipped and control falls out of the block
            // with id still R.id.lMeasurement, which leads to the same exception as an explicit
            // break.
            if (lMeasurement != null) {
                // The nested binding is built before the remaining lookups, so anything
                // FilterLimitBinding.bind throws propagates ahead of any later missing view in
                // this layout.
                FilterLimitBinding binding_lMeasurement = FilterLimitBinding.bind(lMeasurement);
                id = R.id.llCalibration;
                LinearLayout calibrationLayout = ViewBindings.findChildViewById(rootView, id);
                if (calibrationLayout == null) {
                    break missingId;
                }

                id = R.id.llListen;
                LinearLayout listenLayout = ViewBindings.findChildViewById(rootView, id);
                if (listenLayout == null) {
                    break missingId;
                }

                id = R.id.llMode;
                LinearLayout modeLayout = ViewBindings.findChildViewById(rootView, id);
                if (modeLayout == null) {
                    break missingId;
                }

                id = R.id.llPEQ;
                LinearLayout peqLayout = ViewBindings.findChildViewById(rootView, id);
                if (peqLayout == null) {
                    break missingId;
                }

                id = R.id.llSpeaker;
                LinearLayout speakerLayout = ViewBindings.findChildViewById(rootView, id);
                if (speakerLayout == null) {
                    break missingId;
                }

                // Handled like lMeasurement: kept as a plain View only long enough to wrap it in
                // ButtonBarBinding.
                View lyCustom;
                id = R.id.lyCustom;
                lyCustom = ViewBindings.findChildViewById(rootView, id);
                // When lyCustom is null, control leaves both nested ifs and reports R.id.lyCustom
                // as the missing view.
                if (lyCustom != null) {
                    ButtonBarBinding binding_lyCustom = ButtonBarBinding.bind(lyCustom);
                    // Lookups go back to rootView here, so measure_title and the views after it
                    // are searched from the root and not from inside lyCustom.
                    id = R.id.measure_title;
                    TextView measureTitle = ViewBindings.findChildViewById(rootView, id);
                    if (measureTitle == null) {
                        break missingId;
                    }

                    id = R.id.restartLinear;
                    LinearLayout restartLayout = ViewBindings.findChildViewById(rootView, id);
                    if (restartLayout == null) {
                        break missingId;
                    }

                    id = R.id.rvPEQ;
                    RecyclerView peqList = ViewBindings.findChildViewById(rootView, id);
                    if (peqList == null) {
                        break missingId;
                    }

                    id = R.id.switch_on_off_roomeq;
                    SwitchView onOffSwitch = ViewBindings.findChildViewById(rootView, id);
                    if (onOffSwitch == null) {
                        break missingId;
                    }

                    id = R.id.testLinear;
                    LinearLayout testLayout = ViewBindings.findChildViewById(rootView, id);
                    if (testLayout == null) {
                        break missingId;
                    }

                    id = R.id.tvEnd;
                    TextView endText = ViewBindings.findChildViewById(rootView, id);
                    if (endText == null) {
                        break missingId;
                    }

                    id = R.id.tvFrenq;
                    TextView frequencyText = ViewBindings.findChildViewById(rootView, id);
                    if (frequencyText == null) {
                        break missingId;
                    }

                    id = R.id.tvGain;
                    TextView gainText = ViewBindings.findChildViewById(rootView, id);
                    if (gainText == null) {
                        break missingId;
                    }

                    id = R.id.tvPEQ;
                    TextView peqText = ViewBindings.findChildViewById(rootView, id);
                    if (peqText == null) {
                        break missingId;
                    }

                    id = R.id.tvQ;
                    TextView qText = ViewBindings.findChildViewById(rootView, id);
                    if (qText == null) {
                        break missingId;
                    }

                    id = R.id.tvStart;
                    TextView startText = ViewBindings.findChildViewById(rootView, id);
                    if (startText == null) {
                        break missingId;
                    }

                    // The root is cast only here, after every lookup has succeeded. A root that is
                    // not a ConstraintLayout therefore throws ClassCastException instead of the
                    // missing-view exception, and only when all required views exist.
                    return new RoomEqBinding((ConstraintLayout) rootView, btnCalculated,
                            btnRestartMeasurement, buttonLayout, curveDescLayout, enableLayout,
                            labelLayout, titleLayout, contentLayout, curveChart, peqChart,
                            binding_lMeasurement, calibrationLayout, listenLayout, modeLayout,
                            peqLayout, speakerLayout, binding_lyCustom, measureTitle, restartLayout,
                            peqList, onOffSwitch, testLayout, endText, frequencyText, gainText,
                            peqText, qText, startText);
                }
            }
        }
        // id always holds the last value assigned before the failed check or the skipped if, which
        // is the missing view's id. getResourceName converts it into the full package:type/entry
        // name used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
