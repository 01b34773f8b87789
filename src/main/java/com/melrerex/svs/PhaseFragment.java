/*
 * Shows and edits the phase setting of the connected system through a value-setting view. The
 * device side is read and written through the DSP service at ten times the shown value. The shown
 * value is shared through AppConstants.phase. Reads are requested on resume and from the menu's
 * mode callback. Replies arrive in didUpdateEqualizer, which updates the view while a flag keeps
 * the change callback that follows from writing the same value back.
 */
package com.melrerex.svs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.common.AppConstants;
import com.melrerex.svs.views.ValueSettingView;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;

/**
 * Phase screen. The device stores phase at ten times the value shown, and the shown value is kept
 * in AppConstants.phase so it survives between screens.
 */
public class PhaseFragment extends BaseSystemFragment implements ValueSettingView.ValueChangeListener, TADigitalSignalProcessingServiceObserver, TASystemServiceObserver, MenuManager.ModeCallback{
    /**
     * Created in onCreateView, so it only exists once the view does; onResume and the posted
     * update in didUpdateEqualizer both rely on that.
     */
    private ValueSettingView settingView;

    private TADigitalSignalProcessingService dspService;
    private TASystemService systemService;
    /**
     * Set while a device-reported value is being pushed into the view, so onValueChanged does not
     * send that value back to the device as a write.
     */
    private boolean ignoreUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both services work over BLE for the hosting activity, and this fragment observes each of
        // them; onDestroy unregisters from both.
        dspService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        dspService.registerObserver(this);

        systemService = new TASystemService(getActivity(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        // The menu manager may not exist yet; when it does, its mode events reach this fragment
        // through onEvent.
        if (MenuManager.getInstance() != null){
            MenuManager.getInstance().setModeCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phase, container, false);
        settingView = view.findViewById(R.id.phaseSettingView);
        settingView.setOnValueChangeListener(this);

        settingView.setTextviewDownSize(14);

        return view;
    }

    @Override
    public void onDestroy() {
        Log.d("PhaseFragment", "onDestroy");
        // Unregistering from both services and clearing the menu callback stops events from
        // reaching the destroyed fragment.
        dspService.unregisterObserver(this);
        systemService.unregisterObserver(this);
        if (MenuManager.getInstance() != null){
            MenuManager.getInstance().setModeCallback(null);
        }
        super.onDestroy();
    }

    /**
     * 蓝牙服务相关
     */
    @Override
    public void onEvent() {
        // Asks the device for its current phase; the answer comes back later through
        // didUpdateEqualizer.
        dspService.equalizer(getSystem(), TAPropertyType.Phase);
    }

    @Override
    public void didConnectionStateChanged(TASystem system, int i) {

    }

    @Override
    public void didDiscoverSystem(TASystem system, int i) {

    }

    @Override
    public void didUpdateBrightness(TASystem system, int i) {

    }

    @Override
    public void didUpdateEqualizer(TASystem system, HashMap hashMap) {
        Log.d("PhaseFragment", "didUpdateEqualizer: /n" + hashMap );
        // Replies from any other system, or replies that arrive before a system is set, are
        // ignored.
        if (getSystem() != null && system.equals(getSystem())) {
            if (hashMap.containsKey(TAPropertyType.Phase)) {
                ignoreUpdate = true;
                // Integer division by ten turns the device value into the shown value, e.g. 1800
                // becomes 180, and 1805 also becomes 180.
                AppConstants.phase = ((Short) hashMap.get(TAPropertyType.Phase)).shortValue() /10;
                syncPresetIndex();
                // The view update is posted through the handler rather than made directly inside
                // the observer callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settingView.setValue(AppConstants.phase);
                        // 延时取消，保证setValue产生的回调不触发下发指令.
                        settingView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ignoreUpdate = false;
                            }
                        },500);
                    }
                });
            }
        }
    }

    @Override
    public void didUpdatePresetName(TASystem system, int i, String s) {

    }

    @Override
    public void didUpdateRssi(TASystem system, int i) {

    }

    @Override
    public void setSystem(TASystem system) {
        Log.d("PhaseFragment", "didConnectToSystem");
        super.setSystem(system);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the last known value at once, before the device answers the request below.
        settingView.setValue(AppConstants.phase);

        if (getSystem() != null) {
            dspService.equalizer(getSystem(), TAPropertyType.Phase);
        }
    }

    @Override
    public void onValueChanged(int value) {
        // With no system, or while a device value is being applied, nothing is written, but the
        // value is still stored below.
        if (getSystem() != null && !ignoreUpdate){
            // For brand names containing 3KMICRO, a brightness read is sent before the phase
            // write.
            if (AppConstants.brandName.contains("3KMICRO")){
                systemService.readProperty(getSystem(), TAPropertyType.Brightness);
            }
            // Scales back to device units, e.g. a shown value of 45 is written as 450.
            dspService.writeEqualizer(getSystem(), TAPropertyType.Phase, value *10);
        }
        AppConstants.phase = value;
        // The guard is cleared after every change, so only the first callback after a device
        // update is skipped, even before the delayed reset has run.
        ignoreUpdate = false;
        syncPresetIndex();
    }

    @Override
    public void onEditEnd() {

    }
}
