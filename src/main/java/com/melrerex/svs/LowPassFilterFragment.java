/*
 * Shows and edits the low-pass filter switch, cutoff frequency and slope of the connected BLE
 * system, keeping the cached AppConstants values in step with the device. onCreate creates the DSP
 * and system services and registers this fragment as their observer and as the menu's settings
 * callback. onStart shows the cached values and asks the device for all three properties. Device
 * replies arrive in didUpdateEqualizer, which scales them down by ten, stores them and posts
 * syncRunnable to refresh the widgets. User edits go the other way, scaled up by ten, and are
 * written only while syncing is false, so widget updates made during a refresh are not sent back
 * to the device.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.OptionView;
import com.melrerex.svs.views.SwitchView;
import com.melrerex.svs.views.ValueSettingView;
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

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;

/**
 * This screen handles low-pass filter on/off, frequency and slope. Current values are cached in
 * AppConstants.lpfOn, lpfFreq and lpfSlope and written to the device through
 * dspService.
 */
public class LowPassFilterFragment extends BaseSystemFragment
        implements ValueSettingView.ValueChangeListener,
        CompoundButton.OnCheckedChangeListener,
        TASystemServiceObserver, TADigitalSignalProcessingServiceObserver,
        MenuManager.SettingsCallback {

    private TADigitalSignalProcessingService dspService;
    private TASystemService systemService;
    private ValueSettingView valueSlider;
    private SwitchView lpfSwitch;
    private OptionView slopeOption;
    private View disableOverlay;
    /**
     * Parallel lists: the label at index i is shown for the slope value at index i, in dB.
     */
    private ArrayList slopeLabels = new ArrayList();
    private ArrayList slopeValues = new ArrayList();

    /**
     * True while widgets are being set from device or cached values; the listeners skip device
     * writes and analytics then. It starts true so the first refresh does not write back.
     */
    private boolean syncing = true;
    private ScrollView scrollView = null;

    private String presetNumberKey = "PresetNumber";

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        Log.d("LowPassFilterFragment", "requestCode=" + reqCode + "; resultCode=" + resCode);
        // 1001 is the request code slopeClickListener uses for the slope dialog.
        if (reqCode == 1001) {
            if (resCode == Activity.RESULT_OK) {
                int i = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
                Log.d("LowPassFilterFragment", "selectedIndex=" + i);
                // The bounds check rejects -1, the default when no selection extra is present, and
                // any index past the slope table.
                if (i > -1 && i < slopeValues.size()) {
                    String selStr = (String) slopeLabels.get(i);
                    slopeOption.setSelectedOptionName(selStr);
                    AppConstants.lpfSlope = (Integer) slopeValues.get(i);
                    if (getSystem() != null) {
                        // The device takes slope in tenths: picking index 3 gives the label "24
                        // dB", lpfSlope 24 and a write of 240.
                        dspService.writeEqualizer(getSystem(), TAPropertyType.LowPassSlope, AppConstants.lpfSlope * 10);
                        AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, "Slope", null);
                    }
                    syncPresetIndex();
                }
            }
        }
    }

    View.OnClickListener slopeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns early while a RadioSelectDialog is marked open, so repeated taps do not
            // start a second dialog.
            if (RadioSelectDialog.dialogOpen) {
                return;
            }
            Intent intent = new Intent(getContext(), RadioSelectDialog.class);
            intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", slopeLabels);
            intent.putExtra("EXTRA_KEY_TITLE", "SLOPE");
            startActivityForResult(intent, 1001);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dspService = new TADigitalSignalProcessingService(requireContext(), TAProtocol.ProtocolType.BLE);
        dspService.registerObserver(this);
        systemService = new TASystemService(requireContext(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        if (MenuManager.getInstance() != null) {
            MenuManager.getInstance().setSettingsCallback(this);
        } else {
            Log.e("LowPassFilterFragment", "MenuManager instance is null. Initialization is required.");
        }
        // Fills the slope tables once per fragment creation; onActivityResult and syncRunnable
        // both index into them.
        slopeLabels.add("6 dB");
        slopeLabels.add("12 dB (DEFAULT)");
        slopeLabels.add("18 dB");
        slopeLabels.add("24 dB");
        slopeValues.add(6);
        slopeValues.add(12);
        slopeValues.add(18);
        slopeValues.add(24);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_low_pass_filter, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the menu callback and from both services' observer lists.
        if (MenuManager.getInstance() != null) {
            MenuManager.getInstance().setSettingsCallback(null);
        }
        if (dspService != null) dspService.unregisterObserver(this);
        if (systemService != null) systemService.unregisterObserver(this);
    }

    @Override
    public void onEvent() {
        ArrayList<TAPropertyType> dspProperties = new ArrayList<>();
        dspProperties.add(TAPropertyType.LPOnOff);
        dspProperties.add(TAPropertyType.LowPassFreq);
        dspProperties.add(TAPropertyType.LowPassSlope);

        dspService.equalizer(system, dspProperties);
    }

    @Override
    public void didConnectionStateChanged(TASystem taSystem, int i) {

    }

    @Override
    public void didDiscoverSystem(TASystem taSystem, int i) {

    }

    @Override
    public void didUpdateBrightness(TASystem taSystem, int i) {

    }

    @Override
    public void didUpdateEqualizer(TASystem taSystem, HashMap hashMap) {
        Log.d("LowPassFilterFragment", "didUpdateEqualizer:system=" + taSystem + "; hashMap=" + hashMap);
        // Replies for any other system, or replies arriving when no system is set, are ignored.
        if (getSystem() == null || !taSystem.equals(getSystem())) {
            return;
        }
        boolean syncUI = false;
        // Set before the runnables are posted so listener callbacks fired by syncRunnable skip
        // device writes; the second runnable clears it again after the widgets are updated.
        syncing = true;

        // DSP
        if (hashMap.containsKey(TAPropertyType.LPOnOff)) {
            // The value may arrive boxed as Short or as Integer; the short cast throws for an
            // Integer, and the catch retries with an int cast. A raw value of 10 means on, and
            // anything else means off.
            try {
                int val = (short) hashMap.get(TAPropertyType.LPOnOff);
                AppConstants.lpfOn = (val == 10);
            } catch (Exception e) {
                int val = (int) hashMap.get(TAPropertyType.LPOnOff);
                AppConstants.lpfOn = (val == 10);
            }
            Log.d("LowPassFilterFragment", "isLPFOn:" + AppConstants.lpfOn);
            syncUI = true;
        }
        if (hashMap.containsKey(TAPropertyType.LowPassFreq)) {
            // Device frequency is in tenths: a raw 800 is cached as 80.
            AppConstants.lpfFreq = (short) hashMap.get(TAPropertyType.LowPassFreq) / 10;
            syncUI = true;
        }
        if (hashMap.containsKey(TAPropertyType.LowPassSlope)) {
            // Same scaling: a raw 120 becomes slope 12, which syncRunnable shows as the "12 dB
            // (DEFAULT)" label.
            AppConstants.lpfSlope = (short) hashMap.get(TAPropertyType.LowPassSlope) / 10;
            syncUI = true;
        }

        // update UI
        if (syncUI) {
            handler.post(syncRunnable);
        }
        // Posted on every reply, even one with no known key, so the switch disabled in
        // onViewCreated is re-enabled; the handler runs it after syncRunnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                lpfSwitch.setWidgetEnable(true);
                syncing = false;
            }
        });
        // sync preset index
        syncPresetIndex();
    }

    @Override
    public void didUpdatePresetName(TASystem taSystem, int i, String s) {

    }

    @Override
    public void didUpdateRssi(TASystem taSystem, int i) {

    }

    @Override
    public void setSystem(TASystem sys) {
        Log.d("LowPassFilterFragment", "didConnectToSystem");
        super.setSystem(sys);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the cached AppConstants values at once; the equalizer request below refreshes them
        // when a system is set.
        handler.post(syncRunnable);
        if (getSystem() != null) {
            ArrayList<TAPropertyType> dspProperties = new ArrayList<>();
            dspProperties.add(TAPropertyType.LPOnOff);
            dspProperties.add(TAPropertyType.LowPassFreq);
            dspProperties.add(TAPropertyType.LowPassSlope);
            dspService.equalizer(getSystem(), dspProperties);
        }
    }

    /**
     * Runs on the handler. If setChecked or setValue call their listeners, those listeners skip
     * device writes while syncing is still true; syncing is cleared only after all the widgets are
     * set.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            lpfSwitch.setChecked(AppConstants.lpfOn);
            valueSlider.setValue(AppConstants.lpfFreq);
            // An lpfSlope not in slopeValues, such as 30, leaves the current slope label
            // unchanged.
            int index = slopeValues.indexOf(AppConstants.lpfSlope);
            if (index >= 0 && index < slopeLabels.size()) {
                String selStr = (String) slopeLabels.get(index);
                slopeOption.setSelectedOptionName(selStr);
            }
            syncing = false;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        valueSlider = view.findViewById(R.id.lpfSettingView);
        valueSlider.setOnValueChangeListener(this);
        scrollView = view.findViewById(R.id.lpf_scrollview);
        lpfSwitch = view.findViewById(R.id.switch_on_off_lpf);
        lpfSwitch.setOnCheckedChangeListener(this);
        // While connected, the switch stays disabled until a device reply re-enables it, or for 4
        // seconds if no reply arrives.
        if (MainActivity.isSystemConnected()) {
            lpfSwitch.setWidgetEnable(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lpfSwitch.isWidgetEnabled()) return;
                    lpfSwitch.setWidgetEnable(true);
                }
            }, 4000L);
        }
        slopeOption = view.findViewById(R.id.option_slope);
        slopeOption.setOptionSelectClickListener(slopeClickListener);
        disableOverlay = view.findViewById(R.id.disable_view);
    }

    @Override
    public void onEditEnd() {
        // Asks the scroll view not to intercept touch events when the value view reports the end
        // of an edit.
        scrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.d("LowPassFilterFragment", "onCheckedChanged:" + b);
        // Hides the disable overlay when on and shows it when off; the cached flag is updated
        // either way, but the device is written only outside a sync.
        if (b) {
            disableOverlay.setVisibility(View.GONE);
            AppConstants.lpfOn = true;
            if (getSystem() != null && !syncing) {
                dspService.writeEqualizer(getSystem(), TAPropertyType.LPOnOff, TACommonDefinitions.kSettingOn);
            }
        } else {
            disableOverlay.setVisibility(View.VISIBLE);
            AppConstants.lpfOn = false;
            if (getSystem() != null && !syncing) {
                dspService.writeEqualizer(getSystem(), TAPropertyType.LPOnOff, TACommonDefinitions.kSettingOff);
            }
        }

        syncPresetIndex();
        // Analytics is skipped during a sync and while FooterView.resetPending is set.
        if (getSystem() != null && !syncing && !FooterView.resetPending) {
            AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.switchLabel, (b) ? "On" : "Off", null);
            FooterView.resetPending = false;
        }
    }

    @Override
    public void onValueChanged(int value) {
        Log.d("LowPassFilterFragment", "onValueChange:" + value);
        // The slider value is in whole units and is written in tenths: 80 is sent as 800.
        AppConstants.lpfFreq = value;
        if (getSystem() != null && !syncing) {
            // For brand names containing 3KMICRO, a Brightness read is issued before the frequency
            // write.
            if (AppConstants.brandName.contains("3KMICRO")) {
                systemService.readProperty(getSystem(), TAPropertyType.Brightness);
            }
            dspService.writeEqualizer(getSystem(), TAPropertyType.LowPassFreq, value * 10);
        }
        syncPresetIndex();
    }
}
