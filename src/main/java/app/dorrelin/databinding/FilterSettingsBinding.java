/*
 * Binds one inflated settings layout, whose root is a ScrollView, to typed references for the
 * views it lists by id. The static bind method is the only way to get an instance. It looks up
 * each id below the given root in a fixed order. At the first id it cannot find, it throws a
 * NullPointerException that names that id. Only after every lookup succeeds does the private
 * constructor store all the references in final fields, so a binding never holds a partial set.
 * Callers reach the root through getRoot and the child views through the public fields.
 */
package app.dorrelin.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.melrerex.svs.R;
import com.melrerex.svs.views.FilterSlider;
import com.melrerex.svs.views.SwitchView;

/**
 * Declared final with a private constructor, so instances come only from bind and no subclass can
 * change which views are bound.
 */
public final class FilterSettingsBinding {
    /**
     * Holds the view passed to bind, cast to ScrollView. It stays private and is reached through
     * getRoot, while settingsScrollView holds the same object as a public field.
     */
    @NonNull
    private final ScrollView rootView;
    /**
     * The btn fields hold TextViews found by id. This class attaches no listeners, text or state
     * to these or any other views; it only holds the references bind found.
     */
    @NonNull
    public final TextView btnClearCurve;
    @NonNull
    public final TextView btnCorrection;
    @NonNull
    public final TextView btnLoadHouse;
    @NonNull
    public final TextView btnLoadLimit;
    @NonNull
    public final TextView btnLoadMic;
    /**
     * Typed as SwitchView and looked up by the snake_case id channel_count_type, whose camelCase
     * form is this field's name. If the view with that id in the tree is of an incompatible class,
     * the typed assignment in bind throws ClassCastException instead of returning a binding.
     */
    @NonNull
    public final SwitchView channelCountType;
    /**
     * The cl fields are container layouts, all LinearLayouts except two. Each is looked up and
     * null-checked on its own, so removing any one of these ids from the layout makes bind throw.
     */
    @NonNull
    public final LinearLayout clBtnClearCurve;
    @NonNull
    public final LinearLayout clBtnCorrection;
    @NonNull
    public final LinearLayout clBtnLoadHouse;
    @NonNull
    public final LinearLayout clBtnLoadLimit;
    @NonNull
    public final LinearLayout clBtnLoadMic;
    @NonNull
    public final LinearLayout clChannelCoung;
    @NonNull
    public final LinearLayout clDuration;
    @NonNull
    public final LinearLayout clFFGainLimit;
    @NonNull
    public final LinearLayout clIncrement;
    @NonNull
    public final LinearLayout clLevelStartFrequencyLimit;
    @NonNull
    public final LinearLayout clLevelStopFrequencyLimit;
    @NonNull
    public final LinearLayout clLoadHouse;
    @NonNull
    public final LinearLayout clLoadLimit;
    @NonNull
    public final LinearLayout clMic;
    @NonNull
    public final LinearLayout clNFGainLimit;
    /**
     * These two containers are ConstraintLayouts rather than LinearLayouts. If a container's class
     * changes in the layout, the matching type must change here, in the constructor and in bind,
     * or the typed assignment in bind throws ClassCastException.
     */
    @NonNull
    public final ConstraintLayout clRecordingDevices;
    @NonNull
    public final ConstraintLayout clRecordingSources;
    @NonNull
    public final LinearLayout clRoomEQNumberLimit;
    @NonNull
    public final LinearLayout clStartFrequencyLimit;
    @NonNull
    public final LinearLayout clStopFrequencyLimit;
    @NonNull
    public final LinearLayout clToneCycleLimit;
    @NonNull
    public final LinearLayout clToneStepsLimit;
    @NonNull
    public final LinearLayout clType;
    /**
     * Refers to the same ScrollView object as rootView. bind casts the root for this field and
     * casts it again for the constructor's first argument, so this field needs no child lookup.
     */
    @NonNull
    public final ScrollView settingsScrollView;
    /**
     * The sk fields are FilterSlider views. Nothing here reads or sets them; bind only finds each
     * by id and checks it for null.
     */
    @NonNull
    public final FilterSlider skFfLimit;
    @NonNull
    public final FilterSlider skLevelStartFrequencyLimit;
    @NonNull
    public final FilterSlider skLevelStopFrequencyLimit;
    @NonNull
    public final FilterSlider skNfLimit;
    @NonNull
    public final FilterSlider skRoomEQNumberLimit;
    @NonNull
    public final FilterSlider skStartFrequencyLimit;
    @NonNull
    public final FilterSlider skStopFrequencyLimit;
    @NonNull
    public final FilterSlider skToneCycleLimit;
    @NonNull
    public final FilterSlider skToneStepsLimit;
    /**
     * Two Spinner references. Like every field here they are public and final, so callers can
     * change the views' state but cannot replace the views themselves.
     */
    @NonNull
    public final Spinner spRecordingDevices;
    @NonNull
    public final Spinner spRecordingSources;
    /**
     * The second SwitchView, looked up by the snake_case id switch_on_off_type. It is the only
     * other id here not written in camelCase.
     */
    @NonNull
    public final SwitchView switchOnOffType;
    /**
     * The tv fields are TextViews and the last group bind looks up. If ids are missing from
     * several groups, the error names the first missing one in lookup order, never one from this
     * group ahead of an earlier one.
     */
    @NonNull
    public final TextView tvDuration;
    @NonNull
    public final TextView tvFfLimit;
    @NonNull
    public final TextView tvHouseLoads;
    @NonNull
    public final TextView tvIncrement;
    @NonNull
    public final TextView tvLevelStartFrequencyLimit;
    @NonNull
    public final TextView tvLevelStopFrequencyLimit;
    @NonNull
    public final TextView tvLimitLoads;
    @NonNull
    public final TextView tvLoadHouseTitle;
    @NonNull
    public final TextView tvLoadLimitTitle;
    @NonNull
    public final TextView tvMicLoads;
    @NonNull
    public final TextView tvMicTitle;
    @NonNull
    public final TextView tvNfLimit;
    @NonNull
    public final TextView tvRoomEQNumberLimit;
    @NonNull
    public final TextView tvStartFrequencyLimit;
    @NonNull
    public final TextView tvStopFrequencyLimit;
    @NonNull
    public final TextView tvToneCycleLimit;
    @NonNull
    public final TextView tvToneStepsLimit;

    /**
     * Private and called only from bind after every lookup has succeeded, so each argument is
     * non-null. It copies the arguments into the fields and does nothing else. Its parameter order
     * must match the argument order in bind exactly: many parameters share a type, so a swap would
     * still compile but would store the wrong views.
     */
    private FilterSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView btnClearCurve,
            @NonNull TextView btnCorrection, @NonNull TextView btnLoadHouse,
            @NonNull TextView btnLoadLimit, @NonNull TextView btnLoadMic,
            @NonNull SwitchView channelCountType, @NonNull LinearLayout clBtnClearCurve,
            @NonNull LinearLayout clBtnCorrection, @NonNull LinearLayout clBtnLoadHouse,
            @NonNull LinearLayout clBtnLoadLimit, @NonNull LinearLayout clBtnLoadMic,
            @NonNull LinearLayout clChannelCoung, @NonNull LinearLayout clDuration,
            @NonNull LinearLayout clFFGainLimit, @NonNull LinearLayout clIncrement,
            @NonNull LinearLayout clLevelStartFrequencyLimit,
            @NonNull LinearLayout clLevelStopFrequencyLimit, @NonNull LinearLayout clLoadHouse,
            @NonNull LinearLayout clLoadLimit, @NonNull LinearLayout clMic,
            @NonNull LinearLayout clNFGainLimit, @NonNull ConstraintLayout clRecordingDevices,
            @NonNull ConstraintLayout clRecordingSources,
            @NonNull LinearLayout clRoomEQNumberLimit,
            @NonNull LinearLayout clStartFrequencyLimit, @NonNull LinearLayout clStopFrequencyLimit,
            @NonNull LinearLayout clToneCycleLimit, @NonNull LinearLayout clToneStepsLimit,
            @NonNull LinearLayout clType, @NonNull ScrollView settingsScrollView,
            @NonNull FilterSlider skFfLimit, @NonNull FilterSlider skLevelStartFrequencyLimit,
            @NonNull FilterSlider skLevelStopFrequencyLimit, @NonNull FilterSlider skNfLimit,
            @NonNull FilterSlider skRoomEQNumberLimit,
            @NonNull FilterSlider skStartFrequencyLimit, @NonNull FilterSlider skStopFrequencyLimit,
            @NonNull FilterSlider skToneCycleLimit, @NonNull FilterSlider skToneStepsLimit,
            @NonNull Spinner spRecordingDevices, @NonNull Spinner spRecordingSources,
            @NonNull SwitchView switchOnOffType, @NonNull TextView tvDuration,
            @NonNull TextView tvFfLimit, @NonNull TextView tvHouseLoads,
            @NonNull TextView tvIncrement, @NonNull TextView tvLevelStartFrequencyLimit,
            @NonNull TextView tvLevelStopFrequencyLimit, @NonNull TextView tvLimitLoads,
            @NonNull TextView tvLoadHouseTitle, @NonNull TextView tvLoadLimitTitle,
            @NonNull TextView tvMicLoads, @NonNull TextView tvMicTitle, @NonNull TextView tvNfLimit,
            @NonNull TextView tvRoomEQNumberLimit, @NonNull TextView tvStartFrequencyLimit,
            @NonNull TextView tvStopFrequencyLimit, @NonNull TextView tvToneCycleLimit,
            @NonNull TextView tvToneStepsLimit) {
        // Plain assignments with no checks or copies. The androidx @NonNull annotations state
        // intent for tools but do not reject a null at run time.
        this.rootView = rootView;
        this.btnClearCurve = btnClearCurve;
        this.btnCorrection = btnCorrection;
        this.btnLoadHouse = btnLoadHouse;
        this.btnLoadLimit = btnLoadLimit;
        this.btnLoadMic = btnLoadMic;
        this.channelCountType = channelCountType;
        this.clBtnClearCurve = clBtnClearCurve;
        this.clBtnCorrection = clBtnCorrection;
        this.clBtnLoadHouse = clBtnLoadHouse;
        this.clBtnLoadLimit = clBtnLoadLimit;
        this.clBtnLoadMic = clBtnLoadMic;
        this.clChannelCoung = clChannelCoung;
        this.clDuration = clDuration;
        this.clFFGainLimit = clFFGainLimit;
        this.clIncrement = clIncrement;
        this.clLevelStartFrequencyLimit = clLevelStartFrequencyLimit;
        this.clLevelStopFrequencyLimit = clLevelStopFrequencyLimit;
        this.clLoadHouse = clLoadHouse;
        this.clLoadLimit = clLoadLimit;
        this.clMic = clMic;
        this.clNFGainLimit = clNFGainLimit;
        this.clRecordingDevices = clRecordingDevices;
        this.clRecordingSources = clRecordingSources;
        this.clRoomEQNumberLimit = clRoomEQNumberLimit;
        this.clStartFrequencyLimit = clStartFrequencyLimit;
        this.clStopFrequencyLimit = clStopFrequencyLimit;
        this.clToneCycleLimit = clToneCycleLimit;
        this.clToneStepsLimit = clToneStepsLimit;
        this.clType = clType;
        // Receives the same object as rootView, because bind passes the cast root in both
        // positions.
        this.settingsScrollView = settingsScrollView;
        this.skFfLimit = skFfLimit;
        this.skLevelStartFrequencyLimit = skLevelStartFrequencyLimit;
        this.skLevelStopFrequencyLimit = skLevelStopFrequencyLimit;
        this.skNfLimit = skNfLimit;
        this.skRoomEQNumberLimit = skRoomEQNumberLimit;
        this.skStartFrequencyLimit = skStartFrequencyLimit;
        this.skStopFrequencyLimit = skStopFrequencyLimit;
        this.skToneCycleLimit = skToneCycleLimit;
        this.skToneStepsLimit = skToneStepsLimit;
        this.spRecordingDevices = spRecordingDevices;
        this.spRecordingSources = spRecordingSources;
        this.switchOnOffType = switchOnOffType;
        this.tvDuration = tvDuration;
        this.tvFfLimit = tvFfLimit;
        this.tvHouseLoads = tvHouseLoads;
        this.tvIncrement = tvIncrement;
        this.tvLevelStartFrequencyLimit = tvLevelStartFrequencyLimit;
        this.tvLevelStopFrequencyLimit = tvLevelStopFrequencyLimit;
        this.tvLimitLoads = tvLimitLoads;
        this.tvLoadHouseTitle = tvLoadHouseTitle;
        this.tvLoadLimitTitle = tvLoadLimitTitle;
        this.tvMicLoads = tvMicLoads;
        this.tvMicTitle = tvMicTitle;
        this.tvNfLimit = tvNfLimit;
        this.tvRoomEQNumberLimit = tvRoomEQNumberLimit;
        this.tvStartFrequencyLimit = tvStartFrequencyLimit;
        this.tvStopFrequencyLimit = tvStopFrequencyLimit;
        this.tvToneCycleLimit = tvToneCycleLimit;
        this.tvToneStepsLimit = tvToneStepsLimit;
    }

    /**
     * Returns the ScrollView bind was given, the same object as settingsScrollView. It is the view
     * under which all the public fields were found.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Takes a view whose tree already contains the layout and either returns a complete binding or
     * throws; it never returns null. A root that has all twenty-nine views looked up before the
     * cast but is not a ScrollView fails with ClassCastException at that cast, before the slider
     * lookups run.
     */
    @NonNull
    public static FilterSettingsBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that after a break it still holds the id of the
        // lookup that failed, which the error message needs.
        int id;
        // A labelled block used as a forward jump. Each failed check breaks out, skipping the
        // remaining lookups and the return, and lands on the error code below. Falling off the end
        // of the block cannot happen, because the block ends in a return.
        missingId: {
            // Each step sets id before searching, so id always names the current lookup. A step
            // that searched without updating id first would make a failure report the previous
            // view's id.
            id = R.id.btnClearCurve;
            // findChildViewById searches the views below rootView for the id and returns null when
            // none matches. Its generic result is cast to TextView at this assignment, so a match
            // of an incompatible class throws ClassCastException rather than yielding null.
            TextView btnClearCurve = ViewBindings.findChildViewById(rootView, id);
            // On null, leave the block at once. With btnClearCurve missing, id equals
            // R.id.btnClearCurve and the message names btnClearCurve, even if later views are
            // missing too.
            if (btnClearCurve == null) {
                break missingId;
            }

            id = R.id.btnCorrection;
            TextView btnCorrection = ViewBindings.findChildViewById(rootView, id);
            if (btnCorrection == null) {
                break missingId;
            }

            id = R.id.btnLoadHouse;
            TextView btnLoadHouse = ViewBindings.findChildViewById(rootView, id);
            if (btnLoadHouse == null) {
                break missingId;
            }

            id = R.id.btnLoadLimit;
            TextView btnLoadLimit = ViewBindings.findChildViewById(rootView, id);
            if (btnLoadLimit == null) {
                break missingId;
            }

            id = R.id.btnLoadMic;
            TextView btnLoadMic = ViewBindings.findChildViewById(rootView, id);
            if (btnLoadMic == null) {
                break missingId;
            }

            id = R.id.channel_count_type;
            SwitchView channelCountType = ViewBindings.findChildViewById(rootView, id);
            if (channelCountType == null) {
                break missingId;
            }

            id = R.id.clBtnClearCurve;
            LinearLayout clBtnClearCurve = ViewBindings.findChildViewById(rootView, id);
            if (clBtnClearCurve == null) {
                break missingId;
            }

            id = R.id.clBtnCorrection;
            LinearLayout clBtnCorrection = ViewBindings.findChildViewById(rootView, id);
            if (clBtnCorrection == null) {
                break missingId;
            }

            id = R.id.clBtnLoadHouse;
            LinearLayout clBtnLoadHouse = ViewBindings.findChildViewById(rootView, id);
            if (clBtnLoadHouse == null) {
                break missingId;
            }

            id = R.id.clBtnLoadLimit;
            LinearLayout clBtnLoadLimit = ViewBindings.findChildViewById(rootView, id);
            if (clBtnLoadLimit == null) {
                break missingId;
            }

            id = R.id.clBtnLoadMic;
            LinearLayout clBtnLoadMic = ViewBindings.findChildViewById(rootView, id);
            if (clBtnLoadMic == null) {
                break missingId;
            }

            id = R.id.clChannelCoung;
            LinearLayout clChannelCoung = ViewBindings.findChildViewById(rootView, id);
            if (clChannelCoung == null) {
                break missingId;
            }

            id = R.id.clDuration;
            LinearLayout clDuration = ViewBindings.findChildViewById(rootView, id);
            if (clDuration == null) {
                break missingId;
            }

            id = R.id.clFFGainLimit;
            LinearLayout clFFGainLimit = ViewBindings.findChildViewById(rootView, id);
            if (clFFGainLimit == null) {
                break missingId;
            }

            id = R.id.clIncrement;
            LinearLayout clIncrement = ViewBindings.findChildViewById(rootView, id);
            if (clIncrement == null) {
                break missingId;
            }

            id = R.id.clLevelStartFrequencyLimit;
            LinearLayout clLevelStartFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (clLevelStartFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.clLevelStopFrequencyLimit;
            LinearLayout clLevelStopFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (clLevelStopFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.clLoadHouse;
            LinearLayout clLoadHouse = ViewBindings.findChildViewById(rootView, id);
            if (clLoadHouse == null) {
                break missingId;
            }

            id = R.id.clLoadLimit;
            LinearLayout clLoadLimit = ViewBindings.findChildViewById(rootView, id);
            if (clLoadLimit == null) {
                break missingId;
            }

            id = R.id.clMic;
            LinearLayout clMic = ViewBindings.findChildViewById(rootView, id);
            if (clMic == null) {
                break missingId;
            }

            id = R.id.clNFGainLimit;
            LinearLayout clNFGainLimit = ViewBindings.findChildViewById(rootView, id);
            if (clNFGainLimit == null) {
                break missingId;
            }

            // The same lookup pattern with ConstraintLayout as the target type. The pattern
            // repeats unchanged for every remaining id apart from the root.
            id = R.id.clRecordingDevices;
            ConstraintLayout clRecordingDevices = ViewBindings.findChildViewById(rootView, id);
            if (clRecordingDevices == null) {
                break missingId;
            }

            id = R.id.clRecordingSources;
            ConstraintLayout clRecordingSources = ViewBindings.findChildViewById(rootView, id);
            if (clRecordingSources == null) {
                break missingId;
            }

            id = R.id.clRoomEQNumberLimit;
            LinearLayout clRoomEQNumberLimit = ViewBindings.findChildViewById(rootView, id);
            if (clRoomEQNumberLimit == null) {
                break missingId;
            }

            id = R.id.clStartFrequencyLimit;
            LinearLayout clStartFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (clStartFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.clStopFrequencyLimit;
            LinearLayout clStopFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (clStopFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.clToneCycleLimit;
            LinearLayout clToneCycleLimit = ViewBindings.findChildViewById(rootView, id);
            if (clToneCycleLimit == null) {
                break missingId;
            }

            id = R.id.clToneStepsLimit;
            LinearLayout clToneStepsLimit = ViewBindings.findChildViewById(rootView, id);
            if (clToneStepsLimit == null) {
                break missingId;
            }

            // The last container lookup before the root is bound; every lookup up to here has
            // already succeeded.
            id = R.id.clType;
            LinearLayout clType = ViewBindings.findChildViewById(rootView, id);
            if (clType == null) {
                break missingId;
            }

            // Binds the root itself without a lookup or null check, since the parameter is the
            // root and is required to be non-null. The cast succeeds only if the layout's top
            // element is a ScrollView.
            ScrollView settingsScrollView = (ScrollView) rootView;

            // The lookups resume in the same pattern. The order of the arguments in the
            // constructor call below follows the order of the fields, not this lookup order.
            id = R.id.skFfLimit;
            FilterSlider skFfLimit = ViewBindings.findChildViewById(rootView, id);
            if (skFfLimit == null) {
                break missingId;
            }

            id = R.id.skLevelStartFrequencyLimit;
            FilterSlider skLevelStartFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (skLevelStartFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.skLevelStopFrequencyLimit;
            FilterSlider skLevelStopFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (skLevelStopFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.skNfLimit;
            FilterSlider skNfLimit = ViewBindings.findChildViewById(rootView, id);
            if (skNfLimit == null) {
                break missingId;
            }

            id = R.id.skRoomEQNumberLimit;
            FilterSlider skRoomEQNumberLimit = ViewBindings.findChildViewById(rootView, id);
            if (skRoomEQNumberLimit == null) {
                break missingId;
            }

            id = R.id.skStartFrequencyLimit;
            FilterSlider skStartFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (skStartFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.skStopFrequencyLimit;
            FilterSlider skStopFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (skStopFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.skToneCycleLimit;
            FilterSlider skToneCycleLimit = ViewBindings.findChildViewById(rootView, id);
            if (skToneCycleLimit == null) {
                break missingId;
            }

            id = R.id.skToneStepsLimit;
            FilterSlider skToneStepsLimit = ViewBindings.findChildViewById(rootView, id);
            if (skToneStepsLimit == null) {
                break missingId;
            }

            // Spinner lookups follow the sliders. A missing spinner is reported only if every
            // container and slider before it was found.
            id = R.id.spRecordingDevices;
            Spinner spRecordingDevices = ViewBindings.findChildViewById(rootView, id);
            if (spRecordingDevices == null) {
                break missingId;
            }

            id = R.id.spRecordingSources;
            Spinner spRecordingSources = ViewBindings.findChildViewById(rootView, id);
            if (spRecordingSources == null) {
                break missingId;
            }

            id = R.id.switch_on_off_type;
            SwitchView switchOnOffType = ViewBindings.findChildViewById(rootView, id);
            if (switchOnOffType == null) {
                break missingId;
            }

            id = R.id.tvDuration;
            TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) {
                break missingId;
            }

            id = R.id.tvFfLimit;
            TextView tvFfLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvFfLimit == null) {
                break missingId;
            }

            id = R.id.tvHouseLoads;
            TextView tvHouseLoads = ViewBindings.findChildViewById(rootView, id);
            if (tvHouseLoads == null) {
                break missingId;
            }

            id = R.id.tvIncrement;
            TextView tvIncrement = ViewBindings.findChildViewById(rootView, id);
            if (tvIncrement == null) {
                break missingId;
            }

            id = R.id.tvLevelStartFrequencyLimit;
            TextView tvLevelStartFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvLevelStartFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.tvLevelStopFrequencyLimit;
            TextView tvLevelStopFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvLevelStopFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.tvLimitLoads;
            TextView tvLimitLoads = ViewBindings.findChildViewById(rootView, id);
            if (tvLimitLoads == null) {
                break missingId;
            }

            id = R.id.tvLoadHouseTitle;
            TextView tvLoadHouseTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadHouseTitle == null) {
                break missingId;
            }

            id = R.id.tvLoadLimitTitle;
            TextView tvLoadLimitTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadLimitTitle == null) {
                break missingId;
            }

            id = R.id.tvMicLoads;
            TextView tvMicLoads = ViewBindings.findChildViewById(rootView, id);
            if (tvMicLoads == null) {
                break missingId;
            }

            id = R.id.tvMicTitle;
            TextView tvMicTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvMicTitle == null) {
                break missingId;
            }

            id = R.id.tvNfLimit;
            TextView tvNfLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvNfLimit == null) {
                break missingId;
            }

            id = R.id.tvRoomEQNumberLimit;
            TextView tvRoomEQNumberLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvRoomEQNumberLimit == null) {
                break missingId;
            }

            id = R.id.tvStartFrequencyLimit;
            TextView tvStartFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvStartFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.tvStopFrequencyLimit;
            TextView tvStopFrequencyLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvStopFrequencyLimit == null) {
                break missingId;
            }

            id = R.id.tvToneCycleLimit;
            TextView tvToneCycleLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvToneCycleLimit == null) {
                break missingId;
            }

            // The final lookup. Only after it passes is the binding built, so any earlier failure
            // leaves no object behind.
            id = R.id.tvToneStepsLimit;
            TextView tvToneStepsLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvToneStepsLimit == null) {
                break missingId;
            }

            // Casts rootView again for the private root field and passes the same object as
            // settingsScrollView. The list is positional, so it must stay in step with the
            // constructor parameters one for one.
            return new FilterSettingsBinding((ScrollView) rootView, btnClearCurve, btnCorrection,
                    btnLoadHouse, btnLoadLimit, btnLoadMic, channelCountType, clBtnClearCurve,
                    clBtnCorrection, clBtnLoadHouse, clBtnLoadLimit, clBtnLoadMic, clChannelCoung,
                    clDuration, clFFGainLimit, clIncrement, clLevelStartFrequencyLimit,
                    clLevelStopFrequencyLimit, clLoadHouse, clLoadLimit, clMic, clNFGainLimit,
                    clRecordingDevices, clRecordingSources, clRoomEQNumberLimit,
                    clStartFrequencyLimit, clStopFrequencyLimit, clToneCycleLimit,
                    clToneStepsLimit, clType, settingsScrollView, skFfLimit,
                    skLevelStartFrequencyLimit, skLevelStopFrequencyLimit, skNfLimit,
                    skRoomEQNumberLimit, skStartFrequencyLimit, skStopFrequencyLimit,
                    skToneCycleLimit, skToneStepsLimit, spRecordingDevices, spRecordingSources,
                    switchOnOffType, tvDuration, tvFfLimit, tvHouseLoads, tvIncrement,
                    tvLevelStartFrequencyLimit, tvLevelStopFrequencyLimit, tvLimitLoads,
                    tvLoadHouseTitle, tvLoadLimitTitle, tvMicLoads, tvMicTitle, tvNfLimit,
                    tvRoomEQNumberLimit, tvStartFrequencyLimit, tvStopFrequencyLimit,
                    tvToneCycleLimit, tvToneStepsLimit);
        }
        // Reached only through a break, with id set to the lookup that failed. getResourceName
        // turns the id into a readable name of the form package:id/entry, so a missing clMic
        // yields a message ending in id/clMic. If id were not a known resource, getResourceName
        // would throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws instead of returning null, so callers need no null check on the result of bind. A
        // layout change that drops or renames any of these ids shows up here the first time bind
        // runs on that layout.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
