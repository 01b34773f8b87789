/*
 * Runs a parametric equalizer screen with up to six bands. Each band keeps an on/off flag and a
 * filter frequency, gain and Q, mirrored into the AppConstants arrays and drawn on a plot view. On
 * creation the fragment builds the bands, loads them from those arrays, selects band 0, wires the
 * button, switch and slider listeners, and refreshes the controls. User edits go from the widgets
 * into the selected band and out through writeEqualizer, scaled by ten. Device replies come back
 * through didUpdateEqualizer, are divided by ten into the bands, saved, and shown by
 * refreshControls on the handler. refreshControls is the shared last step: it fills the widgets,
 * recolours the buttons, redraws and saves.
 */
package com.melrerex.svs;

import static com.tellefen.tymappplatform.utils.TAPropertyType.*;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melrerex.svs.views.SwitchView;
import com.melrerex.svs.views.peq.BiquadFilter;
import com.melrerex.svs.views.peq.PEQPlotView;
import com.melrerex.svs.views.peq.PEQSliderView;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import analytics.AnalyticsTracker;
import app.common.AnalyticsHub;
import app.common.AppConstants;
import plot.FilterBand;

// Parametric EQ screen: band selection, sliders and synchronisation with the device.
public class PEQFragment extends BaseSystemFragment
        implements TADigitalSignalProcessingServiceObserver, TASystemServiceObserver, MenuManager.DismissCallback {

    /**
     * Assigned in onCreateView, so it refers to the fragment whose view was created most recently.
     */
    public static PEQFragment instance;
    /**
     * Built in onCreate for the BLE protocol. It sends the read requests and writes, and reports
     * replies to this fragment through didUpdateEqualizer.
     */
    private TADigitalSignalProcessingService dspService;
    /**
     * Registered as an observer only so the fragment receives system callbacks. The
     * system-specific handlers below are all empty.
     */
    private TASystemService systemService;

    /**
     * onCreateView always sizes this array to six, even when only three buttons are visible. Index
     * i is band i.
     */
    private View[] bandButtons = null;    // One button per band
    /**
     * Upper bound for every loop over bands and for which bands createBandStates builds.
     * onCreateView and onEvent overwrite the default of 6.
     */
    private int bandCount = 6;            // Number of shown bands, 3 or 6
    /**
     * Keys are Integer band indices and values are BandState objects. Because the map is raw,
     * every read casts. A missing index makes get return null, so loops must stay below the count
     * that createBandStates has built.
     */
    private Map bandStates = new HashMap<>();   // Band settings, stored in memory like a dictionary

    /**
     * Always show the selected band. Values are in display units: frequency, gain and Q as floats.
     * Only the write to the device multiplies them by ten.
     */
    private PEQSliderView freqSlider, boostSlider, qSlider;
    private PEQPlotView plotView;                     // Visual graph of the EQ, updated live
    private SwitchView enableSwitch;                  // On/Off toggle

    /**
     * selectBand sets this and currentParams together. Both must be set before any listener or
     * refreshControls runs, which is why onCreateView calls selectBand(0) before bindListeners.
     */
    private BandState currentBand = null;             // Currently selected band
    /**
     * Whatever currentBand.getFilter() returns. The slider listeners write their values into it,
     * and the plot and saveBandsToSettings read it from there.
     */
    private BiquadFilter currentParams = null;        // Current filter params (freq/gain/Q)
    // 记录当前哪一个band被选中
    private int selectedIndex = 0;
    // 保存，是否选中过
    public static boolean buttonPressed = false;
    // 是否调整过参数
    public static boolean sliderTouched = false;

    private String presetNumberKey = "PresetNumber";


    // Reference values used by hasBandChanged
    private boolean lastEnabled = false;
    /**
     * Fixed baseline for hasBandChanged: disabled, 50, gain 0 and Q 1.0. A band differing from
     * this in any field counts as changed.
     */
    private int lastFreq = 50;
    private float lastBoost = 0;
    private float lastQFactor = 1.0f;

    // Each EQ button has two text lines, update based on state
    private void updateButtonStatusText() {
        // Requires a BandState for every index below bandCount. createBandStates provides one, or
        // the cast value is null and isEnabled throws.
        for (int i = 0; i < bandCount; i++) {
            BandState filterBand = (BandState) bandStates.get(i);
            // true(ACTIVE)/false(DISABLED)
            boolean flag = filterBand.isEnabled();

            // The status ids are indexed by band, so button i is searched for its own status id,
            // statusIds[i], and no other button's.
            int[] statusIds = {
                    R.id.textView_ButtonStatus1, R.id.textView_ButtonStatus2, R.id.textView_ButtonStatus3
                    , R.id.textView_ButtonStatus4, R.id.textView_ButtonStatus5, R.id.textView_ButtonStatus6
            };

            // The search is limited to button i's subtree. A button without that child leaves its
            // text unchanged rather than failing.
            TextView statusTextView = bandButtons[i].findViewById(statusIds[i]);
            if (statusTextView != null) {
                if (flag) {
                    statusTextView.setText("ACTIVE");
                }else {
                    statusTextView.setText("DISABLED");
                }
            }
        }
    }

    // Requests the PEQ properties from the device; bands 4-6 follow in a second, delayed request
    private void applyEqualizerProperties(TASystem system) {
        // Declared final so the delayed runnable can reuse the same list. It is cleared there, so
        // the second request carries only bands 4-6.
        final ArrayList<TAPropertyType> types = new ArrayList<>();

        // With extended PEQ, two requests of twelve properties each are sent: three on/off flags
        // plus frequency, boost and Q for three bands. The second request follows 200 ms later on
        // the handler.
        if (AppConstants.dorreLinSettings.getPeqExtendSupported()) {
            types.add(PEQ1OnOff);types.add(PEQ2OnOff);types.add(PEQ3OnOff);
            types.add(EQ1Freq);types.add(EQ1Boost);types.add(EQ1QFactor);
            types.add(EQ2Freq);types.add(EQ2Boost);types.add(EQ2QFactor);
            types.add(EQ3Freq);types.add(EQ3Boost);types.add(EQ3QFactor);
            dspService.equalizer(system, types);

            // The bands 4-6 request is not sent with the first batch. It runs on the handler after
            // a 200 ms delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    types.clear();
                    types.add(PEQ4OnOff);types.add(PEQ5OnOff);types.add(PEQ6OnOff);
                    types.add(EQ4Freq);types.add(EQ4Boost);types.add(EQ4QFactor);
                    types.add(EQ5Freq);types.add(EQ5Boost);types.add(EQ5QFactor);
                    types.add(EQ6Freq);types.add(EQ6Boost);types.add(EQ6QFactor);
                    dspService.equalizer(system, types);
                }
            }, 200);
        } else {
            // Without extended PEQ only bands 1-3 are requested. Bands 4-6 then keep whatever
            // loadBandsFromSettings gave them.
            types.add(PEQ1OnOff);types.add(PEQ2OnOff);types.add(PEQ3OnOff);
            types.add(EQ1Freq);types.add(EQ1Boost);types.add(EQ1QFactor);
            types.add(EQ2Freq);types.add(EQ2Boost);types.add(EQ2QFactor);
            types.add(EQ3Freq);types.add(EQ3Boost);types.add(EQ3QFactor);
            dspService.equalizer(system, types);
        }
    }

    // Set up actions for clicks and slider changes
    private void bindListeners() {
        // Each band button sets buttonPressed, makes its band current, and then refreshes.
        // buttonPressed lets the switch listener treat the setChecked inside refreshControls as a
        // band change rather than a toggle.
        bandButtons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                buttonPressed = true;
                PEQFragment.this.selectBand(0);
                PEQFragment.this.refreshControls();
            }
        });

        bandButtons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                buttonPressed = true;
                PEQFragment.this.selectBand(1);
                PEQFragment.this.refreshControls();
            }
        });

        bandButtons[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                buttonPressed = true;
                PEQFragment.this.selectBand(2);
                PEQFragment.this.refreshControls();
            }
        });

        // Buttons 4-6 are clickable when extended PEQ is supported, or when no system is connected
        // (onCreateView shows six bands offline). Connected without extension, they are hidden and
        // get no listener.
        if(AppConstants.dorreLinSettings.getPeqExtendSupported()) {
            bandButtons[3].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    buttonPressed = true;
                    PEQFragment.this.selectBand(3);
                    PEQFragment.this.refreshControls();
                }
            });

            bandButtons[4].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    buttonPressed = true;
                    PEQFragment.this.selectBand(4);
                    PEQFragment.this.refreshControls();
                }
            });

            bandButtons[5].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    buttonPressed = true;
                    PEQFragment.this.selectBand(5);
                    PEQFragment.this.refreshControls();
                }
            });
        }else {
            if(!MainActivity.isSystemConnected()) {
                bandButtons[3].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        buttonPressed = true;
                        PEQFragment.this.selectBand(3);
                        PEQFragment.this.refreshControls();
                    }
                });

                bandButtons[4].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        buttonPressed = true;
                        PEQFragment.this.selectBand(4);
                        PEQFragment.this.refreshControls();
                    }
                });

                bandButtons[5].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        buttonPressed = true;
                        PEQFragment.this.selectBand(5);
                        PEQFragment.this.refreshControls();
                    }
                });
            }
        }

        // When switch state changes, update band + UI
        this.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The condition holds when the switch differs from the stored flag, as in a user
            // toggle. It also holds when a band button press is still being handled. Otherwise the
            // switch merely echoes the stored state.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 如果UI上的值 和 最后一次保存的值不一样，是用户操作的
                if (isChecked != currentBand.isEnabled() || buttonPressed) {
                    Log.d("PEQFragment", "Update Enable: " + isChecked + " " + currentBand.isEnabled());
                    currentBand.setEnabled(isChecked);
                    int value = isChecked ? TACommonDefinitions.kSettingOn : TACommonDefinitions.kSettingOff;
                    // Row 0 of the band's table is its on/off property, for example PEQ2OnOff for
                    // band index 1.
                    TAPropertyType paramPropertyType = currentBand.getPropertyType(0);
                    // Sends the band's on/off value to the device as kSettingOn or kSettingOff.
                    dspService.writeEqualizer(getSystem(), paramPropertyType, value);
                    // A switch change caused by a band button press is not logged here, only a
                    // direct toggle.
                    if (!buttonPressed) {
                        AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.switchLabel, isChecked ? "On" : "Off", null);
                    }
                    // This refresh calls setChecked with the flag just stored and clears
                    // buttonPressed. A further callback would therefore reach the else branch.
                    PEQFragment.this.refreshControls();
                }else{
                    // Reached when nothing changed and no button press is pending. Only the
                    // analytics event is logged; nothing is written.
                    AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.switchLabel, isChecked ? "On" : "Off", null);
                }
            }
        });

        // Slider changes update the selected band and are written to the device
        freqSlider.setOnValueChangeListener(new PEQSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser) {
                // Equal values are skipped, so the setValue calls in refreshControls cannot cause
                // a write or an endless refresh loop.
                if (value != currentParams.getFrequency()) {
                    Log.d("PEQFragment", "Update Freq: " + value + " " + currentParams.getFrequency());
                    currentParams.setFrequency(value);
                    TAPropertyType propertyType = currentBand.getPropertyType(1);
                    if (fromUser) {
                        handler.removeCallbacks(pendingWrite);
                        // A user change cancels this slider's delayed write so an older value
                        // cannot land after it. The value is truncated before scaling, so 123.7 is
                        // sent as 1230.
                        dspService.writeEqualizer(getSystem(), propertyType, ((int) value) * 10);
                    } else {
                        // Not from the user: write after a 200ms delay
                        pendingValue = Math.round(value * 10);
                        pendingType = propertyType;
                        // A second change inside the delay posts another run without removing the
                        // first. Each run reads pendingValue at run time, so both send the newest
                        // value.
                        handler.postDelayed(pendingWrite, 200);
                    }
                    // Redraws the plot and saves the bands to AppConstants after every accepted
                    // change.
                    refreshControls();
                    // Records which parameter changed last, and sets the static sliderTouched flag
                    // that stays set after this screen.
                    AppConstants.lastSavedName = "Frequency";
                    sliderTouched = true;
                }
            }

            // Each slider listener has its own runnable and pending fields. removeCallbacks on one
            // slider never cancels another slider's write.
            private Runnable pendingWrite = new Runnable() {
                @Override
                public void run() {
                    writePending();
                }
            };
            private int pendingValue;
            private TAPropertyType pendingType;
            private void writePending() {
                dspService.writeEqualizer(getSystem(), pendingType, pendingValue);
            }
        });

        // Same pattern for gain: a value of -3.5 is sent as Math.round(-35.0) = -35. Programmatic
        // changes wait 300 ms.
        boostSlider.setOnValueChangeListener(new PEQSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser) {
                if (value != currentParams.getGain()) {
                    Log.d("PEQFragment", "Update Boost: " + value + " " + currentParams.getGain());
                    currentParams.setGain(value);
                    // Row 2 of the table is the boost property of the selected band.
                    TAPropertyType propertyType = currentBand.getPropertyType(2);
                    if (fromUser) {
                        handler.removeCallbacks(pendingWrite);
                        dspService.writeEqualizer(getSystem(), propertyType, Math.round(value * 10));
                    } else {
                        pendingValue = Math.round(value * 10);
                        pendingType = propertyType;
                        handler.postDelayed(pendingWrite, 300); // 300ms throttle
                    }
                    refreshControls();
                    AppConstants.lastSavedName = "Boost";
                    sliderTouched = true;
                }
            }

            private Runnable pendingWrite = new Runnable() {
                @Override
                public void run() {
                    writePending();
                }
            };
            private int pendingValue;
            private TAPropertyType pendingType;
            private void writePending() {
                dspService.writeEqualizer(getSystem(), pendingType, pendingValue);
            }
        });

        // Same pattern for Q: 0.7 is sent as 7 and 1.45 as Math.round(14.5) = 15. Programmatic
        // changes wait 300 ms.
        qSlider.setOnValueChangeListener(new PEQSliderView.OnValueChangeListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser) {
                if (value != currentParams.getQ()) {
                    Log.d("PEQFragment", "Update Q: " + value + " " + currentParams.getQ());
                    currentParams.setQ(value);
                    // Row 3 of the table is the Q factor property of the selected band.
                    TAPropertyType propertyType = currentBand.getPropertyType(3);
                    if (fromUser) {
                        handler.removeCallbacks(pendingWrite);
                        dspService.writeEqualizer(getSystem(), propertyType, Math.round(value * 10));
                    } else {
                        pendingValue = Math.round(value * 10);
                        pendingType = propertyType;
                        handler.postDelayed(pendingWrite, 300); // 300ms throttle
                    }
                    refreshControls();
                    AppConstants.lastSavedName = "Q Factor";
                    sliderTouched = true;
                }
            }

            private Runnable pendingWrite = new Runnable() {
                @Override
                public void run() {
                    writePending();
                }
            };
            private int pendingValue;
            private TAPropertyType pendingType;
            private void writePending() {
                dspService.writeEqualizer(getSystem(), pendingType, pendingValue);
            }
        });
    }

    /**
     * Builds only missing indices below bandCount. Calling it again after bandCount goes from 3 to
     * 6 adds bands 3-5 and leaves 0-2 untouched. plotView must be assigned first.
     */
    private void createBandStates() {
        for (int i = 0; i < bandCount; i++) {
            // A band already built (and on the plot) is kept, so a refresh adds no second curve.
            if (bandStates.containsKey(i)) continue;
            // A new band starts grey, active on the plot, and disabled until settings or the
            // device say otherwise.
            BandState band = new BandState(i);
            bandStates.put(i, band);
            // Registers the band with the plot so that each redraw includes its curve.
            plotView.addBand(band);
        }
    }

    // Load band data
    private void loadBandsFromSettings() {
        // Copies the AppConstants arrays into the bands. It needs the bands built first and the
        // arrays at least bandCount long.
        for (int i = 0; i < bandCount; i++) {
            // 每一个bandState
            BandState bandState = (BandState) bandStates.get(i);
            // 是否激活
            bandState.setEnabled(AppConstants.peqOn[i]);

            BiquadFilter filter = bandState.getFilter();
            // Frequency, gain and Q go into the filter object that the band holds.
            filter.setFrequency(AppConstants.peqFreq[i]);
            filter.setGain(AppConstants.peqBoost[i]);
            filter.setQ(AppConstants.peqQFactor[i]);
        }
    }

    /**
     * Copies the bands back into the AppConstants arrays. refreshControls, applyEqualizerUpdate
     * and onDestroy call it, so the arrays follow every change.
     */
    private void saveBandsToSettings() {
        for (int i = 0; i < bandCount; i++) {
            BandState bandState = (BandState) this.bandStates.get(i);
            // The enabled flag is stored in peqOn, frequency in peqFreq, gain in
            // peqBoost and Q in peqQFactor. loadBandsFromSettings reads them back in the
            // same mapping.
            AppConstants.peqOn[i] = bandState.isEnabled();
            BiquadFilter filter = bandState.getFilter();

            // The cast truncates, so a frequency of 99.9 is stored as 99.
            AppConstants.peqFreq[i] = (int) filter.getFrequency();
            AppConstants.peqBoost[i] = (float) filter.getGain();
            AppConstants.peqQFactor[i] = (float) filter.getQ();
        }
    }
    /**
     * Changes only the model pointers. The widgets show the new band after the caller runs
     * refreshControls.
     */
    private void selectBand(int index) {
        selectedIndex = index;
        currentBand = (BandState) bandStates.get(index);
        // The sliders edit this object directly, so the band and its plot curve follow without
        // further copying.
        currentParams = currentBand.getFilter();
    }

    // Updates local band data from system message (EQ sync)
    // 从BLE设备获取最新数据，然后实时同步，并且把参数存储
    private void applyEqualizerUpdate(HashMap info) {
        // Each property is applied only if the reply contains it. A reply carrying just bands 1-3
        // leaves bands 4-6 as they were.
        if (info.containsKey(PEQ1OnOff)) {
            boolean isEnabled;
            // The on/off value arrives either as Short or as Integer
            try {
                // The on/off value may arrive as a Short. If the cast throws, the Integer cast in
                // the catch block is used instead.
                short byteVal = (Short) info.get(PEQ1OnOff);
                isEnabled = (byteVal == TACommonDefinitions.kSettingOn.intValue());
            } catch (Exception e) {
                int intVal = (Integer)info.get(PEQ1OnOff);
                isEnabled = (intVal == TACommonDefinitions.kSettingOn.intValue());
            }
            ((BandState) bandStates.get(0)).setEnabled(isEnabled);
        }
        if (info.containsKey(EQ1Freq)) {
            // Frequencies arrive scaled by ten and use integer division: 1234 gives 123.
            int freq = (Short)info.get(EQ1Freq) / 10;
            ((BandState) bandStates.get(0)).getFilter().setFrequency(freq);
        }
        if (info.containsKey(EQ1Boost)) {
            // Boost arrives scaled by ten and is divided as a float: -35 gives -3.5.
            float boost = (Short)info.get(EQ1Boost) / 10.0f;
            ((BandState) bandStates.get(0)).getFilter().setGain(boost);
        }
        if (info.containsKey(EQ1QFactor)) {
            // Q arrives scaled by ten: 7 gives 0.7.
            float qfactor = (Short)info.get(EQ1QFactor) / 10.0f;
            ((BandState) bandStates.get(0)).getFilter().setQ(qfactor);
        }

        if (info.containsKey(PEQ2OnOff)) {
            boolean isEnabled;
            try {
                short byteVal = (Short) info.get(PEQ2OnOff);
                isEnabled = (byteVal == TACommonDefinitions.kSettingOn.intValue());
            } catch (Exception e) {
                int intVal = (Integer)info.get(PEQ2OnOff);
                isEnabled = (intVal == TACommonDefinitions.kSettingOn.intValue());
            }
            ((BandState) bandStates.get(1)).setEnabled(isEnabled);
        }
        if (info.containsKey(EQ2Freq)) {
            int freq = (Short)info.get(EQ2Freq) / 10;
            ((BandState) bandStates.get(1)).getFilter().setFrequency(freq);
        }
        if (info.containsKey(EQ2Boost)) {
            float boost = (Short)info.get(EQ2Boost) / 10.0f;
            ((BandState) bandStates.get(1)).getFilter().setGain(boost);
        }
        if (info.containsKey(EQ2QFactor)) {
            float qfactor = (Short)info.get(EQ2QFactor) / 10.0f;
            ((BandState) bandStates.get(1)).getFilter().setQ(qfactor);
        }

        if (info.containsKey(PEQ3OnOff)) {
            boolean isEnabled;
            try {
                short byteVal = (Short) info.get(PEQ3OnOff);
                isEnabled = (byteVal == TACommonDefinitions.kSettingOn.intValue());
            } catch (Exception e) {
                int intVal = (Integer)info.get(PEQ3OnOff);
                isEnabled = (intVal == TACommonDefinitions.kSettingOn.intValue());
            }
            ((BandState) bandStates.get(2)).setEnabled(isEnabled);

        }
        if (info.containsKey(EQ3Freq)) {
            int freq = (Short)info.get(EQ3Freq) / 10;
            ((BandState) bandStates.get(2)).getFilter().setFrequency(freq);
        }
        if (info.containsKey(EQ3Boost)) {
            float boost = (Short)info.get(EQ3Boost) / 10.0f;
            ((BandState) bandStates.get(2)).getFilter().setGain(boost);
        }
        if (info.containsKey(EQ3QFactor)) {
            float qfactor = (Short)info.get(EQ3QFactor) / 10.0f;
            ((BandState) bandStates.get(2)).getFilter().setQ(qfactor);
        }

        // Bands 4-6 need indices 3-5 in bandStates. createBandStates builds these only while
        // bandCount is 6.
        if (info.containsKey(PEQ4OnOff)) {
            boolean isEnabled;
            try {
                short byteVal = (Short) info.get(PEQ4OnOff);
                isEnabled = (byteVal == TACommonDefinitions.kSettingOn.intValue());
            } catch (Exception e) {
                int intVal = (Integer)info.get(PEQ4OnOff);
                isEnabled = (intVal == TACommonDefinitions.kSettingOn.intValue());
            }
            ((BandState) bandStates.get(3)).setEnabled(isEnabled);
        }
        if (info.containsKey(EQ4Freq)) {
            int freq = (Short)info.get(EQ4Freq) / 10;
            ((BandState) bandStates.get(3)).getFilter().setFrequency(freq);
        }
        if (info.containsKey(EQ4Boost)) {
            float boost = (Short)info.get(EQ4Boost) / 10.0f;
            ((BandState) bandStates.get(3)).getFilter().setGain(boost);
        }
        if (info.containsKey(EQ4QFactor)) {
            float qfactor = (Short)info.get(EQ4QFactor) / 10.0f;
            ((BandState) bandStates.get(3)).getFilter().setQ(qfactor);
        }

        if (info.containsKey(PEQ5OnOff)) {
            boolean isEnabled;
            try {
                short byteVal = (Short) info.get(PEQ5OnOff);
                isEnabled = (byteVal == TACommonDefinitions.kSettingOn.intValue());
            } catch (Exception e) {
                int intVal = (Integer)info.get(PEQ5OnOff);
                isEnabled = (intVal == TACommonDefinitions.kSettingOn.intValue());
            }
            ((BandState) bandStates.get(4)).setEnabled(isEnabled);
        }
        if (info.containsKey(EQ5Freq)) {
            int freq = (Short)info.get(EQ5Freq) / 10;
            ((BandState) bandStates.get(4)).getFilter().setFrequency(freq);
        }
        if (info.containsKey(EQ5Boost)) {
            float boost = (Short)info.get(EQ5Boost) / 10.0f;
            ((BandState) bandStates.get(4)).getFilter().setGain(boost);
        }
        if (info.containsKey(EQ5QFactor)) {
            float qfactor = (Short)info.get(EQ5QFactor) / 10.0f;
            ((BandState) bandStates.get(4)).getFilter().setQ(qfactor);
        }

        if (info.containsKey(PEQ6OnOff)) {
            boolean isEnabled;
            try {
                short byteVal = (Short) info.get(PEQ6OnOff);
                isEnabled = (byteVal == TACommonDefinitions.kSettingOn.intValue());
            } catch (Exception e) {
                int intVal = (Integer)info.get(PEQ6OnOff);
                isEnabled = (intVal == TACommonDefinitions.kSettingOn.intValue());
            }
            ((BandState) bandStates.get(5)).setEnabled(isEnabled);
        }
        if (info.containsKey(EQ6Freq)) {
            int freq = (Short)info.get(EQ6Freq) / 10;
            ((BandState) bandStates.get(5)).getFilter().setFrequency(freq);
        }
        if (info.containsKey(EQ6Boost)) {
            float boost = (Short)info.get(EQ6Boost) / 10.0f;
            ((BandState) bandStates.get(5)).getFilter().setGain(boost);
        }
        if (info.containsKey(EQ6QFactor)) {
            float qfactor = (Short)info.get(EQ6QFactor) / 10.0f;
            ((BandState) bandStates.get(5)).getFilter().setQ(qfactor);
        }

        // Runs on the thread that delivered the reply. didUpdateEqualizer posts the widget refresh
        // to the handler separately.
        saveBandsToSettings();
        syncPresetIndex();
    }

    /**
     * Pushes the selected band into the sliders and switch. If setValue or setChecked notifies the
     * listeners, their equality checks drop the echo.
     */
    private void refreshControls() {
        freqSlider.setValue((float) currentParams.getFrequency());
        boostSlider.setValue((float) currentParams.getGain());
        qSlider.setValue((float) currentParams.getQ());
        boolean bandEnabled = currentBand.isEnabled();
        enableSwitch.setChecked(bandEnabled);
        freqSlider.setEnabled(bandEnabled);
        boostSlider.setEnabled(bandEnabled);
        qSlider.setEnabled(bandEnabled);
        // A disabled band keeps its values visible, but its sliders are turned off and faded to
        // 30% opacity.
        float uiAlpha = bandEnabled ? 1.0f : 0.3f;
        freqSlider.setAlpha(uiAlpha);
        boostSlider.setAlpha(uiAlpha);
        qSlider.setAlpha(uiAlpha);
        updateButtonStatusText();
        updateButtonColors();
        plotView.requestRedraw();
        // Cleared after setChecked, so a band-button press affects the switch listener once at
        // most.
        buttonPressed = false;
        // 保存
        saveBandsToSettings();
        // Every refresh ends by saving all bands, so the AppConstants arrays match the screen.
        syncPresetIndex();
    }

    // Color the selected button differently
    private void updateButtonColors() {
        // Three looks are used. The selected band is orange, an enabled band is white, and a
        // disabled band has a grey title and a dark band colour.
        for (int i = 0; i < bandCount; i++) {
            View view = this.bandButtons[i];
            int[] titleIds = {
                    R.id.textView_ButtonTitle1, R.id.textView_ButtonTitle2, R.id.textView_ButtonTitle3
                    ,R.id.textView_ButtonTitle4, R.id.textView_ButtonTitle5, R.id.textView_ButtonTitle6
            };

            // Same indexing as updateButtonStatusText: button i is searched for title id i. A
            // missing title skips both text and frame.
            TextView title = view.findViewById(titleIds[i]);
            if (title != null) {
                if(i == selectedIndex) {
                    // 选中的高亮
                    int selectColor = Color.parseColor("#ff6a00");
                    title.setTextColor(selectColor);
                    view.setBackgroundResource(R.drawable.orange_frame_selector);
                    ((BandState) bandStates.get(i)).setColor(selectColor);
                }else {
                    // 没选中的
                    if(((BandState) bandStates.get(i)).isEnabled()) {
                        // 激活的，白色
                        int enableColor = Color.parseColor("#ffffff");
                        title.setTextColor(enableColor);
                        view.setBackgroundResource(R.drawable.white_frame);
                        ((BandState) bandStates.get(i)).setColor(enableColor);
                    }else {
                        // 灰色
                        int disableColor = Color.parseColor("#333333");
                        // The title text (#808080) is lighter than the colour stored on the band
                        // (#333333).
                        title.setTextColor(Color.parseColor("#808080")); // 灰色文本
                        view.setBackgroundResource(R.drawable.button_sm__disabled);
                        ((BandState) bandStates.get(i)).setColor(disableColor);
                    }
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Observers registered here are removed in onDestroy, which balances the two calls across
        // the fragment's lifetime.
        super.onCreate(savedInstanceState);
        dspService = new TADigitalSignalProcessingService(getContext(), TAProtocol.ProtocolType.BLE);
        dspService.registerObserver(this);
        systemService = new TASystemService(getContext(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        // Register dismiss callback with MenuManager
        if (MenuManager.getInstance() != null) {
            // Registers the fragment with MenuManager for its dismiss callback. onDestroy clears
            // it again.
            MenuManager.getInstance().setDismissCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // notifyAllowed is false only when a system exists and MainActivity reports it connected.
        // It is true in every other case.
        instance = this;
        TASystem system = getSystem();
        if(system == null) {
            DeviceSyncController.notifyAllowed = true;
        }else {
            if(!MainActivity.isSystemConnected()) {
                DeviceSyncController.notifyAllowed = true;
            }else {
                DeviceSyncController.notifyAllowed = false;
            }
        }

        View view = inflater.inflate(R.layout.fragment_peq, container, false);
        // All six buttons are looked up regardless of mode. Visibility and bandCount decide which
        // of them are used.
        this.bandButtons = new View[6];
        bandButtons[0] = view.findViewById(R.id.button_peq1);
        bandButtons[1] = view.findViewById(R.id.button_peq2);
        bandButtons[2] = view.findViewById(R.id.button_peq3);
        bandButtons[3] = view.findViewById(R.id.button_peq4);
        bandButtons[4] = view.findViewById(R.id.button_peq5);
        bandButtons[5] = view.findViewById(R.id.button_peq6);
        // Offline or with extended PEQ, six bands are shown. Connected without extension, only
        // three are.
        if (AppConstants.dorreLinSettings.getPeqExtendSupported() || !MainActivity.isSystemConnected()) {
            bandCount = 6;
            this.bandButtons[3].setVisibility(View.VISIBLE);
            this.bandButtons[4].setVisibility(View.VISIBLE);
            this.bandButtons[5].setVisibility(View.VISIBLE);
        } else {
            bandCount = 3;
            this.bandButtons[3].setVisibility(View.GONE);
            this.bandButtons[4].setVisibility(View.GONE);
            this.bandButtons[5].setVisibility(View.GONE);
        }

        enableSwitch = (SwitchView) view.findViewById(R.id.switch_peq);
        // While connected, the switch stays unusable until a device reply re-enables it in
        // didUpdateEqualizer. If no reply comes, this runnable re-enables it after 4000 ms.
        if(MainActivity.isSystemConnected()) {
            enableSwitch.setWidgetEnable(false);
            Runnable disableTimer1 = new Runnable() {
                @Override
                public void run() {
                    // 四秒后，如果开关还被禁用，则强制启用
                    if (!enableSwitch.isWidgetEnabled()) {
                        enableSwitch.setWidgetEnable(true);
                    }
                }
            };
            handler.postDelayed(disableTimer1, 4000);
        }

        plotView = view.findViewById(R.id.imageView_Curve);
        freqSlider = view.findViewById(R.id.peq_freq);
        boostSlider = view.findViewById(R.id.peq_boost);
        qSlider = view.findViewById(R.id.peq_qfactor);

        // Plot height follows the screen width
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Sets the plot's height from the screen width. A 1080 px wide screen gives (int)(1080 /
        // 1.3897436) = 777 px.
        int maxPlotHeight = (int)(screenWidth / 1.3897436F);
        View plot = plotView;
        plot.getLayoutParams().height = maxPlotHeight;
        plot.requestLayout();

        // The order matters. Bands must exist before loading, loading before selection, and
        // selection before listeners and refresh, which all read currentBand.
        createBandStates();
        loadBandsFromSettings();
        selectBand(0);
        bindListeners();
        refreshControls();
        return view;
    }

    @Override
    public void onDestroy() {
        Log.d("PEQFragment", "onDestroy");
        // Stops the device and system callbacks, then saves the bands one last time.
        dspService.unregisterObserver(this);
        systemService.unregisterObserver(this);
        saveBandsToSettings();
        // Clear dismiss callback when fragment is destroyed
        if (MenuManager.getInstance() != null) {
            MenuManager.getInstance().setDismissCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public void onEvent() {
        Log.e("Jordan", "更新PEQ的UI");
        // Unlike onCreateView, only the extension flag is checked here, so a disconnected device
        // without extension drops to three bands.
        if(AppConstants.dorreLinSettings.getPeqExtendSupported()) {
            bandCount = 6;
            PEQFragment.this.bandButtons[3].setVisibility(View.VISIBLE);
            PEQFragment.this.bandButtons[4].setVisibility(View.VISIBLE);
            PEQFragment.this.bandButtons[5].setVisibility(View.VISIBLE);
        }else {
            bandCount = 3;
            PEQFragment.this.bandButtons[3].setVisibility(View.GONE);
            PEQFragment.this.bandButtons[4].setVisibility(View.GONE);
            PEQFragment.this.bandButtons[5].setVisibility(View.GONE);
        }

        // The band count is re-read, the device is queried again, and the bands are reloaded.
        // createBandStates adds only bands not built yet, and each new one goes to plotView.
        // selectBand(0) then points currentBand at band 0.
        applyEqualizerProperties(getSystem());
        createBandStates();
        loadBandsFromSettings();
        selectBand(0);
    }

    @Override
    public void didConnectionStateChanged(TASystem system, int connectionState) {

    }

    @Override
    public void didDiscoverSystem(TASystem system, int status) {

    }

    @Override
    public void didUpdateBrightness(TASystem system, int brightness) {

    }

    @Override
    public void didUpdateEqualizer(final TASystem system, HashMap info) {
        Log.d("PEQFragment", "didUpdateEqualizer:" + info);
        // Replies for any other system are ignored, and nothing happens while no system is set.
        if (getSystem() != null && system.equals(getSystem())) {
            applyEqualizerUpdate(info);
            // Widget work is posted to the handler, while the band data has already been updated
            // on the calling thread.
            handler.post(new Runnable() {
                public void run() {
                    // 开关指示灯，取消不可点击状态
                    PEQFragment.this.enableSwitch.setWidgetEnable(true);
                    PEQFragment.this.refreshControls();
                }
            });
        }
    }

    @Override
    public void didUpdatePresetName(TASystem system, int presetNumber, String presetName) {

    }

    @Override
    public void didUpdateRssi(TASystem system, int rssi) {

    }

    @Override
    public void setSystem(TASystem system) {
        Log.d("PEQFragment", "didConnectToSystem");
        super.setSystem(system);
    }

    @Override
    public void onResume() {
        super.onResume();
        TASystem system = getSystem();
        // Each resume asks the device again for the PEQ values. The replies arrive in
        // didUpdateEqualizer.
        if (system != null) {
            applyEqualizerProperties(system);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Whether the band differs from the reference values
    public boolean hasBandChanged(int bandIndex) {
        // An index at or beyond the built bands returns false instead of reading a missing entry.
        if (bandIndex >= bandStates.size()) {
            return false;
        }

        BandState bandInfo = (BandState) bandStates.get(bandIndex);
        boolean isEnabled = bandInfo.isEnabled();
        BiquadFilter currentParams = bandInfo.getFilter();

        // Uses exact comparison. A band that is disabled with frequency 50, gain 0 and Q 1.0 gives
        // false, and the same band with gain 0.1 gives true.
        return isEnabled != lastEnabled ||
                lastFreq != currentParams.getFrequency() ||
                lastBoost != currentParams.getGain() ||
                lastQFactor != currentParams.getQ();
    }

    // One PEQ band with its device property types
    private class BandState extends FilterBand {
        // Rows: on/off, frequency, boost, Q factor; column: band index
        // EQ1 = index 0, EQ2 = index 1, EQ3 = index 2, EQ4 = index 3, EQ5 = index 4, EQ6 = index 5
        final TAPropertyType[][] propertyTypes = new TAPropertyType[][] {
                {PEQ1OnOff, PEQ2OnOff, PEQ3OnOff, PEQ4OnOff, PEQ5OnOff, PEQ6OnOff},
                {EQ1Freq, EQ2Freq, EQ3Freq, EQ4Freq, EQ5Freq, EQ6Freq},
                {EQ1Boost, EQ2Boost, EQ3Boost, EQ4Boost, EQ5Boost, EQ6Boost},
                {EQ1QFactor, EQ2QFactor, EQ3QFactor, EQ4QFactor, EQ5QFactor, EQ6QFactor}
        };
        /**
         * The on/off flag is separate from the active state set in the constructor.
         * refreshControls uses this flag to decide whether the sliders are enabled.
         */
        private boolean enabled = false;
        private int bandIndex;
        /**
         * Each band starts grey and active, and remembers its index to pick its column in the
         * property table.
         */
        public BandState(int bandIdx) {
            setColor(Color.GRAY);
            setActive(true);
            bandIndex = bandIdx;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public TAPropertyType getPropertyType(int parameter) {
            // parameter selects the row: 0 on/off, 1 frequency, 2 boost, 3 Q. getPropertyType(2)
            // on the band with index 3 returns EQ4Boost.
            return this.propertyTypes[parameter][this.bandIndex];
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
