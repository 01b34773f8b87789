/*
 * Lets the user pick positive or negative polarity for the connected system with two buttons, and
 * keeps the choice in AppConstants.polarityPositive. A tap stores the choice, updates the buttons
 * and writes the matching constant through the DSP service. Device replies arrive in
 * didUpdateEqualizer and go through the same setPolarity path. Reads are requested on resume and
 * from the menu's footer callback. While a system is connected, the buttons are disabled for four
 * seconds after each resume.
 */
package com.melrerex.svs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import analytics.AnalyticsTracker;
import app.common.AnalyticsHub;
import app.common.AppConstants;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;

/**
 * Two-button polarity selector. The choice is kept in AppConstants.polarityPositive, with true meaning
 * positive.
 */
public class PolarityFragment extends BaseSystemFragment implements View.OnClickListener, TADigitalSignalProcessingServiceObserver, TASystemServiceObserver, MenuManager.FooterCallback {

    private View positiveView;

    private View negativeView;
    private TextView positiveTextView;

    private TADigitalSignalProcessingService dspService;
    private TASystemService systemService;

    private String presetNumberKey = "PresetNumber";

    /**
     * The single place where polarity changes: the flag is stored at once, and the view update is
     * posted to the handler. That update marks exactly one button as selected, re-enables both
     * buttons and syncs the preset index.
     */
    private void setPolarity(boolean isPositive){
        AppConstants.polarityPositive = isPositive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                positiveView.setSelected(AppConstants.polarityPositive);
                negativeView.setSelected(!AppConstants.polarityPositive);
                setButtonsEnabled(true);
                syncPresetIndex();
            }
        });
    }

    /**
     * Disabled buttons are also dimmed to 40 percent opacity; enabled buttons are fully opaque.
     */
    private void setButtonsEnabled(boolean enabled){
        negativeView.setEnabled(enabled);
        positiveView.setEnabled(enabled);

        if (enabled){
            negativeView.setAlpha(1.0f);
            positiveView.setAlpha(1.0f);
        }else {
            negativeView.setAlpha(0.4f);
            positiveView.setAlpha(0.4f);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dspService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        // Both services work over BLE for the hosting activity, and this fragment observes each of
        // them until onDestroy.
        dspService.registerObserver(this);

        systemService = new TASystemService(getActivity(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        // Registers for footer events when a menu manager exists; onEvent then requests a fresh
        // reading.
        if (MenuManager.getInstance() != null){
            MenuManager.getInstance().setFooterCallback(this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_polarity, container, false);

        positiveView = view.findViewById(R.id.view_positive);
        positiveView.setOnClickListener(this);
        // Positive starts out selected until onResume applies the stored choice.
        positiveView.setSelected(true);

        negativeView = view.findViewById(R.id.view_negative);
        negativeView.setOnClickListener(this);

        positiveTextView = view.findViewById(R.id.textView_positive);

        return view;
    }

    @Override
    public void onDestroy() {
        Log.d("PolarityFragment", "onDestroy");
        // Unregistering here and clearing the footer callback stops events from reaching the
        // destroyed fragment.
        dspService.unregisterObserver(this);
        systemService.unregisterObserver(this);
        if (MenuManager.getInstance() != null){
            MenuManager.getInstance().setFooterCallback(null);
        }
        super.onDestroy();
    }

    /**
     * 蓝牙服务
     */
    @Override
    public void onEvent() {
        // Requests the polarity from the device; the reply is handled in didUpdateEqualizer.
        dspService.equalizer(getSystem(), TAPropertyType.Polarity);
    }

    @Override
    public void didConnectionStateChanged(TASystem system, int state) {

    }

    @Override
    public void didDiscoverSystem(TASystem system, int rssi) {

    }

    @Override
    public void didUpdateBrightness(TASystem system, int brightness) {

    }

    @Override
    public void didUpdateEqualizer(TASystem system, HashMap hashMap) {
        Log.d("PolarityFragment", "didUpdateEqualizer: hashMap=" + hashMap );
        // Only replies from the system this fragment is bound to are used.
        if (getSystem() != null && system.equals(getSystem())) {
            if (hashMap.containsKey(TAPropertyType.Polarity)) {
                Short value = (Short) hashMap.get(TAPropertyType.Polarity);

                // Any value other than the positive constant is shown as negative, not only the
                // negative constant.
                if (value.shortValue() == TACommonDefinitions.kPolarityPositive.intValue()) {
                    setPolarity(true);
                } else {
                    setPolarity(false);
                }
            }
        }
    }

    @Override
    public void didUpdatePresetName(TASystem system, int index, String name) {

    }

    @Override
    public void didUpdateRssi(TASystem system, int rssi) {

    }

    @Override
    public void setSystem(TASystem system) {
        Log.d("PolarityFragment", "didConnectToSystem");
        super.setSystem(system);
    }

    @Override
    public void onResume() {
        // should sync firstly
        positiveView.setSelected(AppConstants.polarityPositive);
        negativeView.setSelected(!AppConstants.polarityPositive);

        // The stored choice is shown first, and the device reply may then replace it through
        // didUpdateEqualizer.
        if (getSystem() != null) {
            dspService.equalizer(getSystem(), TAPropertyType.Polarity);
        }

        // Disable the buttons for a few seconds while connected
        if (MainActivity.isSystemConnected()){
            // The buttons stay disabled for 4000 ms; a device reply in that time re-enables them
            // early, because setPolarity posts setButtonsEnabled(true).
            setButtonsEnabled(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setButtonsEnabled(true);
                }
            },4000);
        }
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Any click that is not on the positive view counts as the negative choice.
        if (view.equals(positiveView)) {
            // The view and the stored flag change even with no system set; only the write to the
            // device needs a system.
            setPolarity(true);
            if (getSystem() != null) {
                dspService.writeEqualizer(getSystem(), TAPropertyType.Polarity, TACommonDefinitions.kPolarityPositive);
            }
        } else {
            setPolarity(false);
            if (getSystem() != null) {
                dspService.writeEqualizer(getSystem(), TAPropertyType.Polarity, TACommonDefinitions.kPolarityNegative);
            }
        }
        if (getSystem() != null) {
            // The analytics action is logged only when a system is set, after the write has been
            // sent.
            AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, "Segment", null);
        }
    }
}
