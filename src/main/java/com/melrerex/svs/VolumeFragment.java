/*
 * Drives a volume screen for a Bluetooth LE audio system. A slider writes the volume to the
 * device, a preset picker loads stored presets, and device callbacks pull the screen back into
 * line with the hardware. onViewCreated runs registerServices, bindViews and refreshControls in
 * that order, so the services exist before views hook up to them and the views exist before they
 * are refreshed. Picker dialogs return through onActivityResult, which sends loadPreset and locks
 * the picker until the next volume report or a five-second timeout. State is shared through static
 * fields on AppConstants, FooterView and DeviceSyncController, and the chosen preset is persisted
 * in SharedPrefs under presetNumberKey.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.OptionView;
import com.melrerex.svs.views.ValueSettingView;
import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketCodec;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAPlayControlService.TAPlayControlService;
import com.tellefen.tymappplatform.TAService.TAPlayControlService.TAPlayControlServiceObserver;
import com.tellefen.tymappplatform.TAService.TAService.TAService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.Map;

import analytics.AnalyticsTracker;
import app.common.AnalyticsHub;
import app.common.AppConstants;
import app.common.PresetConfigStore;
import app.common.PresetStore;
import app.common.SharedPrefs;

/**
 * Observes two device services and receives slider value changes, contact callbacks and
 * activity-binding events. All device callbacks hop onto the inherited handler before they touch
 * views.
 */
public class VolumeFragment extends BaseSystemFragment implements TAPlayControlServiceObserver, ValueSettingView.ValueChangeListener, TASystemServiceObserver, MenuManager.ContactCallback, MainActivity.ActivityBinding {

    // =========================================================================
    // Fields
    // =========================================================================

    private View rootView;
    /**
     * Created in registerServices, so it is null until onViewCreated has run; onDestroy and
     * setSystem check for that.
     */
    private TAPlayControlService playControlService;
    /**
     * Sends property reads and writes and preset loads; like playControlService, it is created
     * only in registerServices.
     */
    private TASystemService systemService;

    private LinearLayout roomCorrectionLayout;
    private LinearLayout displayToggleLayout;
    private TextView contactSupportView;

    private OptionView optionsOption;
    private ScrollView scrollView;
    private TextView displayToggle;
    private ValueSettingView volumeSettingView;
    private OptionView presetOption;
    private Button debugButton;

    /**
     * Holds the zero-based list position of the last preset picked in the dialog, which is one
     * less than the AppConstants.presetMode set at the same time.
     */
    int presetIndex = 0;

    /**
     * Refilled with the four preset labels on every picker click; onActivityResult uses the same
     * list to turn the returned position back into a label.
     */
    private ArrayList presetNames = new ArrayList();

    /**
     * Identity map from options-dialog position to menu index, so position 5 selects menu entry 5;
     * there are fourteen entries, 0 through 13.
     */
    private int[] optionIndices =
            new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    /**
     * SharedPrefs key for the persisted AppConstants.presetMode, where 0 means no preset is shown.
     */
    private String presetNumberKey = "PresetNumber";
    /**
     * SharedPrefs flag that is cleared on every slider change and preset load; didUpdateVolume
     * reads it to force presetSelecting on.
     */
    private String presetChangeKey = "IsPresetChange";

    // =========================================================================
    // UI / Interaction
    // =========================================================================

    private boolean volumeMatched = false;
    /**
     * Stays true from a connected preset load until enablePresetRunnable or
     * clearPresetSelectingRunnable runs; while it is true, a matching volume report does not take
     * the default-reset branch in didUpdateVolume.
     */
    private boolean presetSelecting = false;

    /**
     * Sets the shared preset mode to 0 and updates both the label and the persisted value, so
     * screen, memory and storage agree on "no preset".
     */
    private void resetPresetToDefault() {
        AppConstants.presetMode = 0;
        presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
        SharedPrefs.putInt(presetNumberKey, AppConstants.presetMode);
    }

    /**
     * Must run before bindViews. The refresh listener set here posts a label update that reads
     * presetOption, which bindViews assigns.
     */
    private void registerServices() {
        // Both observers are unregistered in onDestroy.
        playControlService = new TAPlayControlService(requireContext(), TAProtocol.ProtocolType.BLE);
        // Each observer registered here is removed in onDestroy; registering again without that
        // would deliver callbacks twice.
        playControlService.registerObserver(this);
        systemService = new TASystemService(requireContext(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        ((MainActivity) getActivity()).setBinding(this);
        // MenuManager may not exist yet, so the contact callback is wired only when the singleton
        // is present.
        if (MenuManager.getInstance() != null) {
            MenuManager.getInstance().setContactCallback(this);
        }
        MainActivity.currentActivity.setRefreshListener(new MainActivity.RefreshListener() {
            @Override
            public void refresh() {
                // The refresh callback may arrive off the handler's thread, so the label change is
                // posted rather than done directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
                    }
                });
            }
        });
    }

    private void bindViews() {
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_volume);

        // The final local lets the delayed runnables below capture the view without going through
        // the field.
        final ValueSettingView volumeSettingView = (ValueSettingView) rootView.findViewById(R.id.volumeSettingView);
        this.volumeSettingView = volumeSettingView;
        volumeSettingView.setOnValueChangeListener(this);

        // A zero delay still pushes setValue to a later turn of the handler's queue instead of the
        // current call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                volumeSettingView.setValue(AppConstants.volume);
            }
        }, 0L);

        // The slider is enabled 1.2 s after binding, and only when a system is already connected;
        // otherwise it stays in the view's starting state until a volume report or preset load
        // enables it.
        if (MainActivity.isSystemConnected()) {
            this.volumeSettingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    volumeSettingView.setWidgetEnable(true);
                }
            }, 1200L);
        }

        OptionView optionView = (OptionView) rootView.findViewById(R.id.option_preset);
        this.presetOption = optionView;
        optionView.setOptionSelectClickListener(this.presetSelectListener);
        // Restores the last preset from storage, defaulting to 0, before the label is drawn.
        AppConstants.presetMode = SharedPrefs.getInt(this.presetNumberKey, 0);
        this.presetOption.setSelectedOptionName(AppConstants.getPresetModeName());

        OptionView optionsView = (OptionView) this.rootView.findViewById(R.id.option_options);
        this.optionsOption = optionsView;
        optionsView.setOptionSelectClickListener(this.optionsSelectListener);
        this.displayToggle = (TextView) this.rootView.findViewById(R.id.display_toggle);
        final TextView displayToggleText = (TextView) this.rootView.findViewById(R.id.display_toggle_1);
        this.displayToggleLayout = (LinearLayout) this.rootView.findViewById(R.id.display_toggle_lay);
        this.displayToggle.setOnClickListener(this.displayToggleClickListener);
        this.displayToggleLayout.setOnClickListener(this.displayToggleClickListener);

        // Presses both the toggle and its companion text on touch-down and releases the companion
        // text on up or cancel. Returning false leaves the event unconsumed, so the click listener
        // still fires.
        this.displayToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    VolumeFragment.this.displayToggle.setPressed(true);
                    displayToggleText.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    displayToggleText.setPressed(false);
                }
                return false;
            }
        });

        // Unlike the listener above, this one handles only ACTION_DOWN; it also returns false so
        // the layout's click listener runs.
        this.displayToggleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    VolumeFragment.this.displayToggle.setPressed(true);
                    displayToggleText.setPressed(true);
                }
                return false;
            }
        });

        this.roomCorrectionLayout = (LinearLayout) this.rootView.findViewById(R.id.display_auto_room_correction);
        // With the build flag on, visibility comes from the shared AppConstants value; otherwise
        // it is 8, Android's View.GONE, so the row takes no space.
        if (AppBuildConfigType.getCurrent().shouldDisplayRoomFix()) {
            this.roomCorrectionLayout.setVisibility(AppConstants.roomFixVisibility);
        } else {
            this.roomCorrectionLayout.setVisibility(8);
        }
        // Tapping the room-correction row hands menu index 1 to the MenuManager singleton.
        this.roomCorrectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuManager.getInstance().onMenuSelected(1);
            }
        });
        TextView textView = (TextView) this.rootView.findViewById(R.id.contact_svs_support);
        this.contactSupportView = textView;
        textView.setOnClickListener(this.supportClickListener);

        debugButton = rootView.findViewById(R.id.debugBtn);
        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击了debug按钮");
                // Returns early when there is no connected system or no stored preset config for
                // its device address.
                if (getSystem() == null || PresetConfigStore.findPresetByMac(requireContext(), getSystem().deviceAddress) == null) {
                    return;
                }
                // The stored preset is looked up a second time here and its Preset2Config entry,
                // expected to be a byte array, is written straight to the device.
                Map<TAPropertyType, Object> presetMap = PresetConfigStore.findPresetByMac(requireContext(), getSystem().deviceAddress).getPresetSetting();
                Object object = presetMap.get(TAPropertyType.Preset2Config);
                byte[] bytes = (byte[]) object;
                systemService.writeProperty(system, TAPropertyType.Preset2Config, bytes);
            }
        });
    }

    /**
     * Does nothing until a system is set. A pending footer reset or screen-on flag resets the
     * preset first; only screenOn is cleared here, and FooterView.resetPending is cleared in
     * didUpdateVolume.
     */
    private void refreshControls() {
        if (getSystem() != null) {
            if (FooterView.resetPending || AppConstants.screenOn) {
                resetPresetToDefault();
                AppConstants.screenOn = false;
            }
            this.presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
            // displayOnVisibility is passed directly as a View visibility constant.
            this.displayToggleLayout.setVisibility(AppConstants.displayOnVisibility);
            if (AppBuildConfigType.getCurrent().shouldDisplayRoomFix()) {
                this.roomCorrectionLayout.setVisibility(AppConstants.roomFixVisibility);
            } else {
                this.roomCorrectionLayout.setVisibility(8);
            }
        }
    }

    // =========================================================================
    // Business Logic
    // =========================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled dialogs, which return any code other than RESULT_OK, change nothing.
        if (resultCode == Activity.RESULT_OK) {
            // The dialog returns the chosen list position, and -1 when the extra is absent; the
            // range checks below reject -1.
            final int SELECTED_ITEM = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
            Log.d("VolumeFragment", "SELECTED_ITEM: " + SELECTED_ITEM);
            switch (requestCode) {
                // Result of presetSelectListener's dialog, started with request code 1003.
                case 1003:
                    // An out-of-range position returns without loading anything or locking the
                    // picker.
                    if (SELECTED_ITEM > -1 && SELECTED_ITEM < this.presetNames.size()) {
                        // presetMode is one-based: picking position 0 gives mode 1, and the
                        // "DEFAULT" entry at position 3 gives mode 4.
                        AppConstants.presetMode = SELECTED_ITEM + 1;
                        this.presetOption.setSelectedOptionName((String) this.presetNames.get(SELECTED_ITEM));
                        this.presetIndex = SELECTED_ITEM;
                        // For these brands, and for others when standby is 0 or 1, a
                        // Brightness read is sent first and loadPreset follows 500 ms later. Other
                        // configurations load at once with no read.
                        if (!AppConstants.brandName.contains("PB3000") && !AppConstants.brandName.contains("SB3000") && !AppConstants.brandName.contains("PC3000") && !AppConstants.brandName.contains("PC2100") && !AppConstants.brandName.contains("PB2100") && !AppConstants.brandName.contains("SB2100") && !AppConstants.brandName.contains("SB1100") && !AppConstants.brandName.contains("PB1100") && !AppConstants.brandName.contains("3KMICRO")) {

                            final int standby = AppConstants.standby;
                            if (standby == 1 || standby == 0) {
                                this.systemService.readProperty(this.system, TAPropertyType.Brightness);
                                // The change flag is cleared as soon as the load is requested, so
                                // a volume report caused by this load is not taken for a separate
                                // preset change.
                                SharedPrefs.putBoolean(this.presetChangeKey, false);

                                this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppConstants.sessionActive = true;
                                        // sessionActive stays true for 2 s after the load is sent,
                                        // then clearPresetFlagRunnable turns it off.
                                        VolumeFragment.this.handler.postDelayed(VolumeFragment.this.clearPresetFlagRunnable, 2000L);
                                        // The device takes the same one-based number as
                                        // presetMode.
                                        VolumeFragment.this.systemService.loadPreset(VolumeFragment.this.system, SELECTED_ITEM + 1);
                                        if (VolumeFragment.this.system != null) {
                                            // The per-device preset record is written only when a
                                            // system exists; loadPreset above is sent regardless.
                                            PresetStore.savePreset(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress, AppConstants.presetMode);
                                        }
                                    }
                                }, 500L); // 延迟500ms再调用loadPreset()

                            } else {
                                SharedPrefs.putBoolean(this.presetChangeKey, false);
                                AppConstants.sessionActive = true;
                                this.handler.postDelayed(this.clearPresetFlagRunnable, 2000L);
                                this.systemService.loadPreset(this.system, SELECTED_ITEM + 1);
                                if (this.system != null) {
                                    PresetStore.savePreset(requireContext(), this.system.deviceAddress, AppConstants.presetMode);
                                }
                            }
                        } else {
                            this.systemService.readProperty(this.system, TAPropertyType.Brightness);
                            SharedPrefs.putBoolean(this.presetChangeKey, false);

                            this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AppConstants.sessionActive = true;
                                    VolumeFragment.this.handler.postDelayed(VolumeFragment.this.clearPresetFlagRunnable, 2000L);
                                    VolumeFragment.this.systemService.loadPreset(VolumeFragment.this.system, SELECTED_ITEM + 1);
                                    if (VolumeFragment.this.system != null) {
                                        PresetStore.savePreset(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress, AppConstants.presetMode);
                                    }
                                }
                            }, 500L); // 延迟500ms再调用loadPreset()
                        }
                        // The picker lock and the analytics event happen only while connected; the
                        // load itself was already requested above.
                        if (MainActivity.isSystemConnected()) {
                            SharedPrefs.putInt(this.presetNumberKey, AppConstants.presetMode);
                            // Marks a load in progress so didUpdateVolume keeps the chosen preset
                            // instead of resetting it.
                            this.presetSelecting = true;
                            // The slider is disabled for 1.2 s so a drag cannot write a volume
                            // while the preset is loading.
                            this.volumeSettingView.setWidgetEnable(false);
                            final ValueSettingView valueSettingView = this.volumeSettingView;
                            valueSettingView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    valueSettingView.setWidgetEnable(true);
                                }
                            }, 1200L);
                            // The picker stays disabled until the next volume report cancels this
                            // timeout and re-enables it, or until 5 s pass and
                            // enablePresetRunnable runs.
                            this.presetOption.setEnabled(false);
                            this.volumeSettingView.postDelayed(this.enablePresetRunnable, 5000L);
                            // Drops any earlier pending clear so it cannot reset presetSelecting
                            // during this new load.
                            this.handler.removeCallbacks(this.clearPresetSelectingRunnable);


                            // Modes 1 to 3 log as "Preset1" to "Preset3", and mode 4 logs as
                            // "Default".
                            String modeName = AppConstants.presetMode < 4 ? "Preset" + AppConstants.presetMode : "Default";
                            // Raised here; didUpdateVolume lowers it again only for some brand
                            // names.
                            DeviceSyncController.pendingPresetChange = true;
                            AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.loadLabel, modeName, null);
                        }
                        break;
                    } else {
                        return;
                    }

                // Result of optionsSelectListener's dialog, started with request code 1009.
                case 1009:
                    if (SELECTED_ITEM > -1 && SELECTED_ITEM < this.optionIndices.length) {
                        Log.e("Frankie", "menuSelector !!!!= null");
                        // The inherited menuListener gets the selection when set; otherwise the
                        // MenuManager singleton does.
                        if (this.menuListener != null) {
                            Log.e("Frankie", "menuSelector != null");
                            this.menuListener.onMenuSelected(this.optionIndices[SELECTED_ITEM]);
                            break;
                        } else {
                            MenuManager.getInstance().onMenuSelected(this.optionIndices[SELECTED_ITEM]);
                            break;
                        }
                    } else {
                        return;
                    }
            }

        }
    }

    /**
     * Only inflates and keeps the root view; all wiring waits for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflateView = inflater.inflate(R.layout.fragment_volume, container, false);
        this.rootView = inflateView;
        return inflateView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TAService playControl = this.playControlService;
        // The services may be null if the view was never created, so each is checked before
        // unregistering.
        if (playControl != null) {
            playControl.unregisterObserver(this);
        }
        TAService systemControl = this.systemService;
        if (systemControl != null) {
            systemControl.unregisterObserver(this);
        }
    }

    /**
     * The "NONE" name makes a full reset to mode 0 and a refresh; any other name is shown,
     * persisted and then refreshed. Both paths run on the handler.
     */
    @Override
    public void onEvent() {
        if (AppConstants.getPresetModeName().equals("NONE")) {
            Log.e("Frankie", "changePresetShowNone()");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    VolumeFragment.this.resetPresetToDefault();
                    VolumeFragment.this.refreshControls();
                }
            });
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                VolumeFragment.this.presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
                SharedPrefs.putInt(VolumeFragment.this.presetNumberKey, AppConstants.presetMode);
                VolumeFragment.this.refreshControls();
            }
        });
    }

    /**
     * Connection changes are only logged; this fragment does not react to them.
     */
    @Override
    public void didConnectionStateChanged(TASystem taSystem, int state) {
        Log.d("VolumeFragment", "didConnectionStateChanged: " + state);
    }

    @Override
    public void didDiscoverSystem(TASystem taSystem, int rssi) {
    }

    @Override
    public void didUpdateBrightness(TASystem taSystem, int brightness) {
    }

    @Override
    public void didUpdatePresetName(TASystem taSystem, int index, String presetName) {
        Log.e("VolumeFragment", "didReadPresetName:presetIndex=" + index + "; name=" + presetName);
        // Only a name update for the preset now selected touches the label, and the label text
        // still comes from AppConstants rather than the name passed in.
        if (index == AppConstants.presetMode) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    VolumeFragment.this.presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
                }
            });
        }
    }

    @Override
    public void didUpdateRssi(TASystem taSystem, int rssi) {
    }

    @Override
    public void didUpdateVolume(TASystem taSystem, int volume) {
        Log.d("VolumeFragment", "didUpdateVolume:" + volume);
        // A stored change flag forces presetSelecting on, and a cleared flag leaves it as it is.
        final boolean IRchange = SharedPrefs.getBoolean(this.presetChangeKey);
        if (IRchange) {
            this.presetSelecting = IRchange;
        }
        Log.e("Frankie", "IRchange====>" + IRchange);

        Log.e("Frankie", String.valueOf(AppConstants.volume));
        // The device reports ten times the slider value
        int newVolumeIndex = volume / 10;
        Log.e("Frankie", String.valueOf(newVolumeIndex));

        // Reports for other systems, and any report while no system is set, are ignored.
        if (getSystem() == null) {
            return;
        } else {
            if (taSystem.equals(getSystem())) {
                // True when the device agrees with the last slider value; for brand names
                // containing "4K" or "SVS16" the result is inverted before use.
                this.volumeMatched = AppConstants.volume == newVolumeIndex;
                if (AppConstants.brandName.contains("4K") || AppConstants.brandName.contains("SVS16")) {
                    this.volumeMatched = !this.volumeMatched;
                }
                // The update is skipped only when both micReady and ignoreVolumeUpdate are set,
                // meaning the report falls within the 3.5 s window after a slider write; any other
                // report updates the shared volume.
                if (!AppConstants.micReady || !this.ignoreVolumeUpdate) {
                    Log.e("dave", "Config.volume = " + String.valueOf(AppConstants.volume));
                    AppConstants.volume = newVolumeIndex;
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With a verified stored preset for this device, its number and name
                            // replace the current selection before the slider is updated.
                            if (VolumeFragment.this.system != null && PresetStore.verifyPreset(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress)) {
                                // presetMode is set to the stored preset number plus one.
                                AppConstants.presetMode = PresetStore.getPresetNumber(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress) + 1;
                                VolumeFragment.this.presetOption.setSelectedOptionName(PresetStore.getPresetName(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress));
                                SharedPrefs.putInt(VolumeFragment.this.presetNumberKey, AppConstants.presetMode);
                                VolumeFragment.this.volumeSettingView.setWidgetEnable(true);
                                VolumeFragment.this.volumeSettingView.setValue(AppConstants.volume);
                                return;
                            }
                            // No verified preset: only the slider is refreshed, and
                            // ignoreVolumeUpdate is cleared in this path only.
                            VolumeFragment.this.volumeSettingView.setWidgetEnable(true);
                            VolumeFragment.this.volumeSettingView.setValue(AppConstants.volume);
                            VolumeFragment.this.ignoreVolumeUpdate = false;
                        }
                    });
                } else {
                    // The skipped report ends the ignore window and mic-ready state at once and
                    // re-enables the slider without moving it.
                    this.ignoreVolumeUpdate = false;
                    AppConstants.micReady = false;
                    this.volumeSettingView.setWidgetEnable(true);
                }


                // This second post runs after the slider update above and decides which preset
                // label the screen should show.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A pending reset here clears both flags, unlike refreshControls, which
                        // clears only screenOn.
                        if (FooterView.resetPending || AppConstants.screenOn) {
                            VolumeFragment.this.resetPresetToDefault();
                            AppConstants.screenOn = false;
                            FooterView.resetPending = false;
                        }
                        // A volume report ends the picker lock early by cancelling the 5 s timeout
                        // and enabling the picker.
                        VolumeFragment.this.volumeSettingView.removeCallbacks(VolumeFragment.this.enablePresetRunnable);
                        VolumeFragment.this.presetOption.setEnabled(true);
                        // The pending-change flag raised in onActivityResult is lowered only when
                        // the brand name contains one of these strings.
                        if (AppConstants.brandName.contains("PB3000") || AppConstants.brandName.contains("SB3000") || AppConstants.brandName.contains("PC3000") || AppConstants.brandName.contains("SVS16")) {
                            DeviceSyncController.pendingPresetChange = false;
                        }
                        Log.e("Frankie", "" + SharedPrefs.getInt(VolumeFragment.this.presetNumberKey, 0));
                        // A nonzero stored preset means one was chosen before; zero means none.
                        if (SharedPrefs.getInt(VolumeFragment.this.presetNumberKey, 0) != 0) {
                            // A matching volume with no load in progress means the device is
                            // settled. A verified stored preset is then shown; otherwise
                            // everything falls back to mode 0.
                            if (VolumeFragment.this.volumeMatched && !VolumeFragment.this.presetSelecting) {
                                if (VolumeFragment.this.system != null && PresetStore.verifyPreset(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress)) {
                                    AppConstants.presetMode = PresetStore.getPresetNumber(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress) + 1;
                                    VolumeFragment.this.presetOption.setSelectedOptionName(PresetStore.getPresetName(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress));
                                    SharedPrefs.putInt(VolumeFragment.this.presetNumberKey, AppConstants.presetMode);
                                } else {
                                    VolumeFragment.this.resetPresetToDefault();
                                    SharedPrefs.putBoolean(VolumeFragment.this.presetChangeKey, false);
                                }
                            } else if (VolumeFragment.this.system == null || !PresetStore.verifyPreset(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress)) {
                                // No verified record during a load or a volume mismatch:
                                // presetSelecting is cleared after 3 s, and the persisted mode is
                                // shown meanwhile.
                                VolumeFragment.this.handler.postDelayed(VolumeFragment.this.clearPresetSelectingRunnable, 3000L);
                                AppConstants.presetMode = SharedPrefs.getInt(VolumeFragment.this.presetNumberKey, 0);
                                VolumeFragment.this.presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
                                SharedPrefs.putBoolean(VolumeFragment.this.presetChangeKey, false);
                            } else {
                                AppConstants.presetMode = PresetStore.getPresetNumber(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress) + 1;
                                VolumeFragment.this.presetOption.setSelectedOptionName(PresetStore.getPresetName(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress));
                                SharedPrefs.putInt(VolumeFragment.this.presetNumberKey, AppConstants.presetMode);
                            }
                        } else if (VolumeFragment.this.system == null || !PresetStore.verifyPreset(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress)) {
                            // Nothing stored and no verified record: the persisted value, here 0,
                            // is shown.
                            AppConstants.presetMode = SharedPrefs.getInt(VolumeFragment.this.presetNumberKey, 0);
                            VolumeFragment.this.presetOption.setSelectedOptionName(AppConstants.getPresetModeName());
                            SharedPrefs.putBoolean(VolumeFragment.this.presetChangeKey, false);
                        } else {
                            // Nothing persisted yet, but the device has a verified record, so it
                            // is adopted and persisted.
                            AppConstants.presetMode = PresetStore.getPresetNumber(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress) + 1;
                            VolumeFragment.this.presetOption.setSelectedOptionName(PresetStore.getPresetName(VolumeFragment.this.requireContext(), VolumeFragment.this.system.deviceAddress));
                            SharedPrefs.putInt(VolumeFragment.this.presetNumberKey, AppConstants.presetMode);
                        }
                    }
                });
            }
        }
    }

    /**
     * The inherited setter stores the system first, then asks the play-control service for its
     * volume. That call happens only once registerServices has run, so a system set before
     * onViewCreated gets none.
     */
    @Override
    public void setSystem(TASystem system) {
        Log.d("VolumeFragment", "didConnectToSystem");
        super.setSystem(system);
        TAPlayControlService playControl = this.playControlService;
        if (playControl != null) {
            playControl.volume(system);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Services first, then views, then refresh; refreshControls reads views that bindViews
        // assigns.
        registerServices();
        bindViews();
        refreshControls();
    }

    @Override
    public void onEditEnd() {
        // Stops the ScrollView from taking over the touch stream after the slider edit ends.
        this.scrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onValueChanged(int value) {
        Log.e("VolumeFragment", "onValueChange:" + value);
        // A user drag clears the preset-change flag before anything is written.
        SharedPrefs.putBoolean(this.presetChangeKey, false);

        // During a pending footer reset the slider is locked for 1 s after each change.
        if (FooterView.resetPending) {
            this.volumeSettingView.setWidgetEnable(false);
            this.volumeSettingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolumeFragment.this.volumeSettingView.setWidgetEnable(true);
                }
            }, 1000L);
        }

        if (getSystem() != null) {
            // For brand names containing "3KMICRO", a Brightness read goes out before the volume
            // write.
            if (AppConstants.brandName.contains("3KMICRO")) {
                Log.e("Frankie", "读音量");
                this.systemService.readProperty(getSystem(), TAPropertyType.Brightness);
            }
            // The device takes ten times the slider value, so 45 is sent as 450.
            this.playControlService.writeVolume(getSystem(), value * 10);
            // With micReady set, volume reports for the next 3.5 s are skipped so they cannot move
            // the slider under the user's finger.
            if (AppConstants.micReady) {
                this.ignoreVolumeUpdate = true;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VolumeFragment.this.ignoreVolumeUpdate = false;
                    }
                }, 3500L);
            }
        }
        // The shared volume is updated even without a system, so a later connection shows this
        // value.
        AppConstants.volume = value;

        // Without a system or a verified stored preset, any drag drops the selection to mode 0,
        // posted to the handler.
        if (this.system == null || !PresetStore.verifyPreset(requireContext(), this.system.deviceAddress)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    VolumeFragment.this.scrollView.requestDisallowInterceptTouchEvent(true);
                    VolumeFragment.this.resetPresetToDefault();
                }
            });
            return;
        }
        // With a verified record, the stored preset (number plus one) stays selected and is
        // persisted again.
        AppConstants.presetMode = PresetStore.getPresetNumber(requireContext(), this.system.deviceAddress) + 1;
        this.presetOption.setSelectedOptionName(PresetStore.getPresetName(requireContext(), this.system.deviceAddress));
        SharedPrefs.putInt(this.presetNumberKey, AppConstants.presetMode);
        Log.e("Frankie124125215251", String.valueOf(SharedPrefs.getInt(this.presetNumberKey, 0)));
    }

    /**
     * Set only by onValueChanged while micReady is on; cleared by its own 3.5 s timer or by the
     * next volume report.
     */
    private boolean ignoreVolumeUpdate = false;

    // =========================================================================
    // Async Operations
    // =========================================================================

    private Runnable enablePresetRunnable = new Runnable() {
        @Override
        public void run() {
            // The 5 s fallback for the picker lock in onActivityResult; didUpdateVolume cancels it
            // when a report comes first.
            VolumeFragment.this.presetSelecting = false;
            presetOption.setEnabled(true);
        }
    };

    /**
     * Posted with a 3 s delay from didUpdateVolume and removed before each new connected load, so
     * a stale clear cannot end a new one.
     */
    private Runnable clearPresetSelectingRunnable = new Runnable() {
        @Override
        public void run() {
            VolumeFragment.this.presetSelecting = false;
        }
    };

    /**
     * Ends the 2 s sessionActive window opened by each preset load.
     */
    private Runnable clearPresetFlagRunnable = new Runnable() {
        @Override
        public void run() {
            AppConstants.sessionActive = false;
        }
    };

    // =========================================================================
    // Event Listeners
    // =========================================================================

    private View.OnClickListener displayToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Device commands go out only with a system; the analytics event below is logged
            // either way.
            if (VolumeFragment.this.getSystem() != null) {
                VolumeFragment.this.playControlService.volume(VolumeFragment.this.getSystem());
                // When PacketCodec.needsPreRead is set, a Brightness read goes out first and the
                // ScreenOff write waits 300 ms instead of 100 ms.
                if (PacketCodec.needsPreRead) {
                    VolumeFragment.this.systemService.readProperty(VolumeFragment.this.getSystem(), TAPropertyType.Brightness);
                }
                VolumeFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VolumeFragment.this.systemService.writeProperty(VolumeFragment.this.getSystem(), TAPropertyType.ScreenOff, null);
                    }
                }, PacketCodec.needsPreRead ? 300L : 100L);
            }
            // Logged for every click, connected or not.
            AnalyticsTracker.logAction("Display", AppConstants.switchLabel, AppConstants.brightnessLabel, null);
        }
    };

    /**
     * Builds the four choices in the order onActivityResult expects: positions 0 to 3 become
     * preset modes 1 to 4.
     */
    View.OnClickListener presetSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list is cleared first, so repeated clicks do not pile up entries.
            VolumeFragment.this.presetNames.clear();
            VolumeFragment.this.presetNames.add(AppConstants.DEFAULT_SVS_MODE_MOVIE);
            VolumeFragment.this.presetNames.add(AppConstants.DEFAULT_SVS_MODE_MUSIC);
            VolumeFragment.this.presetNames.add(AppConstants.DEFAULT_SVS_MODE_CUSTOM);
            VolumeFragment.this.presetNames.add("DEFAULT");
            // The dialog's static open flag blocks a second dialog; a blocked click does nothing
            // else.
            if (!RadioSelectDialog.dialogOpen) {
                Intent i = new Intent(VolumeFragment.this.requireContext(), RadioSelectDialog.class);
                i.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", VolumeFragment.this.presetNames);
                i.putExtra("EXTRA_KEY_TITLE", "LOAD PRESET");
                // The result comes back to onActivityResult under request code 1003.
                VolumeFragment.this.startActivityForResult(i, 1003);
            }
        }
    };

    /**
     * Shows one menu title per entry of optionIndices and returns the chosen position under
     * request code 1009.
     */
    View.OnClickListener optionsSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> list = new ArrayList<>();
            // Titles come from the MenuManager singleton, which must exist when this runs.
            for (int i : VolumeFragment.this.optionIndices) {
                list.add(MenuManager.getInstance().getTitle(i));
            }
            if (!RadioSelectDialog.dialogOpen) {
                Intent intent = new Intent(VolumeFragment.this.requireContext(), RadioSelectDialog.class);
                intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", list);
                intent.putExtra("EXTRA_KEY_TITLE", "OPTIONS");
                VolumeFragment.this.startActivityForResult(intent, 1009);
            }
        }
    };

    /**
     * Hands the support tap to the current activity, which switches tab.
     */
    View.OnClickListener supportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.currentActivity.switchTabTen();
        }
    };
}
