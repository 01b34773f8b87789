/*
 * Shows and edits the RGC settings of the connected system: an on/off switch, a frequency value,
 * and a slope chosen from two options in RadioSelectDialog. User edits go to the static
 * AppConstants fields and, when a system is set, to dspService.writeEqualizer, with frequency and
 * slope scaled by ten. Values read back from the device arrive in didUpdateEqualizer, which stores
 * them in AppConstants and posts syncUiRunnable to redraw the controls. onResume and onEvent both
 * request the three RGC properties. The ignoreUpdates flag keeps switch and frequency callbacks
 * during a redraw from being written straight back.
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
import com.melrerex.svs.views.RGCValueSettingView;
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
 * Screen for the RGC on/off switch, frequency and slope. Current values live in the static
 * AppConstants fields rgcOn, rgcFreq and rgcSlope, which syncUiRunnable copies back
 * into the controls.
 */
public class RGCFragment extends BaseSystemFragment implements TADigitalSignalProcessingServiceObserver, TASystemServiceObserver, CompoundButton.OnCheckedChangeListener, MenuManager.RoomCallback {

    private final static String TAG = "RGCFragment";

    private String presetKey2 = "PresetNumber";

    private SwitchView switchOnOff;
    private OptionView slopeOption;
    private RGCValueSettingView freqSetting;
    private View disableView;
    private ScrollView scrollView;

    private TADigitalSignalProcessingService dspService;
    private TASystemService systemService;

    /**
     * Parallel lists filled in onCreate: the label at index i names the slope value at index i, so
     * index 1 pairs "12 dB (DEFAULT)" with 12. The dialog shows the labels and returns an index
     * that is looked up in both.
     */
    private ArrayList slopeLabels = new ArrayList();
    private ArrayList slopeValues = new ArrayList();

    /**
     * Starts true, so switch and frequency changes stay local until the first didUpdateEqualizer
     * has run and its 300 ms delayed runnable clears the flag. Each later device report sets it
     * again while the controls are refreshed.
     */
    private boolean ignoreUpdates = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode=" + requestCode + "; resultCode=" + resultCode);
        // A cancelled or dismissed dialog returns here without a result, leaving the slope
        // unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        // 1001 is the request code slopeClickListener passes to startActivityForResult.
        if (requestCode == 1001) {

            int selectedIndex = data.getIntExtra(RadioSelectDialog.EXTRA_KEY_SELECTED_ITEM, -1);
            Log.d(TAG, "selectedIndex=" + selectedIndex);
            // The dialog returns the tapped item's index. A missing extra gives -1, and that or
            // any index past the list is ignored.
            if (selectedIndex > -1 && selectedIndex < slopeValues.size()) {
                String str = (String) slopeLabels.get(selectedIndex);
                slopeOption.setSelectedOptionName(str);

                int val = (int) slopeValues.get(selectedIndex);
                AppConstants.rgcSlope = val;
                if (getSystem() != null) {
                    // The device stores slope times ten, so picking index 1 (12 dB) writes 120.
                    int valToWrite = val * 10;
                    // Unlike the switch and frequency paths, this write does not check
                    // ignoreUpdates.
                    dspService.writeEqualizer(getSystem(), TAPropertyType.RGCSlope, valToWrite);
                    String category = AnalyticsHub.instance.getScreenName();
                    AnalyticsTracker.logAction(category, AppConstants.selectLabel, AppConstants.slopeLabel, null);
                }

                syncPresetIndex();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // DeviceSyncController.notifyAllowed is cleared only when a system is set and MainActivity
        // reports it connected; in every other case it is set.
        if (getSystem() != null && MainActivity.isSystemConnected()) {
            DeviceSyncController.notifyAllowed = false;
        } else {
            DeviceSyncController.notifyAllowed = true;
        }

        // Both services are created per fragment instance and registered as observers here, and
        // onDestroy unregisters both.
        dspService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        dspService.registerObserver(this);

        systemService = new TASystemService(getActivity(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);

        // Registers this fragment as MenuManager's room callback; onDestroy sets it back to null.
        if (MenuManager.getInstance() != null)
            MenuManager.getInstance().setRoomCallback(this);

        slopeLabels.add("6 dB");
        slopeLabels.add("12 dB (DEFAULT)");

        slopeValues.add(6);
        slopeValues.add(12);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rgc, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView_RGC);

        switchOnOff = (SwitchView) view.findViewById(R.id.switch_on_off_rgc);
        switchOnOff.setOnCheckedChangeListener(this);

        // When connected, the switch starts disabled until a device report arrives.
        // didUpdateEqualizer re-enables it, and this 4000 ms fallback re-enables it if no report
        // has come by then.
        if (MainActivity.isSystemConnected()) {
            switchOnOff.setWidgetEnable(false);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (!switchOnOff.isWidgetEnabled()) {

                        switchOnOff.setWidgetEnable(true);
                    }
                }
            }, 4000);
        }

        slopeOption = (OptionView) view.findViewById(R.id.option_slope);
        slopeOption.setOptionSelectClickListener(slopeClickListener);

        disableView = view.findViewById(R.id.disable_view);

        freqSetting = (RGCValueSettingView) view.findViewById(R.id.rgc_freq);
        freqSetting.setOnValueChangeListener(new ValueSettingView.ValueChangeListener() {

            @Override
            public void onValueChanged(int newValue) {

                // The value reaches AppConstants even while ignoreUpdates is set; only the device
                // write is suppressed.
                AppConstants.rgcFreq = newValue;

                // Keeps the enclosing ScrollView from taking over the touch while the value is
                // being dragged.
                scrollView.requestDisallowInterceptTouchEvent(true);
                if (getSystem() != null && !ignoreUpdates) {

                    // Scaled by ten as the device expects, e.g. 40 becomes 400.
                    int valToWrite = newValue * 10;
                    dspService.writeEqualizer(getSystem(), TAPropertyType.RGCFreq, valToWrite);
                }

                syncPresetIndex();
            }

            @Override
            public void onEditEnd() {

                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        dspService.unregisterObserver(this);
        systemService.unregisterObserver(this);

        if (MenuManager.getInstance() != null)
            MenuManager.getInstance().setRoomCallback(null);

        super.onDestroy();
    }

    @Override
    public void onEvent() {

        // Requests the current on/off, frequency and slope from the system; their values are
        // applied in didUpdateEqualizer. Without a system nothing is asked.
        if (getSystem() != null) {

            ArrayList<TAPropertyType> properties = new ArrayList<TAPropertyType>();
            properties.add(TAPropertyType.RGCOnOff);
            properties.add(TAPropertyType.RGCFreq);
            properties.add(TAPropertyType.RGCSlope);
            dspService.equalizer(getSystem(), properties);
        }
    }

    @Override
    public void didDiscoverSystem(TASystem system, int errorCode) {

    }

    @Override
    public void didConnectionStateChanged(TASystem system, int newState) {

    }

    @Override
    public void didUpdateEqualizer(TASystem system, HashMap hashMap) {

        Log.d(TAG, "didUpdateEqualizer:system=" + system + "; hashMap=" + hashMap);
        // Reports for any system other than the current one, or arriving with no system set, are
        // dropped.
        if (getSystem() == null || !system.equals(getSystem()))
            return;

        // Set before the controls are refreshed so that switch and frequency callbacks caused by
        // syncUiRunnable do not send the received values back to the device.
        ignoreUpdates = true;
        boolean shouldUpdateUI = false;

        TAPropertyType key = TAPropertyType.RGCOnOff;
        int value = 0;
        if (hashMap.containsKey(key)) {

            // the on/off value may arrive either as a Short or as an Integer
            try {
                value = (short) hashMap.get(key);
            } catch (Exception e) {
                value = (int) hashMap.get(TAPropertyType.RGCOnOff);
            }

            // Any value other than kSettingOn, including kSettingOff, counts as off.
            boolean isOn = value == ((TACommonDefinitions.kSettingOn));
            AppConstants.rgcOn = isOn;
            Log.d(TAG, "isOn:" + isOn);
            shouldUpdateUI = true;
        }

        // frequency and slope are reported by the device multiplied by 10
        key = TAPropertyType.RGCFreq;
        value = 0;
        if (hashMap.containsKey(key)) {

            // This cast expects a Short. Integer division truncates, so a reported 405 gives 40.
            value = (short) hashMap.get(key);
            value = value / 10;
            AppConstants.rgcFreq = value;
            shouldUpdateUI = true;
        }

        key = TAPropertyType.RGCSlope;
        value = 0;
        if (hashMap.containsKey(key)) {

            // A reported 120 becomes slope 12, which syncUiRunnable maps to the "12 dB (DEFAULT)"
            // label. Values other than 6 or 12 leave the label as it was.
            value = (short) hashMap.get(key);
            value = value / 10;
            AppConstants.rgcSlope = value;
            shouldUpdateUI = true;
        }

        // Nothing is redrawn if the map held none of the three keys, but the delayed reset of
        // ignoreUpdates below still runs.
        if (shouldUpdateUI) {

            // Both runnables go through the same handler in order, so the switch is enabled before
            // syncUiRunnable sets it from AppConstants.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    switchOnOff.setWidgetEnable(true);
                }
            });

            handler.post(syncUiRunnable);
        }

        // accept changes from the controls again once the UI has been refreshed
        switchOnOff.postDelayed(new Runnable() {

            @Override
            public void run() {

                ignoreUpdates = false;
            }
        }, 300);

        syncPresetIndex();
    }

    @Override
    public void setSystem(TASystem system) {

        Log.d(TAG, "didConnectToSystem");
        super.setSystem(system);
    }

    @Override
    public void didUpdatePresetName(TASystem system, int presetIndex, String name) {

    }

    @Override
    public void didUpdateBrightness(TASystem system, int value) {

    }

    @Override
    public void didUpdateRssi(TASystem system, int rssi) {

    }

    @Override
    public void onResume() {

        super.onResume();

        // Shows the stored AppConstants values right away, before the request below is answered.
        handler.post(syncUiRunnable);

        // Same three-property request as onEvent.
        if (getSystem() != null) {

            ArrayList<TAPropertyType> properties = new ArrayList<TAPropertyType>();
            properties.add(TAPropertyType.RGCOnOff);
            properties.add(TAPropertyType.RGCFreq);
            properties.add(TAPropertyType.RGCSlope);
            dspService.equalizer(getSystem(), properties);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Log.d(TAG, "onCheckedChanged:" + isChecked);
        // The overlay visibility and AppConstants.rgcOn follow the switch on every change; only
        // the device write is gated by ignoreUpdates.
        if (isChecked) {

            disableView.setVisibility(View.GONE);
            AppConstants.rgcOn = true;
            if (getSystem() != null && !ignoreUpdates)
                dspService.writeEqualizer(getSystem(), TAPropertyType.RGCOnOff, TACommonDefinitions.kSettingOn);

        } else {

            disableView.setVisibility(View.VISIBLE);
            AppConstants.rgcOn = false;
            if (getSystem() != null && !ignoreUpdates)
                dspService.writeEqualizer(getSystem(), TAPropertyType.RGCOnOff, TACommonDefinitions.kSettingOff);
        }

        syncPresetIndex();

        // A pending footer reset suppresses the analytics event for this change. The flag is
        // cleared afterwards in either case, so only the first change after a reset is skipped.
        if (!FooterView.resetPending) {

            if (getSystem() != null) {

                String category = AnalyticsHub.instance.getScreenName();
                String label = isChecked ? "On" : "Off";
                AnalyticsTracker.logAction(category, AppConstants.switchLabel, label, null);
            }
        }
        FooterView.resetPending = false;
    }

    View.OnClickListener slopeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // RadioSelectDialog sets dialogOpen while it is alive, so repeated taps do not open a
            // second dialog.
            if (!RadioSelectDialog.dialogOpen) {

                Intent intent = new Intent(getActivity(), RadioSelectDialog.class);
                intent.putStringArrayListExtra(RadioSelectDialog.EXTRA_KEY_SELECT_ITEMS, slopeLabels);
                intent.putExtra(RadioSelectDialog.EXTRA_KEY_TITLE, "SLOPE");
                // The result comes back in onActivityResult under request code 1001. No current
                // selection is passed, so no row is highlighted.
                startActivityForResult(intent, 1001);
            }
        }
    };

    /**
     * Copies the AppConstants values into the three controls. It only reads state, so onResume and
     * didUpdateEqualizer can both post it.
     */
    private Runnable syncUiRunnable = new Runnable() {

        @Override
        public void run() {

            switchOnOff.setChecked(AppConstants.rgcOn);
            // indexOf compares the boxed int against the stored Integers, so 6 gives index 0 and
            // 12 gives 1. Any other slope yields -1 and keeps the current label.
            int ind = slopeValues.indexOf(AppConstants.rgcSlope);
            if (ind >= 0 && ind < slopeLabels.size()) {

                String str = (String) slopeLabels.get(ind);
                slopeOption.setSelectedOptionName(str);
            }

            freqSetting.setValue(AppConstants.rgcFreq);
        }
    };
}
