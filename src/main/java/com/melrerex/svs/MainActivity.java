/*
 * Finds, connects to and sets up Bluetooth LE systems whose volume, equalizer, preset and lock
 * settings it reads and writes, through a system service, a DSP service and a preset service that
 * all report back to this activity as observer. Scan results collect in discoveredSystems, which
 * feeds both the inline drop-down list and the picker dialog; a choice goes through
 * connectToSystem, which arms connectTimeoutRunnable until didConnectionStateChanged reports the
 * link. After connecting, pendingProperties works as a request queue: sendNextInitProperty sends
 * one request for the first type it finds in a fixed order and arms a 3 s resend, while
 * didUpdateEqualizer removes answered types, queues follow-up ones and calls sendNextInitProperty
 * again until the queue empties. Values read back go into static AppConstants fields, known
 * devices persist in SharedPrefs as a "name,address;name,address" string, and most timed steps run
 * on one main-looper Handler whose callbacks onDestroy removes.
 */
package com.melrerex.svs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.model.NotificationCenter;
import com.melrerex.svs.model.TAPSystemFeatureType;
import com.melrerex.svs.model.TAPSystemModelType;
import com.melrerex.svs.utils.FirmwareUpdateManager;
import com.melrerex.svs.utils.PresetConfig;
import com.melrerex.svs.utils.TAPlatformManager;
import com.melrerex.svs.views.DarkSelectorImageView;
import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.LightSelectorImageView;
import com.melrerex.svs.views.MenuView;
import com.melrerex.svs.views.PageIndicatorView;
import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService.TA17UltraPresetProcessingService;
import com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService.TA17UltraPresetProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import analytics.AnalyticsTracker;

import dorrelin.AutoRoomCorrectionConfigurationSet;

import app.common.AppConstants;
import app.common.BitmapUtil;
import app.common.ByteDecoder;
import app.common.DeviceIdUtil;
import app.common.FileStorage;
import app.common.FirmwareCallback;
import app.common.OtaFrameCodec;
import app.common.PermissionHelper;
import app.common.PresetConfigStore;
import app.common.PresetStore;
import app.common.ProductSupportChecker;
import app.common.RecordingFileCache;
import app.common.RoomFixCache;
import app.common.SharedPrefs;

import app.audio3.FirmwarePackageInfo;

import sound.SoundEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MainActivity extends BaseActivity implements TASystemServiceObserver, TADigitalSignalProcessingServiceObserver, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, TA17UltraPresetProcessingServiceObserver {

    /**
     * Set to true when the picker returns a choice during subwoofer setup and cleared by both
     * finish buttons of the connect dialog; while it is true, updateSubwooferTutorial only hides
     * the close text instead of laying out the first tutorial step.
     */
    public static boolean setupCompleted = false;
    /**
     * Lookup table for bytesToHex: a value from 0 to 15 indexes its uppercase hex digit, so 10
     * gives 'A' and 15 gives 'F'.
     */
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();
    /**
     * While true, taps on discovered systems are ignored, the list view stays hidden when opened,
     * a connection timeout reopens the picker dialog, and the connect dialog shows its finish
     * layout and cannot be cancelled. Only the close text and the finish buttons in this activity
     * set it back to false.
     */
    public static boolean subwooferSetupMode = false;

    /**
     * Shared instance fetched in initServices, where it is disabled and its low-latency mode is
     * set from the TYMPERFORMANCE preference.
     */
    public static SoundEngine soundEngine;
    /**
     * Set in initServices; dialogs, the location resolution and the foreground checks use it as
     * their context, so it must be set before any of them run.
     */
    static public MainActivity currentActivity = null;
    /**
     * Static so other classes can change the title; it shows the connected system's name, and
     * tapping it opens the device list.
     */
    public static TextView titleText;

    private long startTime;
    public ActivityBinding activityBinding;
    /**
     * Loaded once in initServices from AutoRoomCorrectionConfigurationSet.load and exposed
     * publicly for other screens.
     */
    public AutoRoomCorrectionConfigurationSet serviceHolder;
    /**
     * Created at the end of onCreate, after initViews; loadCachedRecordings checks for null, so
     * calls before that point find no recordings.
     */
    private RecordingFileCache recordingCache;
    /**
     * Static connection flag, set true only inside the post-connect runnable of
     * didConnectionStateChanged and cleared by every disconnect, timeout-reconnect and lock path;
     * isSystemConnected exposes it to other classes.
     */
    private static boolean systemConnected = false;

    /**
     * Built in onConnected for the location settings check; the interval values only matter to
     * that check.
     */
    private LocationRequest locationRequest;
    /**
     * Created only by buildGoogleApiClient, which checkLocationAndScan calls below API 31 when
     * location services are off; onDestroy disconnects it if it exists.
     */
    private GoogleApiClient googleApiClient;

    private LightSelectorImageView menuButton;
    private LightSelectorImageView homeButton;
    private DarkSelectorImageView pushDownButton;
    private TextView addButton;
    private View baseboardView;
    private View waitingView;
    private ImageView connectionIcon;
    private MenuView menuView;
    /**
     * MenuManager singleton obtained after MenuManager.init in initViews; it owns the fragments
     * and menu items that feature detection removes by index.
     */
    private MenuManager tabController;
    /**
     * Created once by startBluetoothScan, together with dspService and presetService; many methods
     * call it without a null check, so they assume startBluetoothScan has already run.
     */
    private TASystemService systemService;
    private TADigitalSignalProcessingService dspService;
    private TA17UltraPresetProcessingService presetService;
    /**
     * The system currently in use; set on a successful connect, reset from pendingSystem at the
     * start of every didUpdateEqualizer call, and cleared on timeout, disconnect or lock.
     */
    protected TASystem connectedSystem;
    /**
     * The system from the last successful connect event; didUpdateEqualizer copies it back into
     * connectedSystem, so a timeout that nulled connectedSystem is undone by the next DSP reply.
     */
    private TASystem pendingSystem;
    /**
     * Main-looper handler shared by most delayed steps; onCreate and initServices both create it,
     * and onDestroy removes all its callbacks and sets it to null.
     */
    Handler handler;
    /**
     * Bluetooth adapter state receiver, registered once by startBluetoothScan and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver stateReceiver;

    private RelativeLayout subselectPicLayout, subTutArrow1Layout, subTutArrow2Layout;
    /**
     * Page indicator for the subwoofer tutorial; tutorial steps move it to pages 1 to 4.
     */
    private PageIndicatorView subwooferPicker;
    private TextView subwooferCloseText;
    private ListView deviceDropDownList;
    private ImageView tutArrowImage;
    /**
     * Last system that connected; the disconnect and reconnect runnables and the automatic retry
     * after a timeout act on it after Bluetooth is toggled.
     */
    private TASystem targetSystem;

    /**
     * True for 2200 ms after the first back press; a second press in that window finishes the
     * activity and exits the process.
     */
    private boolean exitPending = false;
    /**
     * Scan results in discovery order; the list adapter and the picker dialog both show them in
     * this order, so their indices map straight into this list. didDiscoverSystem and
     * openSystemPicker lock on it.
     */
    private ArrayList<TASystem> discoveredSystems = new ArrayList<>();
    /**
     * Every system handed to connectToSystem, kept after the attempt ends; the next connect closes
     * the other entries while a system is connected.
     */
    private ArrayList<TASystem> connectingSystems = new ArrayList<>();
    /**
     * Delay before connectTimeoutRunnable runs, in milliseconds; it is also re-armed after
     * connecting, where it then only hides the waiting view.
     */
    private int connectTimeoutMillis = 20000;
    /**
     * getDefaultAdapter returns null on a device without Bluetooth; startBluetoothScan and
     * initViews check for that before calling isEnabled.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * True until the first connection; while it holds, a Bluetooth-on broadcast starts a scan
     * directly instead of scheduling the reconnect runnable, and a Bluetooth-off broadcast does
     * not raise retryCount.
     */
    private boolean initialScan = true;
    /**
     * Multiplier in seconds for the disconnect and reconnect delays of BluetoothStateReceiver and
     * a one-shot guard for the automatic retry in connectTimeoutRunnable; reconnectRunnable sets
     * it back to 0.
     */
    private int retryCount = 0;
    private ResetListener resetListener;
    /**
     * SharedPrefs key under which the current preset number is stored when it changes.
     */
    private String presetNumberKey = "PresetNumber";
    /**
     * SharedPrefs key of the flag stored as true whenever a preset change is read from the device.
     */
    private String presetChangeKey = "IsPresetChange";
    /**
     * Raw list of maps with "name" and "address" keys, rebuilt from SharedPrefs by
     * reloadSavedSystems; reconnect logic only reconnects to addresses found here.
     */
    private ArrayList savedSystemList;
    private boolean firstLoadPending = true;
    /**
     * Called by the eqSync settings listener and by restoreUserSettings without a null check, so
     * it must be set before either of them fires.
     */
    public RefreshListener refreshListener = null;
    /**
     * Set when the user picks another system; once initialisation reaches the BTLockPair reply or
     * the no-lock feature path, it makes the connect dialog show again and is then cleared.
     */
    private boolean pendingReconnect = false;
    /**
     * Guard that makes connectToSystem ignore calls while an attempt is running; cleared only by
     * saveConnectedSystem on success and by connectTimeoutRunnable on failure.
     */
    private boolean connectInProgress = false;
    /**
     * Issues the grouped property reads during initialisation; its settings-changed callback is
     * forwarded to refreshListener.
     */
    DeviceSyncController eqSync;
    /**
     * Name shown in the title when the connected system reports an empty name; saved from the
     * title by the disconnect runnables.
     */
    private String lastDeviceName;
    /**
     * Initialisation queue of property types. The fixed check order in sendNextInitProperty, not
     * insertion order, decides what is sent next, and ArrayList.remove drops only one occurrence,
     * so a type added twice needs two replies.
     */
    private ArrayList pendingProperties = new ArrayList<TAPropertyType>();
    /**
     * False when the adapter is off at launch or after disconnectRunnable; while false, opening
     * the device list shows the Bluetooth-off dialog instead.
     */
    private boolean bluetoothPermitted = true;
    /**
     * Counts ProductName requests; every fifth request drops ProductName from the queue, so a
     * device that never answers cannot block the later steps.
     */
    private int productNameReads = 0;
    private int readCount = 0;


    /**
     * Handles three request codes: 199 from the location settings resolution, 1008 from the
     * single-choice picker and 1004 from a multi-select list; any other code is passed to the
     * current fragment, but only when the result is OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MainActivity", "requestCode=" + requestCode + "; resultCode=" + resultCode);

        // Checked before the RESULT_OK filter below, because a cancelled location prompt must
        // still close the device list.
        if (requestCode == 199) {
            // RESULT_CANCELED = 0
            if (resultCode == RESULT_CANCELED) {
                // User'd chose not to turn on location service
                toggleDeviceList(false);
            } else if (resultCode == RESULT_OK) {
                // location service has been turned on!
                startBluetoothScan();
                // startBluetoothScan does nothing once the services exist, so on later calls this
                // branch mainly reopens the picker.
                openSystemPicker();
            }
        }

        // Everything below reads data without a null check, which is why only OK results get past
        // here.
        if (resultCode != RESULT_OK)
            return;

        // The picker returns an index into the name list built from discoveredSystems; it is
        // bounds-checked because the list can be cleared while the dialog is open.
        if (requestCode == 1008) {
            int selectedIndex = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
            Log.d("MainActivity", "selectedIndex=" + selectedIndex);
            if (selectedIndex > -1 && selectedIndex < discoveredSystems.size()) {
                final TASystem s = discoveredSystems.get(selectedIndex);
                lastDeviceName = s.deviceName;
                // Picking the system that is already connected with status 0 only shows a toast
                // and returns, except in subwoofer setup mode, where the code goes on to the
                // connect dialog.
                if (connectedSystem != null && s.equals(connectedSystem)) {
                    int connectionStatus = systemService.status(connectedSystem);
                    if (connectionStatus == 0) {
                        Toast.makeText(this, s.deviceName + " is connected", Toast.LENGTH_LONG).show();
                        if (subwooferSetupMode)
                            ;
                        else
                            return;
                    }
                }

                // showConnectDialog shows the dialog only when the system is already connected;
                // otherwise it closes the current link and connects to s a second later.
                showConnectDialog(s);
                // Makes the BTLockPair reply or the no-lock feature path call showConnectDialog
                // once initialisation has progressed, then clear this flag.
                pendingReconnect = true;
                if (subwooferSetupMode) {
                    setupCompleted = true;
                }
            }
        } else if (requestCode == 1004) {
            // The list holds zero-based positions, while presets on the device are numbered from
            // 1, hence the +1 below.
            ArrayList<Integer> selectedIndexList = data.getIntegerArrayListExtra("EXTRA_KEY_SELECTED_ITEM_LIST");
            // For STM2 models each write is delayed by 100 ms times its index, so selections [0,
            // 2] write preset 1 at 0 ms and preset 3 at 200 ms; other models get all writes at
            // once.
            if (connectedSystem != null && AppConstants.currentSession != null && AppConstants.currentSession.getModelType() == TAPSystemModelType.STM2) {
                for (final Integer i : selectedIndexList) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            systemService.saveToPreset(connectedSystem, i.intValue() + 1);
                        }
                    }, i.intValue() * 100);
                }
            } else if (connectedSystem != null) {
                for (Integer i : selectedIndexList) {
                    systemService.saveToPreset(connectedSystem, i.intValue() + 1);
                }

            }

        } else {
            // Only reached with an OK result, because of the early return above.
            tabController.getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        final int index = (Integer) v.getTag();
        if (index < discoveredSystems.size()) {
            final TASystem s = discoveredSystems.get(index);
            // In subwoofer setup mode taps on a system are ignored, and nothing happens either
            // while Bluetooth is off.
            if (subwooferSetupMode)
                ;
            else if (bluetoothAdapter.isEnabled()) {
                // Objects.equals also copes with connectedSystem being null; a system already
                // connected with status 0 only gets a toast.
                if (Objects.equals(s, connectedSystem)) {
                    int connectionStatus = systemService.status(connectedSystem);
                    if (connectionStatus == 0) {
                        Toast.makeText(this, s.deviceName + " is connected", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // With a live link the old system is stopped, closed and detached first, and the
                // new connect waits 1000 ms so the disconnect has time to complete.
                if (systemConnected) {
                    systemService.stopScanSystems();
                    pendingReconnect = true;
                    systemService.disconnectToSystem(connectedSystem);
                    systemService.closeSystem(connectedSystem);
                    connectionIcon.setImageResource(R.drawable.connection_bt);
                    tabController.detachFragment();
                    // Cleared so old entries vanish from the list; the next scan refills it.
                    discoveredSystems.clear();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // systemConnected is cleared only when the delayed connect starts, so
                            // code running during that second still sees the old link as up.
                            systemConnected = false;
                            connectToSystem(s);
                        }
                    }, 1000);
                } else {
                    connectToSystem(s);
                    systemService.stopScanSystems();
                }
                // Passing false only hides the list when it is shown; it never opens it.
                toggleDeviceList(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Created here already because requestLocationPermission, two lines down, can reach
        // startBluetoothScan, which may post to this handler; initServices replaces it with a new
        // one.
        handler = new Handler(getMainLooper());
        titleText = (TextView) findViewById(R.id.textView_title);
        titleText.setOnClickListener(titleClickListener);
        requestLocationPermission();
        initServices();
        initViews();
        // Created last; loadCachedRecordings treats a null cache as having no recordings.
        recordingCache = new RecordingFileCache(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Passing null removes every pending runnable and message, including the connect
            // timeout, resend and polling loops; nulling the field means any later post would
            // fail.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }

        if (systemService != null) {
            systemService.stopScanSystems();
            systemService.unregisterObserver(this);
            // The discovery receiver is registered in startBluetoothScan in the same block that
            // creates systemService, so a non-null service means it was registered.
            unregisterReceiver(deviceDiscoveryReceiver);
        }

        if (connectedSystem != null) {
            // Disconnect is followed by close, the same pair used for every teardown in this
            // class.
            systemService.disconnectToSystem(connectedSystem);
            systemService.closeSystem(connectedSystem);
            connectedSystem = null;
        }

        if (dspService != null) {
            dspService.unregisterObserver(this);
        }

        if (presetService != null) {
            presetService.unregisterObserver(this);
        }

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuView.isShown() && !menuView.isAnimating()) {
                menuView.setMenuVisible(false);
                return true;
            }

            // Repeat count 0 ignores the auto-repeat events sent while the key is held down.
            if (event.getRepeatCount() == 0) {
                if (exitPending) {
                    finish();
                    // finish alone would leave the process alive; System.exit ends it right after.
                    System.exit(0);
                } else {
                    // Example: a second press 1.5 s after the first exits, while one at 3 s finds
                    // exitPending cleared and only shows the toast again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2200);
                    exitPending = true;
                    Toast.makeText(this, "Press the Return key again to exit the program", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSubwooferTutorial();
        if (permissionRequested) {
            // permissionRequested is set by the add button before it shows the permission dialog
            // or turns to location settings; checkLocationAndScan clears it.
            checkLocationAndScan();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The listener is called by notifyReset when the initialisation queue empties.
     */
    public void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public TASystem getConnectedSystem() {
        return connectedSystem;
    }

    /**
     * Restarts initialisation with only Feature queued and sends it after 8000 ms; the Feature
     * reply then decides which other types get queued.
     */
    public void startInitQueue() {
        pendingProperties.clear();

        pendingProperties.add(TAPropertyType.Feature);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNextInitProperty();
            }
        }, 8000);

    }

    /**
     * Appends without a contains check, so calling it twice queues each type twice;
     * sendNextInitProperty sends ProductName before the preset names, and Display waits until
     * ProductName is gone.
     */
    private void queueInitialProperties() {
        pendingProperties.add(TAPropertyType.ProductName);
        pendingProperties.add(TAPropertyType.PresetName1);
        pendingProperties.add(TAPropertyType.PresetName2);
        pendingProperties.add(TAPropertyType.PresetName3);
        pendingProperties.add(TAPropertyType.Display);


    }

    /**
     * The parameter shadows the field of the same name. A shown list is hidden whatever the
     * argument; a hidden list opens only when the argument is true.
     */
    private void toggleDeviceList(boolean initialScan) {
        if (addButton.getVisibility() == View.VISIBLE) {
            // Animation
            if (connectedSystem != null && systemConnected) {
                systemService.stopScanSystems();
            }
            addButton.setVisibility(View.GONE);
            deviceDropDownList.setVisibility(View.GONE);
            baseboardView.setVisibility(View.GONE);
            Animation topOutAnimation = AnimationUtils.loadAnimation(this, R.anim.top_out);
            deviceDropDownList.startAnimation(topOutAnimation);
            addButton.startAnimation(topOutAnimation);
            if (systemConnected) {
                systemService.stopScanSystems();
            }
        } else if (initialScan) {
            // bluetoothPermitted false means the adapter was found off, so the settings dialog
            // replaces the list.
            if (!bluetoothPermitted) {
                Log.e("Robin", "请打开蓝牙权限");
                // 若未开启提示
                showBluetoothOffDialog();
            } else {
                Log.e("Robin", "请使用蓝牙权限");
                // A scan restarts only when the adapter is on; the list itself opens either way.
                if (bluetoothAdapter.isEnabled()) {
                    discoveredSystems.clear();
                    if (systemService != null)
                        systemService.startScanSystems();
                }
                addButton.setVisibility(View.VISIBLE);
                Animation topInAnimation = AnimationUtils.loadAnimation(this, R.anim.top_in);
                // In setup mode only the add button and baseboard appear; the list view stays
                // hidden.
                if (subwooferSetupMode) {
                    deviceDropDownList.setVisibility(View.GONE);
                } else {
                    deviceDropDownList.setVisibility(View.VISIBLE);
                    systemListAdapter.notifyDataSetChanged();
                    deviceDropDownList.startAnimation(topInAnimation);
                }

                baseboardView.setVisibility(View.VISIBLE);
                addButton.startAnimation(topInAnimation);

            }
        }
        // Runs whichever branch was taken, including when nothing changed.
        BitmapUtil.applyDarkTheme(getBaseContext(), addButton);
    }

    /**
     * Returns lowercase two-digit hex values, each followed by a comma, so {0x0A, 0xFF} gives
     * "0a,ff,"; null or empty input returns null rather than an empty string.
     */
    public static String bytesToHexCsv(byte[] bytes) {
        final StringBuilder hexBuilder = new StringBuilder("");

        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a signed byte to 0..255, so -1 gives "ff" rather than
            // "ffffffff".
            final int v = bytes[i] & 0xFF;
            final String hexString = Integer.toHexString(v);
            // Pads single digits so 0x0A gives "0a" and not "a".
            if (hexString.length() < 2) {
                hexBuilder.append(0);
            }
            hexBuilder.append(hexString);
            hexBuilder.append(",");
        }
        return hexBuilder.toString();
    }

    //把 16进制转换成字符串格式
    public static String hexToText(String hex) {
        // Reads each pair of hex digits as one byte and decodes the bytes as UTF-8, so "5032"
        // gives "P2"; an odd trailing digit is ignored because len is rounded down.
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            try {
                // A pair that does not parse prints a stack trace and leaves that byte 0 rather
                // than stopping the conversion.
                bytes[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 0xFF);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If UTF-8 decoding throws, the input hex string is returned unchanged.
        String name = hex;
        try {
            name = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    //把 byte 数组转成 16进制字符串
    public static String bytesToHex(byte[] bytes) {
        byte[] newbyte = new byte[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            // The high nibble is written first, then the low nibble, so 0xA5 becomes 'A' followed
            // by '5'.
            newbyte[j * 2] = HEX_DIGITS[(v >> 4) & 0x0F];
            newbyte[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(newbyte);
    }

    /**
     * Looks up the recording paths cached for the connected device and deletes them 2000 ms later;
     * with no cache or no connected system the list is null and only the device cache entry may be
     * cleared.
     */
    private void loadCachedRecordings() {
        //获取缓存的录音文件
        List<String> allRecordingPaths = null;
        if (recordingCache != null && connectedSystem != null)
            allRecordingPaths = recordingCache.getRecordingFiles(connectedSystem.deviceAddress);
        Log.d("Example", "缓存的录音文件路径: " + allRecordingPaths);
        // The lambda needs an effectively final variable, so the possibly reassigned list is
        // copied into one.
        List<String> finalAllRecordingPaths = allRecordingPaths;
        handler.postDelayed(() -> deleteCachedRecordings(finalAllRecordingPaths), 2000);
    }

    private void deleteCachedRecordings(List<String> allRecordingPaths) {
        //删除缓存的录音文件
        if (allRecordingPaths != null)
            for (String filePath : allRecordingPaths) {
                FileStorage.instance.deleteRecording(filePath);
            }
        if (connectedSystem != null && recordingCache != null) {
            recordingCache.clearDeviceCache(connectedSystem.deviceAddress);
        }
    }

    /**
     * Connects to discovered systems whose address is in the saved list. Because connectToSystem
     * ignores calls while connectInProgress is true, only the first match starts an attempt, and
     * finding the connected system returns out of both loops.
     */
    private void connectAvailableSystems() {
        for (int i = 0; i < discoveredSystems.size(); i++) {
            TASystem s = discoveredSystems.get(i);
            for (int j = 0; j < savedSystemList.size(); j++) {
                // Entries are the raw maps from loadSavedSystems, matched on their "address" key.
                if (s.deviceAddress.equals(((Map) savedSystemList.get(j)).get("address"))) {
                    if (connectedSystem != null && s.equals(connectedSystem)) {
                        int connectionStatus = systemService.status(connectedSystem);
                        if (connectionStatus == 0) {
                            Toast.makeText(this, s.deviceName + " is connected", Toast.LENGTH_LONG).show();
                            if (subwooferSetupMode)
                                ;
                            else
                                return;
                        }
                    }
                    connectToSystem(s);
                    toggleDeviceList(false);
                }
            }
        }
    }

    /**
     * Starts one connection attempt at a time: with a system connected it closes the other
     * recorded attempts, then shows the waiting overlay, asks the service to connect, records the
     * system and arms the timeout.
     */
    private void connectToSystem(TASystem system) {
        Log.d("MainActivity", "connect to System:" + system);
        // Calls made while an attempt is running are dropped, not queued.
        if (!connectInProgress) {
            connectInProgress = true;
            if (systemService != null) {
                if (connectedSystem != null) {
                    for (int i = 0; i < connectingSystems.size(); i++) {
                        // Attempts on other addresses are disconnected and closed so only the new
                        // target remains.
                        if (!connectingSystems.get(i).deviceAddress.equals(system.deviceAddress)) {
                            systemService.disconnectToSystem(connectingSystems.get(i));
                            systemService.closeSystem(connectingSystems.get(i));
                        } else {
                            // An attempt on the same address is closed only after an earlier
                            // attempt timed out; the counter resets so the next call keeps it.
                            if (timeoutCount > 0) {
                                timeoutCount = 0;
                                systemService.disconnectToSystem(connectingSystems.get(i));
                                systemService.closeSystem(connectingSystems.get(i));
                            }
                        }
                    }
                }
            }

            if (systemService != null) {
                waitingView.setVisibility(View.VISIBLE);
                systemService.connectToSystem(system);
            }

            if (!connectingSystems.contains(system)) {
                connectingSystems.add(system);
            }

            // The overlay is made more transparent while the picker dialog is open on top of it.
            if (RadioSelectDialog.dialogOpen)
                waitingView.setAlpha(0.6f);
            else
                waitingView.setAlpha(0.9f);

            // The timeout runs after connectTimeoutMillis unless the connect event removes it
            // first.
            handler.postDelayed(connectTimeoutRunnable, connectTimeoutMillis);
        }
    }

    /**
     * Sets up process-wide state: handler, analytics, SharedPrefs, sound engine, sync controller,
     * room-correction configuration and the stored permission flag; SharedPrefs.init must come
     * before any SharedPrefs read.
     */
    private void initServices() {
        handler = new Handler(getMainLooper());
        new AnalyticsTracker(this);
        startTime = System.currentTimeMillis();
        // Set here, after requestLocationPermission in onCreate, so code run from that call cannot
        // rely on currentActivity yet.
        currentActivity = this;
        AnalyticsTracker.application = getApplication();
        SharedPrefs.init(getApplicationContext());
        soundEngine = SoundEngine.getInstance(AnalyticsTracker.application);
        soundEngine.setEnabled(false);
        // Low latency is the inverse of TYMPERFORMANCE, which defaults to true, so by default
        // setLowLatency(false) is called.
        soundEngine.setLowLatency(!SharedPrefs.getBoolean("TYMPERFORMANCE", true));
        eqSync = new DeviceSyncController();
        // Changes found by the sync controller are passed on to refreshListener, which must be set
        // by then.
        eqSync.setSyncListener(new DeviceSyncController.SyncListener() {
            @Override
            public void onSettingsChanged() {
                refreshListener.refresh();
            }
        });
        serviceHolder = AutoRoomCorrectionConfigurationSet.load(this);
        //读取权限标志
        permissionsPrefFlag = SharedPrefs.getBoolean("PERMISSIONS", true);

    }

    private int dpToPx(int dp) {
        // Multiplies by display density and rounds to the nearest pixel; with density 2.75, 22 dp
        // gives 60.5 and rounds to 61.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void requestOtaVersion() {
        //读取ota版本
        systemService.writeProperty(connectedSystem, TAPropertyType.OtaVersion, null);
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file separate from SharedPrefs; it only holds the
        // KEY_CONNECTED_SYSTEMS address set.
        return getSharedPreferences("appSetting", MODE_PRIVATE);
    }

    /**
     * Parses the stored "name,address;name,address" string into maps with "name" and "address"
     * keys. Items without exactly two comma fields are skipped, so "A,01;bad;B,02" gives two
     * entries, and a missing preference gives an empty list.
     */
    private List loadSavedSystems() {

        ArrayList systemArrayList = new ArrayList<>();
        Map<String, String> itemMap = new HashMap<>();
        String allDeviceString = SharedPrefs.getString(AppConstants.dutAllDeviceKey, null);

        if (allDeviceString != null) {
            String[] deviceList = allDeviceString.split(";");

            if (deviceList != null && deviceList.length > 0) {

                for (int i = 0; i < deviceList.length; i++) {
                    String[] deviceItem = deviceList[i].split(",");

                    if (deviceItem.length == 2) {
                        itemMap = new HashMap<>();
                        itemMap.put("name", deviceItem[0]);
                        itemMap.put("address", deviceItem[1]);
                        systemArrayList.add(itemMap);
                    }
                }
            }
        }

        return systemArrayList;
    }

    /**
     * Asks FirmwareUpdateManager asynchronously whether a newer firmware exists; failure hides the
     * banner, while success stores the latest version and shows the banner when the build rule
     * says the session's firmware should update.
     */
    private void checkFirmwareUpdate() {
        FirmwareUpdateManager.checkUpdateAvailability(this, AppConstants.currentSession, new FirmwareCallback() {
            @Override
            public void onFailure(String errorMessage) {
                showUpdateBanner(false);
            }

            @Override
            public void onSuccess(FirmwarePackageInfo packageInfo) {

                // Only a non-null latest version replaces the stored one.
                if (packageInfo.getLatestVersion() != null)
                    AppConstants.latestFirmwareVersion = packageInfo.getLatestVersion();

                // With no current session the banner keeps whatever state it had.
                if (AppConstants.currentSession != null) {
                    AppConstants.currentSession.updatePackageInfo(packageInfo);
                    boolean updateAvailable = AppBuildConfigType.getCurrent().shouldUpdate(AppConstants.currentSession.getFirmwareVersion(), packageInfo.getLatestVersion());
                    showUpdateBanner(updateAvailable);
                }
            }
        });
    }

    public static boolean isSystemConnected() {
        return systemConnected;
    }

    /**
     * Reacts to adapter state broadcasts by reading isEnabled rather than the broadcast extras;
     * off schedules disconnectRunnable, on cancels it and schedules reconnectRunnable, both
     * delayed by retryCount seconds.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getAction();

            if (!bluetoothAdapter.isEnabled()) {

                Log.e("sam", "sam start");
                // disconnect
                handler.removeCallbacks(disconnectRunnable);
                // Example after the first connection: the first off event has retryCount 0, so
                // disconnect runs at once and retryCount becomes 2; the matching on event then
                // reconnects after 2000 ms and reconnectRunnable resets it to 0.
                handler.postDelayed(disconnectRunnable, 1000 * retryCount);
                if (!initialScan) {
                    // Only the first off event in a sequence is logged, since later ones find
                    // retryCount already raised.
                    if (retryCount == 0) {
                        AnalyticsTracker.logAction("BLE", AppConstants.disconnectLabel, "", null);
                    }
                    retryCount += 2;
                }
            } else {
                // The adapter is on again, so the Bluetooth-off dialog is no longer needed when
                // the list opens.
                bluetoothPermitted = true;
                connectionIcon.setImageResource(R.drawable.connection_bt);
                if (!initialScan) {
                    // A disconnect still pending when Bluetooth returns is cancelled, so the link
                    // is not torn down after it came back.
                    handler.removeCallbacks(disconnectRunnable);
                    handler.postDelayed(reconnectRunnable, 1000 * retryCount);
                } else if (systemService != null) {
                    systemService.startScanSystems();
                }
            }
        }
    }

    /**
     * Runs its body only while systemService is null, so later calls do nothing; it creates and
     * registers all three services, starts scanning now or once Bluetooth is on, and registers
     * both receivers.
     */
    void startBluetoothScan() {
        if (systemService == null) {
            TAProtocol.ProtocolType protocolType = TAProtocol.ProtocolType.BLE;
            systemService = new TASystemService(this, protocolType);
            systemService.registerObserver(this);

            dspService = new TADigitalSignalProcessingService(this, protocolType);
            dspService.registerObserver(this);

            presetService = new TA17UltraPresetProcessingService(this, protocolType, null);
            presetService.registerObserver(this);


            // 蓝牙未开启时，轮询等待开启后再扫描
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                if (handler == null) {
                    handler = new Handler(getMainLooper());
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the default adapter each time rather than the field, so a changed
                        // adapter object is still seen.
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            systemService.startScanSystems();
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 200);
            } else {
                try {
                    systemService.startScanSystems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Guarded so repeated calls do not register the state receiver twice.
            if (stateReceiver == null) {
                stateReceiver = new BluetoothStateReceiver();
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this
                // receiver.
                registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_DISCOVERED_NEW_DEVICE");
            // Receives the custom broadcast that didDiscoverSystem sends for each newly found
            // system.
            registerReceiver(deviceDiscoveryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Builds the subwoofer tutorial overlay: the page indicator, the two arrow layouts and the
     * close text that leaves setup mode.
     */
    private void initSubwooferPicker() {
        subselectPicLayout = (RelativeLayout) findViewById(R.id.subselete_pic_view);
        // Setting a listener makes the overlay clickable, so taps are consumed here instead of
        // reaching the views underneath.
        subselectPicLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        subwooferPicker = new PageIndicatorView(getBaseContext(), 0, 5, subselectPicLayout);
        subwooferPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        RelativeLayout.LayoutParams subPickerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subPickerLayoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.dialog_item_margin));
        subselectPicLayout.addView(subwooferPicker, subPickerLayoutParams);

        subTutArrow1Layout = (RelativeLayout) findViewById(R.id.sub_tut_arrow_1);
        subTutArrow2Layout = (RelativeLayout) findViewById(R.id.sub_tut_arrow_2);
        tutArrowImage = findViewById(R.id.tut_arrow_image1);
        subwooferCloseText = (TextView) findViewById(R.id.subwoofer_text_close);
        subwooferCloseText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FooterView.instance.showFooter();
                toggleDeviceList(false);
                subwooferSetupMode = false;
                updateSubwooferTutorial();
            }
        });
    }

    /**
     * Wires all views and listeners, loads the saved device list, installs the menu controller and
     * selects tab 0; the picker views are created first because updateSubwooferTutorial uses them.
     */
    private void initViews() {
        initSubwooferPicker();
        waitingView = findViewById(R.id.view_waiting);
        menuButton = (LightSelectorImageView) findViewById(R.id.imageView_menu);
        menuButton.setOnClickListener(menuClickListener);
        homeButton = (LightSelectorImageView) findViewById(R.id.imageView_home);
        homeButton.setOnClickListener(homeClickListener);
        pushDownButton = (DarkSelectorImageView) findViewById(R.id.imageView_push_down);
        pushDownButton.setOnClickListener(titleClickListener);
        addButton = (TextView) findViewById(R.id.textView_add);
        addButton.setOnClickListener(addClickListener);
        connectionIcon = (ImageView) findViewById(R.id.imageView_connection);
        // Not connected until the first connection event.
        connectionIcon.setImageResource(R.drawable.connection_bt);
        // An adapter that is off at launch marks Bluetooth as not permitted and shows the
        // no-connection icon.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothPermitted = false;
            connectionIcon.setImageResource(R.drawable.connection_none);
        }
        deviceDropDownList = (ListView) findViewById(R.id.dut_drop_down_list);

        // Fills savedSystemList before it is read just below.
        reloadSavedSystems();
        ArrayList<Map<String, String>> deviceList;
        deviceList = (ArrayList<Map<String, String>>) loadSavedSystems();
        if (savedSystemList.size() > 0) {
            // The name is the literal text "null" when the device had no name at save time,
            // because saveConnectedSystem joins a null name into the string; the title then falls
            // back to the last saved name or "EMPTY".
            if (((String) ((Map) savedSystemList.get(0)).get("name")).equals("null")) {
                if (SharedPrefs.getString("KEY_CONNECTED_SYSTEMS_NAME", null) != null)
                    titleText.setText(SharedPrefs.getString("KEY_CONNECTED_SYSTEMS_NAME", null));
                else
                    titleText.setText("EMPTY");
            }
        }


        deviceDropDownList.setAdapter(systemListAdapter);

        deviceDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Same flow as onClick, but the index comes from the list position rather than a view
            // tag.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < discoveredSystems.size()) {
                    final TASystem s = discoveredSystems.get(position);
                    if (subwooferSetupMode) {

                    } else if (bluetoothAdapter.isEnabled()) {
                        if (Objects.equals(s, connectedSystem)) {
                            int connectionStatus = systemService.status(connectedSystem);
                            if (connectionStatus == 0) {
                                Toast.makeText(MainActivity.this, s.deviceName + " is connected", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // With a live link, the old system is disconnected, closed and detached
                        // first, and the new connect waits 1000 ms.
                        if (systemConnected) {
                            pendingReconnect = true;
                            if (systemService != null) {
                                systemService.stopScanSystems();
                                systemService.disconnectToSystem(connectedSystem);
                                systemService.closeSystem(connectedSystem);
                            }
                            connectionIcon.setImageResource(R.drawable.connection_bt);
                            tabController.detachFragment();
                            discoveredSystems.clear();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    systemConnected = false;
                                    connectToSystem(s);
                                }
                            }, 1000);
                        } else {
                            connectToSystem(s);
                            systemService.stopScanSystems();
                        }
                        toggleDeviceList(false);
                    }
                }
            }
        });

        // Dropdown
        baseboardView = findViewById(R.id.title_baseboard);
        baseboardView.setOnClickListener(titleClickListener);

        // Menu
        menuView = (MenuView) findViewById(R.id.menu_view);

        // init must run before getInstance returns the controller used below.
        MenuManager.init(this, R.id.fragmentContainer);
        tabController = MenuManager.getInstance();
        menuView.setListAdapter(tabController);
        menuView.setOnItemClickListener(tabController);


        // On first launch the setting is false, so the subwoofer screen opens; every successful
        // connect later stores true.
        if (!SharedPrefs.getBoolean(getString(R.string.setting_config_sub), false)) {
            Intent intent = new Intent(this, SubwooferActivity.class);
            startActivity(intent);
        }

        tabController.onMenuSelected(0);

    }

    /**
     * True only when the address equals the single last-connected address in SharedPrefs; with
     * nothing stored, equals(null) returns false.
     */
    private boolean wasEverConnected(TASystem system) {
        if (system.deviceAddress.equals(SharedPrefs.getString("KEY_CONNECTED_SYSTEMS", null))) {
            Log.d("MainActivity", "isEverConnectedSystem contain:" + system);
            return true;
        }
        return false;
    }

    /**
     * Set by the add button when a permission dialog or location check is pending; the next
     * onResume runs checkLocationAndScan once and clears it.
     */
    private boolean permissionRequested = false;
    /**
     * Remembers whether the permission rationale should be shown, and is stored under PERMISSIONS.
     */
    private boolean permissionsPrefFlag = true;

    /**
     * Below API 31 it needs location permission and enabled location before showing the picker,
     * and switches to the location settings check when location is off; from API 31 on it opens
     * the device list directly.
     */
    private void checkLocationAndScan() {
        if (android.os.Build.VERSION.SDK_INT < 31) {
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (BitmapUtil.locationEnabled(currentActivity.getApplicationContext())) {
                    openSystemPicker();
                    permissionRequested = false;
                } else {
                    buildGoogleApiClient();
                    permissionRequested = false;
                }
            } else {
                // Without permission, only the rationale state is recorded and saved; no request
                // is made here.
                if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                    permissionsPrefFlag = true;
                } else {
                    permissionsPrefFlag = false;
                }
                SharedPrefs.putBoolean("PERMISSIONS", permissionsPrefFlag);
                permissionRequested = false;
            }
        } else {
            //打开蓝牙使用列表
            toggleDeviceList(true);
            //打开教程
            if (subwooferSetupMode) {
                showTutorialArrow();
                baseboardView.setVisibility(View.VISIBLE);
            }
            permissionRequested = false;
        }
    }

    // 仅当结果非空且全部授予时才开始扫描
    private void onPermissionsResult(Map<String, Boolean> result) {

        boolean isGranted = false;
        for (boolean granted : result.values()) {
            if (!granted) {
                isGranted = false;
                break;
            }
            isGranted = true;
        }

        if (isGranted) {
            startBluetoothScan();
        }
    }

    /**
     * Hides the inline list and opens the picker dialog with the names of the discovered systems
     * under request code 1008; the chosen position comes back in onActivityResult and indexes
     * discoveredSystems in the same order.
     */
    private void openSystemPicker() {
        addButton.setVisibility(View.GONE);
        deviceDropDownList.setVisibility(View.GONE);
        baseboardView.setVisibility(View.GONE);

        ArrayList<String> deviceNameArrayList = new ArrayList<>();

        // Locked like didDiscoverSystem so the name list matches the system list at one moment.
        synchronized (discoveredSystems) {
            for (int i = 0; i < discoveredSystems.size(); i++) {
                // With the adapter off no names are added, so the dialog opens empty.
                if (bluetoothAdapter.isEnabled()) {
                    deviceNameArrayList.add(discoveredSystems.get(i).deviceName);
                }
            }
        }

        Intent intent = new Intent(this, RadioSelectDialog.class);
        intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", deviceNameArrayList);
        intent.putExtra("EXTRA_KEY_TITLE", "CONNECT SUBWOOFER");
        intent.putExtra("EXTRA_KEY_REQUEST_CODE", 1008);
        startActivityForResult(intent, 1008);

        // In setup mode the tutorial advances to page 3 and its arrows are hidden while the dialog
        // is up.
        if (subwooferSetupMode) {
            subTutArrow1Layout.setVisibility(View.GONE);
            subwooferPicker.setCurrentPage(3);
            subTutArrow2Layout.setVisibility(View.GONE);
            subwooferCloseText.setVisibility(View.GONE);
            baseboardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the second arrow on page 2 when the list is open and the first arrow on page 1 when it
     * is closed.
     */
    private void showTutorialArrow() {
        if (addButton.getVisibility() == View.VISIBLE) {
            subTutArrow1Layout.setVisibility(View.GONE);
            subwooferPicker.setCurrentPage(2);
            subTutArrow2Layout.setVisibility(View.VISIBLE);
        } else {
            subTutArrow1Layout.setVisibility(View.VISIBLE);
            subwooferPicker.setCurrentPage(1);
            subTutArrow2Layout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one request for the first queued type in a fixed order: Feature, the four preset
     * configs, ProductName, the three preset names, Display, OtaVersion, PresetChange, BTLockPair,
     * then the room-EQ chain. It always re-arms resendRunnable for 3000 ms, so an unanswered
     * request is repeated until its reply removes the type or clearInitQueue runs.
     */
    private void sendNextInitProperty() {
        Log.e("Robin", "sendReadInitDataMSG==>" + pendingProperties.toString());
        // Removes an earlier resend so only one timer is pending.
        handler.removeCallbacks(resendRunnable);
        // Feature goes first because its reply decides what is queued next; the Feature branch of
        // didUpdateEqualizer removes it 10 ms after the reply.
        if (pendingProperties.contains(TAPropertyType.Feature)) {
            dspService.equalizer(connectedSystem, TAPropertyType.Feature);
        } else if (pendingProperties.contains(TAPropertyType.Preset1Config)) {
            // Preset configs come from the config stored for this device's MAC; with none stored,
            // all four types are dropped and nothing is sent in this round.
            PresetConfig presetConfig = PresetConfigStore.findPresetByMac(getApplicationContext(), getConnectedSystem().deviceAddress);
            if (presetConfig == null) {
                pendingProperties.remove(TAPropertyType.Preset1Config);
                pendingProperties.remove(TAPropertyType.Preset2Config);
                pendingProperties.remove(TAPropertyType.Preset3Config);
                pendingProperties.remove(TAPropertyType.CurrentPresetConfig);
            } else {
                Map<TAPropertyType, Object> settingMap = presetConfig.getPresetSetting();
                // If the stored config lacks this key, nothing is written and the type stays
                // queued for the next resend.
                if (settingMap.containsKey(TAPropertyType.Preset1Config)) {
                    final byte[] presetData = (byte[]) settingMap.get(TAPropertyType.Preset1Config);
                    Log.e("Robin", "presetData==>" + bytesToHexCsv(presetData));
                    // The write waits 100 ms, the same delay the other preset config writes use.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            systemService.writeProperty(connectedSystem, TAPropertyType.Preset1Config, presetData);
                        }
                    }, 100);
                }
            }
        } else if (pendingProperties.contains(TAPropertyType.Preset2Config)) {
            PresetConfig presetConfig = PresetConfigStore.findPresetByMac(getApplicationContext(), getConnectedSystem().deviceAddress);
            if (presetConfig == null) {
                pendingProperties.remove(TAPropertyType.Preset1Config);
                pendingProperties.remove(TAPropertyType.Preset2Config);
                pendingProperties.remove(TAPropertyType.Preset3Config);
                pendingProperties.remove(TAPropertyType.CurrentPresetConfig);
            } else {
                Map<TAPropertyType, Object> settingMap = presetConfig.getPresetSetting();
                if (settingMap.containsKey(TAPropertyType.Preset2Config)) {
                    final byte[] presetData = (byte[]) settingMap.get(TAPropertyType.Preset2Config);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            systemService.writeProperty(connectedSystem, TAPropertyType.Preset2Config, presetData);
                        }
                    }, 100);
                }
            }
        } else if (pendingProperties.contains(TAPropertyType.Preset3Config)) {
            PresetConfig presetConfig = PresetConfigStore.findPresetByMac(getApplicationContext(), getConnectedSystem().deviceAddress);
            if (presetConfig == null) {
                pendingProperties.remove(TAPropertyType.Preset1Config);
                pendingProperties.remove(TAPropertyType.Preset2Config);
                pendingProperties.remove(TAPropertyType.Preset3Config);
                pendingProperties.remove(TAPropertyType.CurrentPresetConfig);
            } else {
                Map<TAPropertyType, Object> settingMap = presetConfig.getPresetSetting();
                if (settingMap.containsKey(TAPropertyType.Preset3Config)) {
                    final byte[] presetData = (byte[]) settingMap.get(TAPropertyType.Preset3Config);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            systemService.writeProperty(connectedSystem, TAPropertyType.Preset3Config, presetData);
                        }
                    }, 100);
                }
            }
        } else if (pendingProperties.contains(TAPropertyType.CurrentPresetConfig)) {
            PresetConfig presetConfig = PresetConfigStore.findPresetByMac(getApplicationContext(), getConnectedSystem().deviceAddress);
            if (presetConfig == null) {
                pendingProperties.remove(TAPropertyType.Preset1Config);
                pendingProperties.remove(TAPropertyType.Preset2Config);
                pendingProperties.remove(TAPropertyType.Preset3Config);
                pendingProperties.remove(TAPropertyType.CurrentPresetConfig);
            } else {
                Map<TAPropertyType, Object> settingMap = presetConfig.getPresetSetting();
                if (settingMap.containsKey(TAPropertyType.CurrentPresetConfig)) {
                    final byte[] presetData = (byte[]) settingMap.get(TAPropertyType.CurrentPresetConfig);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the current preset config is written, BTLockPair is queued
                            // once, so the lock check follows the restore.
                            systemService.writeProperty(connectedSystem, TAPropertyType.CurrentPresetConfig, presetData);
                            if (!pendingProperties.contains(TAPropertyType.BTLockPair)) {
                                pendingProperties.add(TAPropertyType.BTLockPair);
                            }
                        }
                    }, 100);
                }
            }
        } else if (pendingProperties.contains(TAPropertyType.ProductName)) {
            // ProductName is written with no payload; the ProductName branch of didUpdateEqualizer
            // handles the value that comes back.
            systemService.writeProperty(connectedSystem, TAPropertyType.ProductName, null);
            // Example: requests 1 to 4 leave ProductName queued and the fifth removes it; the
            // counter is never reset in this class.
            if (++productNameReads % 5 == 0) {
                pendingProperties.remove(TAPropertyType.ProductName);
            }
        } else if (pendingProperties.contains(TAPropertyType.PresetName1)) {
            // Clears the indexes that didUpdatePresetName sets to 1, 2 and 3 as each name arrives.
            AppConstants.micIndex = 0;
            AppConstants.deviceIndex = 0;
            AppConstants.presetIndex = 0;
            // Preset names are numbered from 1 on the device.
            systemService.readPresetName(connectedSystem, 1);
        } else if (pendingProperties.contains(TAPropertyType.PresetName2)) {
            systemService.readPresetName(connectedSystem, 2);
        } else if (pendingProperties.contains(TAPropertyType.PresetName3)) {
            systemService.readPresetName(connectedSystem, 3);
        } else if (pendingProperties.contains(TAPropertyType.Display) && !pendingProperties.contains(TAPropertyType.ProductName)) {

            // Display and tuning are read together; OtaVersion is queued next only when firmware
            // update is supported, otherwise the update banner is hidden.
            eqSync.readDisplayAndTurning(connectedSystem);
            if (AppConstants.dorreLinSettings != null) {
                if (AppConstants.dorreLinSettings.getFirmwareUpdateSupported()) {

                    if (!pendingProperties.contains(TAPropertyType.OtaVersion)) {
                        pendingProperties.add(TAPropertyType.OtaVersion);
                    }
                } else {
                    showUpdateBanner(false);
                }
            } else {
                showUpdateBanner(false);
            }

        } else if (pendingProperties.contains(TAPropertyType.OtaVersion)) {

            // After the version request, PresetChange is queued once so it follows.
            requestOtaVersion();
            if (!pendingProperties.contains(TAPropertyType.PresetChange)) {
                pendingProperties.add(TAPropertyType.PresetChange);
            }

        } else if (pendingProperties.contains(TAPropertyType.PresetChange)) {
            // Preset and room EQ values are read together; the ROOMEQ6QFactor chain is queued only
            // when auto room correction is supported.
            eqSync.readPresetAndRoomEq3Q(connectedSystem);
            if (AppConstants.dorreLinSettings != null && AppConstants.dorreLinSettings.getAutoRoomCorrectionSupported()) {
                if (!pendingProperties.contains(TAPropertyType.ROOMEQ6QFactor)) {
                    pendingProperties.add(TAPropertyType.ROOMEQ6QFactor);
                }
            }

        } else if (pendingProperties.contains(TAPropertyType.BTLockPair)) {
            // Writes the Android ID digits as the pairing value; a reply value of 1 in
            // didUpdateEqualizer forgets the system and shows the lock dialog.
            byte[] androidIdDigits = DeviceIdUtil.getAndroidIdDigits(this);
            Log.e("Robin", "发送BTLockPair命令====》");
            systemService.writeProperty(connectedSystem, TAPropertyType.BTLockPair, androidIdDigits);
        } else if (pendingProperties.contains(TAPropertyType.ROOMEQ6QFactor)) {
            // Room-EQ chain: each reply in didUpdateEqualizer removes its type and queues the
            // next, ROOMEQ6QFactor, ROOMEQ_Gain, EQ6QFactor, ROOMEQ12QFactor and ROOMEQ16QFactor
            // in turn.
            eqSync.readRoomEq4OnOffAndRoomEq6Q(connectedSystem);
        } else if (pendingProperties.contains(TAPropertyType.ROOMEQ_Gain)) {
            eqSync.readRoomEq7OnOffAndGain(connectedSystem);
        } else if (pendingProperties.contains(TAPropertyType.EQ6QFactor)) {
            eqSync.readBtLockAndEq6Q(connectedSystem);
        } else if (pendingProperties.contains(TAPropertyType.ROOMEQ12QFactor)) {
            eqSync.readRoomEq9OnOffAndRoomEq12Q(connectedSystem);
        } else if (pendingProperties.contains(TAPropertyType.ROOMEQ16QFactor)) {
            eqSync.readRoomEq13OnOffAndRoomEq16Q(connectedSystem);

        }

        // Armed whatever branch ran, even when the queue was empty; resendRunnable then finds it
        // empty and stops.
        handler.postDelayed(resendRunnable, 3000);
    }

    /**
     * Cancels the resend timer and empties the queue, stopping initialisation.
     */
    public void clearInitQueue() {
        handler.removeCallbacks(resendRunnable);
        pendingProperties.clear();
    }

    /**
     * Incremented by each failed attempt; connectToSystem then closes a stale attempt on the same
     * address and resets it to 0.
     */
    private int timeoutCount = 0;
    /**
     * Runs connectTimeoutMillis after a connect attempt. If nothing connected, it releases the
     * connect guard, records the failure, and either retries saved systems once or disconnects the
     * last saved device and rescans. When it was re-armed after connecting, it only hides the
     * waiting view.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            waitingView.setVisibility(View.GONE);
            if (!isSystemConnected()) {
                // The timeout toast appears only while the app is in the foreground.
                if (BitmapUtil.isAppForeground(currentActivity))
                    Toast.makeText(MainActivity.this, "Time out...", Toast.LENGTH_LONG).show();
                connectInProgress = false;
                connectedSystem = null;
                timeoutCount++;
            }
            //保持可选择蓝牙状态
            if (subwooferSetupMode && !RadioSelectDialog.dialogOpen)
                openSystemPicker();
            // The first timeout with a known target tries the saved systems; raising retryCount
            // sends a second timeout to the rescan branch, and a scan restarts after 20000 ms if
            // still unconnected.
            if (targetSystem != null && retryCount == 0 && !subwooferSetupMode && !isSystemConnected()) {
                retryCount++;
                connectAvailableSystems();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!systemConnected) {
                            systemService.startScanSystems();
                        }
                    }
                }, 20000);
                Log.d("MainActivity", "Time out:");
            } else if (!isSystemConnected()) {
                Log.d("MainActivity", "Time out1:");
                if (!systemConnected && systemService != null) {
                    // A TASystem built from the saved address and name so the service can
                    // disconnect the last remembered device before scanning again.
                    TASystem lastSystem = new TASystem();
                    lastSystem.deviceAddress = SharedPrefs.getString("KEY_CONNECTED_SYSTEMS", null);
                    lastSystem.deviceName = SharedPrefs.getString("KEY_CONNECTED_SYSTEMS_NAME", null);
                    if (lastSystem.deviceAddress != null)
                        systemService.disconnectToSystem(lastSystem);
                    systemService.startScanSystems();
                }
            }
        }
    };
    /**
     * Fires 3000 ms after the last send; with entries still queued it sends again, and with an
     * empty queue it does nothing.
     */
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pendingProperties.isEmpty()) {
                Log.e("Robin", "重新发送");
                if (getConnectedSystem() == null)
                    Log.e("Robin", "getConnectedSystem()==null");
                sendNextInitProperty();
            }
        }
    };
    /**
     * Runs 5000 ms after a connect: if the scan found the connected address under a different
     * name, that name replaces the one on the title, connectedSystem, pendingSystem and
     * targetSystem, and scanning stops.
     */
    Runnable nameSyncRunnable = new Runnable() {
        @Override
        public void run() {
            for (TASystem s : discoveredSystems) {
                if (s != null && connectedSystem != null && s.deviceAddress.equals(connectedSystem.deviceAddress)) {
                    if (s.deviceName != null && !s.deviceName.equals(connectedSystem.deviceName)) {
                        titleText.setText(s.deviceName);
                        connectedSystem.deviceName = s.deviceName;
                        // pendingSystem and targetSystem are both set on connect before this
                        // runnable is posted.
                        pendingSystem.deviceName = s.deviceName;
                        targetSystem.deviceName = s.deviceName;
                    }
                }
            }
            systemService.stopScanSystems();
        }
    };
    /**
     * Fallback posted 15000 ms after connecting so the waiting overlay cannot stay up; finishing
     * initialisation cancels it.
     */
    private Runnable hideWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitingView.getVisibility() == View.VISIBLE) {
                waitingView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Runs after Bluetooth turns off: keeps the title for later, disconnects if the link was up,
     * closes the target, detaches the fragment and marks Bluetooth as not permitted.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            lastDeviceName = titleText.getText().toString();
            if (systemService != null && targetSystem != null) {
                systemService.stopScanSystems();
                Log.e("sam", "sam end");

                if (systemConnected && targetSystem != null && targetSystem.deviceAddress != null) {
                    systemService.disconnectToSystem(targetSystem);
                }
                // Close runs even when no disconnect was sent, so the service releases the target
                // either way.
                systemService.closeSystem(targetSystem);
            }
            tabController.detachFragment();
            bluetoothPermitted = false;
            connectionIcon.setImageResource(R.drawable.connection_none);
            systemConnected = false;
            connectedSystem = null;
            showUpdateBanner(false);

        }
    };
    /**
     * Same teardown as disconnectRunnable, used when the device reports it is locked; Bluetooth
     * stays permitted and the icon shows it as available.
     */
    private Runnable lockDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            lastDeviceName = titleText.getText().toString();
            if (systemService != null && targetSystem != null) {
                systemService.stopScanSystems();
                Log.e("sam", "sam end");

                if (systemConnected && targetSystem != null && targetSystem.deviceAddress != null) {
                    systemService.disconnectToSystem(targetSystem);
                }
                systemService.closeSystem(targetSystem);
            }
            tabController.detachFragment();
            connectionIcon.setImageResource(R.drawable.connection_bt);
            systemConnected = false;
            connectedSystem = null;
            showUpdateBanner(false);

        }
    };
    /**
     * Runs after Bluetooth turns back on: restarts scanning, reconnects to targetSystem when its
     * address is in the saved list and setup mode is off, and resets retryCount.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {

            if (systemService != null) {
                systemService.startScanSystems();
            }

            // 手动连接状态下不需要再查找
            if (targetSystem != null && (!systemConnected) && subwooferSetupMode == false) {
                for (int i = 0; i < savedSystemList.size(); i++) {
                    if (targetSystem.deviceAddress.equals(((Map) savedSystemList.get(i)).get("address"))) {
                        connectToSystem(targetSystem);

                        break;
                    }
                }
            }

            if (!systemConnected) {
                connectionIcon.setImageResource(R.drawable.connection_bt);
                showUpdateBanner(false);

            }

            retryCount = 0;
        }
    };

    public void stopScan() {
        if (systemService != null)
            systemService.stopScanSystems();
    }

    /** The firmware screen is left through the Home button, kept shown there. */
    public void showExitButton() {
        homeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the work to the handler so callers on any thread, such as the firmware callback,
     * update the views on the main looper; showing the banner pushes the fragment container down
     * 22 dp, hiding it removes the margin.
     */
    public void showUpdateBanner(boolean show) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout banner = findViewById(R.id.banner);
                final TextView versionText = findViewById(R.id.banner_update_text);
                final FragmentContainerView fragmentContainer = findViewById(R.id.fragmentContainer);
                // 获取当前的 LayoutParams 类型
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
                //设置点击事件，切换fragment
                versionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MenuManager.getInstance().onMenuSelected(12);
                        banner.setVisibility(View.GONE);
                        // 更新 LayoutParams 的值
                        params.setMargins(0, 0, 0, 0);
                        // 更新 FragmentContainerView 的 LayoutParams
                        fragmentContainer.setLayoutParams(params);
                    }
                });

                if (show) {
                    banner.setVisibility(View.VISIBLE);
                    // 更新 LayoutParams 的值
                    params.setMargins(0, dpToPx(22), 0, 0);
                } else {
                    banner.setVisibility(View.GONE);
                    // 更新 LayoutParams 的值
                    params.setMargins(0, 0, 0, 0);
                }
                // 更新 FragmentContainerView 的 LayoutParams
                fragmentContainer.setLayoutParams(params);

            }
        });

    }

    /**
     * Backs the inline list with discoveredSystems; getItem returns null, so click handlers index
     * discoveredSystems directly by position.
     */
    BaseAdapter systemListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return discoveredSystems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result = null;

            // A new row is inflated on every call rather than reusing convertView, and positions
            // past the end get null.
            if (position < discoveredSystems.size()) {
                result = View.inflate(getApplicationContext(), R.layout.dut_list_item, null);
                TextView nameText = (TextView) result.findViewById(R.id.dut_name);
                nameText.setText(discoveredSystems.get(position).deviceName);
            }

            return result;
        }
    };

    private int newDeviceIndex = 0;
    /**
     * Refreshes the list when didDiscoverSystem broadcasts a new system.
     */
    private BroadcastReceiver deviceDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_DISCOVERED_NEW_DEVICE".equals(action)) {
                int newDeviceIndex = intent.getIntExtra("EXTRA_KEY_INDEX", MainActivity.this.newDeviceIndex);
                String newDeviceName = intent.getStringExtra("EXTRA_KEY_NAME");
                systemListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Called once the initialisation queue empties, after the pages are refreshed.
     */
    public void notifyReset() {
        if (resetListener != null)
            resetListener.reset();
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; results go to onPermissionsResult.
     */
    private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);

    /**
     * PermissionHelper maps each request code to its permission array; the request is made only
     * when it is not already granted.
     */
    public void requestConfigPermission() {
        if (!hasPermission(904)) {
            requestPermissionCode(904);
        }
    }

    /**
     * API 33 and later use code 905, older versions use 903.
     */
    public void requestBluetoothScanPermission() {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (!hasPermission(905)) {
                requestPermissionCode(905);
            }
        } else {
            if (!hasPermission(903)) {
                requestPermissionCode(903);
            }
        }
    }

    /**
     * Uses code 902 from API 31 and 901 below; when the permission is already granted scanning
     * starts at once, otherwise it starts from onPermissionsResult once everything is granted.
     */
    private void requestLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            if (!hasPermission(902)) {
                requestPermissionCode(902);
            } else {
                startBluetoothScan();
            }
        } else {
            if (!hasPermission(901)) {
                //未赋予权限
                requestPermissionCode(901);
            } else {
                startBluetoothScan();
            }
        }
        // Separately asks for WRITE_SECURE_SETTINGS with the older requestPermissions call and
        // request code 1 whenever it is not granted.
        if (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.WRITE_SECURE_SETTINGS"}, 1);
        }
    }

    private void requestPermissionCode(int requestCode) {
        // The result arrives asynchronously in onPermissionsResult.
        String[] permissionsToRequest = PermissionHelper.getPermissionsForRequest(requestCode);
        permissionLauncher.launch(permissionsToRequest);
    }

    /**
     * Replaces any existing client after disconnecting it; connect leads to onConnected, which
     * checks location settings, or to onConnectionFailed, which shows the location dialog.
     */
    protected synchronized void buildGoogleApiClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    public void setBluetoothIcon() {
        connectionIcon.setImageResource(R.drawable.connection_bt);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        BitmapUtil.showLocationDialog(MainActivity.currentActivity.getApplicationContext(), true);
    }

    public interface ResetListener {
        void reset();
    }

    /**
     * Stores a successfully connected system as the last one used and moves it to the front of the
     * saved device list; a new device is added first and logged with the new list size. It also
     * releases the connect guard.
     */
    private void saveConnectedSystem(TASystem system) {

        Log.d("MainActivity", "saveConnectedSystem:" + system);

        Set<String> savedSystems = new HashSet<>();
        savedSystems.add(system.deviceAddress);
        connectInProgress = false;
        // The appSetting set is replaced with a set holding only this address, not added to.
        getAppPreferences().edit().putStringSet("KEY_CONNECTED_SYSTEMS", savedSystems).apply();
        SharedPrefs.putString("KEY_CONNECTED_SYSTEMS", system.deviceAddress);
        SharedPrefs.putString("KEY_CONNECTED_SYSTEMS_NAME", system.deviceName);

        StringBuffer savedDeviceBuffer = new StringBuffer();

        // Example: saved "A,1;B,2" and connecting B gives "B,2;A,1"; connecting a new C gives
        // "C,3;A,1;B,2" and logs "3".
        if (savedSystemList == null || savedSystemList.isEmpty()) {
            savedDeviceBuffer.append(system.deviceName + "," + system.deviceAddress);
        } else {
            int deviceIndex = -1;
            for (int i = 0; i < savedSystemList.size(); i++) {
                // If the same address appears twice, the last match is moved and the earlier one
                // is kept.
                if (((String) ((Map) savedSystemList.get(i)).get("address")).equals(system.deviceAddress)) {
                    deviceIndex = i;
                }
            }

            if (deviceIndex != -1) {
                savedDeviceBuffer.append(system.deviceName + "," + system.deviceAddress);
                for (int i = 0; i < savedSystemList.size(); i++) {
                    if (i != deviceIndex) {
                        savedDeviceBuffer.append(";" + ((String) ((Map) savedSystemList.get(i)).get("name")) + "," + ((String) ((Map) savedSystemList.get(i)).get("address")));
                    }
                }
            } else {
                savedDeviceBuffer.append(system.deviceName + "," + system.deviceAddress);
                AnalyticsTracker.logAction("BLE", AppConstants.addLabel, String.valueOf(savedSystemList.size() + 1), null);
                for (int i = 0; i < savedSystemList.size(); i++) {
                    savedDeviceBuffer.append(";" + ((String) ((Map) savedSystemList.get(i)).get("name")) + "," + ((String) ((Map) savedSystemList.get(i)).get("address")));
                }
            }
        }

        SharedPrefs.putString(AppConstants.dutAllDeviceKey, savedDeviceBuffer.toString());
        // Reloads so savedSystemList reflects the string just written.
        reloadSavedSystems();
    }

    /**
     * Builds the connect dialog, stops scanning, and shows the dialog only when the device is
     * already connected with status 0. Otherwise it disconnects the current system and connects to
     * the device a second later, and the dialog appears once initialisation calls this method
     * again.
     */
    private void showConnectDialog(final TASystem device) {
        // Setup mode uses a dialog style without background so the tutorial stays visible.
        int dialogTheme = subwooferSetupMode ? R.style.NoBacegroundDialog : R.style.MyDialogStyle;
        final Dialog dialog = new Dialog(this, dialogTheme);

        View view = View.inflate(this, R.layout.alert_dialog, null);
        TextView titleTV = (TextView) view.findViewById(R.id.textView_dialog_title);
        final TextView desTV = (TextView) view.findViewById(R.id.textView_dialog_description);
        desTV.setVisibility(View.VISIBLE);
        final TextView note = (TextView) view.findViewById(R.id.textView_dialog_note);
        note.setVisibility(View.VISIBLE);
        final LinearLayout sureOrNot = (LinearLayout) view.findViewById(R.id.subwoofer_connect_sure_or_not);
        titleTV.setText("CONNECT SUBWOOFER");
        note.setText("Note: For Multiple Subwoofers,\nAdjust Each Individually.");
        TextView yes = (TextView) view.findViewById(R.id.tv_yes);
        systemService.stopScanSystems();
        // "Yes" connects to the device, "No" resumes the scan that was stopped above.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                connectToSystem(device);
            }
        });
        TextView no = (TextView) view.findViewById(R.id.tv_no);
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                systemService.startScanSystems();
            }
        });
        RelativeLayout headLayout = (RelativeLayout) view.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finishLayout = (LinearLayout) view.findViewById(R.id.subwoofer_finish_layout);
        final TextView enterApp = (TextView) view.findViewById(R.id.subwoofer_enter_app);
        final TextView continueTV = (TextView) view.findViewById(R.id.subwoofer_continue);

        // Both finish buttons end setup mode and clear setupCompleted; one stays in the app and
        // rescans, the other opens the tutorial screen.
        enterApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                FooterView.instance.showFooter();
                subwooferSetupMode = false;
                setupCompleted = false;
                updateSubwooferTutorial();
                systemService.startScanSystems();
                baseboardView.setVisibility(View.GONE);
            }
        });

        continueTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                subwooferSetupMode = false;
                setupCompleted = false;
                updateSubwooferTutorial();
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(intent);
                baseboardView.setVisibility(View.GONE);
            }
        });

        desTV.setText("SUBWOOFER NOW CONNECTED");

        // In setup mode the dialog cannot be cancelled and shows its finish buttons; otherwise a
        // tap anywhere on it closes it.
        if (subwooferSetupMode) {
            dialog.setCancelable(false);
            finishLayout.setVisibility(View.VISIBLE);
            desTV.setText("SUBWOOFER NOW CONNECTED");
            baseboardView.setVisibility(View.VISIBLE);
            baseboardView.setAlpha(0.9f);
        } else {
            finishLayout.setVisibility(View.GONE);
            headLayout.setVisibility(View.GONE);
            sureOrNot.setVisibility(View.VISIBLE);
            baseboardView.setAlpha(0.7f);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        sureOrNot.setVisibility(View.GONE);

        // The already-connected case moves the tutorial to page 4 and shows the dialog without
        // reconnecting.
        if (connectedSystem != null && device.equals(connectedSystem)) {
            int connectionStatus = systemService.status(connectedSystem);
            if (connectionStatus == 0) {
                subwooferPicker.setCurrentPage(4);
                dialog.setContentView(view);
                dialog.show();
                return;
            }
        }

        systemService.disconnectToSystem(connectedSystem);
        systemService.closeSystem(connectedSystem);
        // The new connection waits 1000 ms after the disconnect, and systemConnected is cleared
        // right after connectToSystem is called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectToSystem(device);
                systemService.stopScanSystems();
                systemConnected = false;
            }
        }, 1000);
    }

    /**
     * Shows the lock message without wiring any buttons; it is posted after lockDisconnectRunnable
     * when the device reports value 1 for BTLockPair.
     */
    public void showLockedDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout headLayout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finishLayout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finishLayout.setVisibility(View.GONE);
        headLayout.setVisibility(View.GONE);
        TextView desTV = (TextView) window.findViewById(R.id.textView_dialog_description);
        desTV.setVisibility(View.VISIBLE);
        desTV.setText("This device is locked");
        TextView titleTV = (TextView) window.findViewById(R.id.textView_dialog_title);
        titleTV.setText("BLUETOOTH LOCK");
    }

    /**
     * Confirms leaving auto EQ; "yes" restores the stored settings, selects tab 0, drops the
     * room-fix cache for the device and deletes its cached recordings, so a connected system is
     * required.
     */
    public void showExitDorreLinDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout sureOrNot = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout headLayout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finishLayout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finishLayout.setVisibility(View.GONE);
        headLayout.setVisibility(View.GONE);
        sureOrNot.setVisibility(View.VISIBLE);
        TextView desTV = (TextView) window.findViewById(R.id.textView_dialog_description);
        desTV.setVisibility(View.VISIBLE);
        desTV.setText(R.string.exit_auto_eq_warning_message);
        TextView titleTV = (TextView) window.findViewById(R.id.textView_dialog_title);
        titleTV.setText(R.string.exit_auto_eq_warning_title);

        TextView yes = (TextView) window.findViewById(R.id.tv_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                restoreUserSettings();
                tabController.onMenuSelected(0);
                RoomFixCache.removeRoomFixConfig(getApplicationContext(), getConnectedSystem().deviceAddress);
                loadCachedRecordings();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Acme Auto Eq has been interrupted", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        TextView no = (TextView) window.findViewById(R.id.tv_no);
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Same as showExitDorreLinDialog, but reselects the current tab instead of home.
     */
    public void showExitDorreLinDialogForTab() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout sureOrNot = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout headLayout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finishLayout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finishLayout.setVisibility(View.GONE);
        headLayout.setVisibility(View.GONE);
        sureOrNot.setVisibility(View.VISIBLE);
        TextView desTV = (TextView) window.findViewById(R.id.textView_dialog_description);
        desTV.setVisibility(View.VISIBLE);
        desTV.setText(R.string.exit_auto_eq_warning_message);
        TextView titleTV = (TextView) window.findViewById(R.id.textView_dialog_title);
        titleTV.setText(R.string.exit_auto_eq_warning_title);

        TextView yes = (TextView) window.findViewById(R.id.tv_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                restoreUserSettings();
                tabController.onMenuSelected(MenuManager.getInstance().selectedIndex);
                RoomFixCache.removeRoomFixConfig(getApplicationContext(), getConnectedSystem().deviceAddress);
                loadCachedRecordings();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Acme Auto Eq has been interrupted", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        TextView no = (TextView) window.findViewById(R.id.tv_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }


    /**
     * Shows the Bluetooth-off message with buttons to open Bluetooth settings or close.
     */
    public void showBluetoothOffDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout sureOrNot = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout headLayout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finishLayout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finishLayout.setVisibility(View.GONE);
        headLayout.setVisibility(View.GONE);
        sureOrNot.setVisibility(View.VISIBLE);
        TextView desTV = (TextView) window.findViewById(R.id.textView_dialog_description);
        desTV.setVisibility(View.VISIBLE);
        desTV.setText("Please turn on Bluetooth in your device settings");
        TextView titleTV = (TextView) window.findViewById(R.id.textView_dialog_title);
        titleTV.setText("BLUETOOTH IS NOT ENABLED");

        TextView yes = (TextView) window.findViewById(R.id.tv_yes);
        yes.setText("Settings");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openBluetoothSettings();
            }
        });

        TextView no = (TextView) window.findViewById(R.id.tv_no);
        no.setText("Close");
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    private void openBluetoothSettings() {

        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * The title text depends on the API level, and both buttons call requestLocationPermission,
     * though "no" is hidden.
     */
    private void showPermissionDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout sureOrNot = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout headLayout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finishLayout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finishLayout.setVisibility(View.GONE);
        headLayout.setVisibility(View.GONE);
        sureOrNot.setVisibility(View.VISIBLE);
        TextView desTV = (TextView) window.findViewById(R.id.textView_dialog_description);
        desTV.setVisibility(View.VISIBLE);
        desTV.setText("");
        desTV.setVisibility(View.GONE);
        TextView titleTV = (TextView) window.findViewById(R.id.textView_dialog_title);
        String permissionTxt = getString(R.string.permission_desc);
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            permissionTxt = getString(R.string.permission_desc_s);
        }
        titleTV.setText(permissionTxt);
        titleTV.setTextSize(15f);
        TextView yes = (TextView) window.findViewById(R.id.tv_yes);
        yes.setText("OK");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
                dialog.cancel();
            }
        });

        TextView no = (TextView) window.findViewById(R.id.tv_no);
        no.setVisibility(View.GONE);
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestLocationPermission();
                dialog.cancel();
            }
        });
    }

    /**
     * Lays out the tutorial for three states: setup running with the list closed shows step one
     * and locks the menu, setup completed hides only the close text, and no setup removes the
     * overlay and re-enables the controls.
     */
    private void updateSubwooferTutorial() {
        if (subwooferSetupMode) {
            if (!setupCompleted) {
                if (addButton.getVisibility() == View.GONE) {
                    BitmapUtil.setTutorialLayouts(true, subTutArrow1Layout, subwooferCloseText, subselectPicLayout, baseboardView);
                    subTutArrow2Layout.setVisibility(View.GONE);
                    subwooferPicker.setCurrentPage(1);
                    menuButton.setEnabled(false);
                    baseboardView.setEnabled(false);
                    baseboardView.setAlpha(0.9f);
                    int[] location = new int[2];
                    pushDownButton.getLocationOnScreen(location);
                    // The first arrow's width reaches 1.5 times the push-down button's width past
                    // its left edge, and its height is two thirds of the screen; a button at x =
                    // 900 and 60 px wide on a 2400 px screen gives 990 by 1600.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(location[0] + (int) (pushDownButton.getWidth() * 1.5),
                            AnalyticsTracker.getScreenHeight() * 2 / 3);
                    subTutArrow1Layout.setLayoutParams(params);
                    waitingView.setAlpha(0.9f);
                }
            } else {
                subwooferCloseText.setVisibility(View.GONE);
            }
        } else {
            // Outside setup the baseboard follows the add button's visibility, so it stays only
            // while the list is open.
            BitmapUtil.setTutorialLayouts(false, subTutArrow1Layout, subTutArrow2Layout, subselectPicLayout);
            if (addButton.getVisibility() == View.VISIBLE) {
                baseboardView.setVisibility(View.VISIBLE);
            } else {
                baseboardView.setVisibility(View.GONE);
            }
            subwooferPicker.setCurrentPage(1);
            menuButton.setEnabled(true);
            baseboardView.setEnabled(true);
            baseboardView.setAlpha(0.7f);
            waitingView.setAlpha(0.9f);
            subwooferCloseText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the picker first, then checks permissions and location; a missing piece shows the
     * permission dialog or starts the location flow.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            openSystemPicker();

            // Up to API 30 the location permission (code 901) is checked; from API 31 on, code
            // 902.
            if (android.os.Build.VERSION.SDK_INT <= 30) {            //首次启动权限赋权
                if (!hasPermission(901)) {
                    //未赋予权限
                    permissionRequested = true;
                    showPermissionDialog();
                } else {
                    //已经赋权
                    //检查locationEnable
                    if (BitmapUtil.locationEnabled(currentActivity.getApplicationContext())) {
                        requestLocationPermission();
                    } else {
                        permissionRequested = true;
                        // onResume is called directly to reuse its permissionRequested check,
                        // which runs checkLocationAndScan right away.
                        onResume();
                    }
                }
            } else {            //首次启动权限赋权
                if (!hasPermission(902)) {
                    //未赋予权限
                    showPermissionDialog();
                } else {
                    //已经赋权
                    //检查locationEnable
                    if (BitmapUtil.locationEnabled(currentActivity.getApplicationContext())) {
                        requestLocationPermission();
                    } else {
                        // On API 31 and later permissionRequested is not set first, so this call
                        // only redraws the tutorial.
                        onResume();
                    }
                }
            }

        }
    };

    /**
     * The title, push-down arrow and baseboard all open the list, or close it when it is already
     * open; in setup mode the tutorial arrow follows.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("robin", "点击了头");

            toggleDeviceList(true);
            if (subwooferSetupMode) {
                showTutorialArrow();
                baseboardView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * While unsaved auto EQ changes exist, the home button asks for confirmation before going to
     * tab 0.
     */
    private View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("MainActivity", "home on click!");
            if (AppConstants.isSaved) {
                showExitDorreLinDialog();
            } else
                tabController.onMenuSelected(0);
        }
    };

    /**
     * Opening the menu closes the device list.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuView.setMenuVisible(true);
            toggleDeviceList(false);
        }
    };

    @Override
    public void didConnectionStateChanged(final TASystem system, final int oldStatus) {
        if (system != null && system.deviceName != null && system.deviceAddress != null) {
            Log.d("MainActivity", "didConnectionStateChanged:name=" + system.deviceName + "; address=" + system.deviceAddress + "; status=" + oldStatus);
            // Uppercased to match didDiscoverSystem, which uppercases names as they arrive.
            system.deviceName = system.deviceName.toUpperCase();
        }

        if (oldStatus == 0) {
            // These per-connection values are reset before initialisation. tuning stays 20
            // until a Turning value arrives.
            AppConstants.upgradeRequired = false;
            AppConstants.tuning = 20;
            // A discovered entry with the same address gives its name to the connected system.
            for (TASystem device : discoveredSystems) {
                if (device != null && device.deviceAddress != null && device.deviceAddress.equals(system.deviceAddress)) {
                    system.deviceName = device.deviceName;
                }
            }
            // Encoder flags are cleared for the new link; vgdDevice is set again when ProductName
            // arrives.
            PacketEncoder.vgdDevice = false;
            PacketEncoder.encodingReady = false;
            pendingSystem = system;
            systemService.stopScanSystems();
            handler.postDelayed(nameSyncRunnable, 5000);
            // Persisted before connectedSystem is assigned; this also clears connectInProgress.
            saveConnectedSystem(system);
            connectedSystem = system;
            targetSystem = system;
            FirmwareUpdateManager.getInstance().updateConnectedSystem(connectedSystem);
            // The pending timeout is cancelled; later init steps re-arm it, and it then only hides
            // the waiting view.
            handler.removeCallbacks(connectTimeoutRunnable);
            // View updates and the connected flag run on the main-looper handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionIcon.setImageResource(R.drawable.connection_bt);
                    systemConnected = true;
                    handler.postDelayed(hideWaitingRunnable, 15000);
                    //仅仅显示设备名称
                    titleText.setText(connectedSystem.deviceName);
                    titleText.setVisibility(View.VISIBLE);
                    // An empty name falls back to the last shown name.
                    if (titleText.getText().length() < 1) {
                        titleText.setText(lastDeviceName);
                    }
                    // From now on Bluetooth state changes use the disconnect and reconnect
                    // runnables.
                    initialScan = false;
                    tabController.attachSystem(connectedSystem);
                    tabController.reloadItems();
                    menuView.setMenuVisible(false);
                    TASystem dev = connectedSystem;
                    // After 600 ms, a system for which isFirmwareUpdateSupported(system, false)
                    // holds goes to menu item 12; otherwise stored firmware records are cleared
                    // and initialisation starts with Feature.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (FirmwareUpdateManager.isFirmwareUpdateSupported(system, false)) {
                                connectionIcon.setImageResource(R.drawable.connection_bt_sub);
                                if (tabController.getSelectedId() != 12) {
                                    tabController.onMenuSelected(12);
                                    waitingView.setVisibility(View.VISIBLE);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitingView.setVisibility(View.GONE);
                                        }
                                    }, 1500);
                                    // The notification waits 100 ms so the page switch happens
                                    // first.
                                    if (FirmwareUpdateManager.isFirmwareUpdateSupported(system, true)) {
                                        // 延时100毫秒，先切换页面再发送通知
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                NotificationCenter.post(TAPlatformManager.ObserverKey.DEVICE_CONNECTION.getKeyName(), 0);
                                            }
                                        }, 100);
                                    }
                                }
                            } else {
                                if (FirmwareUpdateManager.isFirmwareUpdateSupported(system, true)) {
                                    FirmwareUpdateManager.removeDfuRecord(system);
                                }
                                FirmwareUpdateManager.removeInterruptedPowerCycle(system);
                                connectionIcon.setImageResource(R.drawable.connection_bt_sub);
                                // The chained assignment sets both flags to FALSE.
                                AppConstants.cacheFlagB = AppConstants.cacheFlagA = Boolean.FALSE;
                                // Re-armed while connected, so when it runs it only hides the
                                // waiting view.
                                handler.postDelayed(connectTimeoutRunnable, connectTimeoutMillis);
                                pendingProperties.add(TAPropertyType.Feature);
                                sendNextInitProperty();
                            }
                            firstLoadPending = false;
                            // On tab 0, micReady is true for 5000 ms after connecting.
                            if (MenuManager.getInstance().getSelectedId() == 0) {
                                AppConstants.micReady = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppConstants.micReady = false;
                                    }
                                }, 5000);
                            }
                        }
                    }, 600);
                    // Stored after every connect, so initViews no longer opens the subwoofer
                    // screen.
                    SharedPrefs.putBoolean(getString(R.string.setting_config_sub), true);
                    AnalyticsTracker.logAction("BLE", AppConstants.connectLabel, "", null);
                }
            });

        } else if (oldStatus == 1) {
            // Status 1 path: hides the banner, clears session and flags, detaches the fragment,
            // disconnects and restarts scanning after 2000 ms.
            showUpdateBanner(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppConstants.currentSession = null;
                    // dorreLinSettings must be non-null at disconnect, because reset() is called
                    // without a check.
                    AppConstants.dorreLinSettings.reset();
                    waitingView.setVisibility(View.GONE);
                    connectionIcon.setImageResource(R.drawable.connection_bt);
                    systemConnected = false;
                    connectedSystem = null;
                    tabController.detachFragment();
                    systemService.disconnectToSystem(system);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            systemService.startScanSystems();
                        }
                    }, 2000);
                }
            });
            Log.d("MainActivity", "BT Adapter state:" + bluetoothAdapter.getState());
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

        }

        // Errors are logged only while the adapter is on, so failures caused by Bluetooth being
        // off are not reported.
        switch (oldStatus) {
            case 3:
                if (bluetoothAdapter.isEnabled()) {
                    AnalyticsTracker.logAction("Error", "Write", String.valueOf(oldStatus), null);
                }
                break;

            case 5:
                if (bluetoothAdapter.isEnabled()) {
                    AnalyticsTracker.logAction("Error", "Connect", String.valueOf(oldStatus), null);
                }
                break;

            case 7:
                if (bluetoothAdapter.isEnabled()) {
                    AnalyticsTracker.logAction("Error", "Disconnect", String.valueOf(oldStatus), null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Once none of the four preset config types is queued, the stored preset config for this
     * device is removed, so a restore is applied once.
     */
    @Override
    public void didWrite17UltraPresetProperty(TASystem system, HashMap<TAPropertyType, Object> propertyList) {

        Log.e("Robin", "didWrite17UltraPresetProperty(TASystem taSystem, HashMap<TAPropertyType, Object> hashMap)");
        if (!pendingProperties.contains(TAPropertyType.Preset1Config) && !pendingProperties.contains(TAPropertyType.Preset2Config) && !pendingProperties.contains(TAPropertyType.Preset3Config) && !pendingProperties.contains(TAPropertyType.CurrentPresetConfig)) {
            PresetConfigStore.removePresetByMac(getApplicationContext(), getConnectedSystem().deviceAddress);
        }

    }

    /**
     * Only logs; preset values read back are not used here.
     */
    @Override
    public void didRead17UltraPresetProperty(TASystem system, HashMap<TAPropertyType, Object> propertyList) {

        Log.e("Robin", "public void didRead17UltraPresetProperty(TASystem taSystem, HashMap<TAPropertyType, Object> hashMap)");
    }


    /**
     * Uppercases the name, renames existing entries with the same address, adds unseen systems and
     * broadcasts them, then auto-connects when nothing is connected, no attempt is showing and the
     * address is the last connected one.
     */
    @Override
    public void didDiscoverSystem(final TASystem system, final int issi) {
        Log.e("MainActivity", "didDiscoverSystem:name=" + system.deviceName + "; address=" + system.deviceAddress + "; issi=" + issi);

        system.deviceName = system.deviceName.toUpperCase();

        final TASystem s = system;
        // Shares the lock with openSystemPicker so the picker never copies the list halfway
        // through an update.
        synchronized (discoveredSystems) {
            for (int i = 0; i < discoveredSystems.size(); i++) {
                if (discoveredSystems.get(i).deviceAddress.equals(system.deviceAddress)) {
                    if (!discoveredSystems.get(i).deviceName.equals(system.deviceName)) {
                        discoveredSystems.get(i).deviceName = system.deviceName;

                        systemListAdapter.notifyDataSetChanged();
                    }
                }
            }

            // contains uses TASystem.equals to decide whether the system is new.
            if (!discoveredSystems.contains(s)) {
                discoveredSystems.add(s);
                Intent intent = new Intent("ACTION_DISCOVERED_NEW_DEVICE");
                // The index is the position of the new entry in discoveredSystems.
                intent.putExtra("EXTRA_KEY_INDEX", discoveredSystems.size() - 1);
                intent.putExtra("EXTRA_KEY_NAME", s.deviceName);
                sendBroadcast(intent);
                systemListAdapter.notifyDataSetChanged(); // Or refresh the ListView...
            }

            // Auto-connect is skipped while the waiting overlay shows, which means another attempt
            // is running.
            if (connectedSystem == null && !(waitingView.getVisibility() == View.VISIBLE) && wasEverConnected(system)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the post runs, since Bluetooth or the foreground
                        // state may have changed.
                        if (bluetoothAdapter.isEnabled() && BitmapUtil.isAppForeground(currentActivity)) {
                            connectToSystem(system);
                        }
                    }
                });
            }
        }
    }


    /**
     * Main reply handler. It notes whether the reply answers a queued type, restores
     * connectedSystem, copies settings into AppConstants, handles one of Feature, FactoryReset,
     * ProductName, PresetChange, OtaVersion or BTLockPair, removes the answered type and either
     * sends the next request or finishes initialisation.
     */
    @Override
    public void didUpdateEqualizer(TASystem system, HashMap<TAPropertyType, Object> propertyList) {
        Log.e("Robin", "有callback====》");
        boolean isApp = false;
        // isApp is true when any key in the reply is still queued, which marks a reply to an
        // initialisation request.
        for (TAPropertyType touch : propertyList.keySet()) {
            if (pendingProperties.contains(touch)) {
                Log.d("MatchFound", "相同的 TAPropertyType: " + touch);
                isApp = true;
                break;
            }
        }


        for (Object i : propertyList.keySet()) {
            System.out.println(i);
        }

        // Undoes a timeout that nulled connectedSystem, since the reply proves the link is up.
        connectedSystem = pendingSystem;
        systemService.stopScanSystems();

        if (connectedSystem != null && system.equals(connectedSystem)) {
            // sessionActive lets the next reply fill the settings; it is cleared even when the
            // reply lacks the required keys.
            if (AppConstants.sessionActive) {

                AppConstants.sessionActive = false;
                if (propertyList.containsKey(TAPropertyType.Volume) && propertyList.containsKey(TAPropertyType.Phase) && propertyList.containsKey(TAPropertyType.Polarity)
                        && propertyList.containsKey(TAPropertyType.LPOnOff) && propertyList.containsKey(TAPropertyType.LowPassSlope) && propertyList.containsKey(TAPropertyType.RGCOnOff)
                        && propertyList.containsKey(TAPropertyType.RGCFreq) && propertyList.containsKey(TAPropertyType.RGCSlope) && propertyList.containsKey(TAPropertyType.PEQ1OnOff)
                        && propertyList.containsKey(TAPropertyType.PEQ2OnOff) && propertyList.containsKey(TAPropertyType.PEQ3OnOff)
                        && propertyList.containsKey(TAPropertyType.EQ1Freq) && propertyList.containsKey(TAPropertyType.EQ2Freq) && propertyList.containsKey(TAPropertyType.EQ3Freq)
                        && propertyList.containsKey(TAPropertyType.EQ1Boost) && propertyList.containsKey(TAPropertyType.EQ2Boost) && propertyList.containsKey(TAPropertyType.EQ3Boost)
                        && propertyList.containsKey(TAPropertyType.EQ1QFactor) && propertyList.containsKey(TAPropertyType.EQ2QFactor) && propertyList.containsKey(TAPropertyType.EQ3QFactor)) {

                    // Casting an Object to short unboxes a Short and throws for any other type.
                    // Raw values are tenths: integer division turns a raw frequency of 805 into
                    // 80, while boost and Q divide by 10.0f, so -35 becomes -3.5.
                    AppConstants.lpfOn = ((short) propertyList.get(TAPropertyType.LPOnOff)) == 10;
                    AppConstants.lpfFreq = ((short) propertyList.get(TAPropertyType.LowPassFreq)) / 10;
                    AppConstants.lpfSlope = ((short) propertyList.get(TAPropertyType.LowPassSlope)) / 10;
                    AppConstants.phase = ((short) propertyList.get(TAPropertyType.Phase)) / 10;
                    AppConstants.polarityPositive = ((short) propertyList.get(TAPropertyType.Polarity)) == TACommonDefinitions.kPolarityPositive.intValue();
                    AppConstants.rgcOn = ((short) propertyList.get(TAPropertyType.RGCOnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.rgcFreq = ((short) propertyList.get(TAPropertyType.RGCFreq)) / 10;
                    AppConstants.rgcSlope = ((short) propertyList.get(TAPropertyType.RGCSlope)) / 10;
                    AppConstants.peqOn[0] = ((short) propertyList.get(TAPropertyType.PEQ1OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.peqFreq[0] = ((short) propertyList.get(TAPropertyType.EQ1Freq)) / 10;
                    AppConstants.peqBoost[0] = ((short) propertyList.get(TAPropertyType.EQ1Boost)) / 10.0f;
                    AppConstants.peqQFactor[0] = ((short) propertyList.get(TAPropertyType.EQ1QFactor)) / 10.0f;
                    AppConstants.peqOn[1] = ((short) propertyList.get(TAPropertyType.PEQ2OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.peqFreq[1] = ((short) propertyList.get(TAPropertyType.EQ2Freq)) / 10;
                    AppConstants.peqBoost[1] = ((short) propertyList.get(TAPropertyType.EQ2Boost)) / 10.0f;
                    AppConstants.peqQFactor[1] = ((short) propertyList.get(TAPropertyType.EQ2QFactor)) / 10.0f;
                    AppConstants.peqOn[2] = ((short) propertyList.get(TAPropertyType.PEQ3OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.peqFreq[2] = ((short) propertyList.get(TAPropertyType.EQ3Freq)) / 10;
                    AppConstants.peqBoost[2] = ((short) propertyList.get(TAPropertyType.EQ3Boost)) / 10.0f;
                    AppConstants.peqQFactor[2] = ((short) propertyList.get(TAPropertyType.EQ3QFactor)) / 10.0f;
                    AppConstants.volume = ((short) propertyList.get(TAPropertyType.Volume)) / 10;
                    // Filters 4 to 6 are optional; when a filter's on/off key is present, its
                    // frequency, boost and Q keys must be present too.
                    if (propertyList.get(TAPropertyType.PEQ4OnOff) != null) {
                        AppConstants.peqOn[3] = ((short) propertyList.get(TAPropertyType.PEQ4OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                        AppConstants.peqFreq[3] = ((short) propertyList.get(TAPropertyType.EQ4Freq)) / 10;
                        AppConstants.peqBoost[3] = ((short) propertyList.get(TAPropertyType.EQ4Boost)) / 10.0f;
                        AppConstants.peqQFactor[3] = ((short) propertyList.get(TAPropertyType.EQ4QFactor)) / 10.0f;
                    }
                    if (propertyList.get(TAPropertyType.PEQ5OnOff) != null) {
                        AppConstants.peqOn[4] = ((short) propertyList.get(TAPropertyType.PEQ5OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                        AppConstants.peqFreq[4] = ((short) propertyList.get(TAPropertyType.EQ5Freq)) / 10;
                        AppConstants.peqBoost[4] = ((short) propertyList.get(TAPropertyType.EQ5Boost)) / 10.0f;
                        AppConstants.peqQFactor[4] = ((short) propertyList.get(TAPropertyType.EQ5QFactor)) / 10.0f;
                    }
                    if (propertyList.get(TAPropertyType.PEQ6OnOff) != null) {
                        AppConstants.peqOn[5] = ((short) propertyList.get(TAPropertyType.PEQ6OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                        AppConstants.peqFreq[5] = ((short) propertyList.get(TAPropertyType.EQ6Freq)) / 10;
                        AppConstants.peqBoost[5] = ((short) propertyList.get(TAPropertyType.EQ6Boost)) / 10.0f;
                        AppConstants.peqQFactor[5] = ((short) propertyList.get(TAPropertyType.EQ6QFactor)) / 10.0f;
                    }
                    if (propertyList.get(TAPropertyType.Turning) != null) {
                        AppConstants.tuning = ((short) propertyList.get(TAPropertyType.Turning)) / 10;
                    }
                    // Remembers the active preset number for this device address.
                    if (connectedSystem != null)
                        PresetStore.savePreset(getApplicationContext(), connectedSystem.deviceAddress, AppConstants.presetMode);
                }

            } else if (propertyList.containsKey(TAPropertyType.PresetChange) && propertyList.containsKey(TAPropertyType.PEQ1OnOff)) {

                // The remote value is shifted by 20528, so a raw 20529 gives preset 1; results
                // outside 1 to 3 are ignored.
                int preset = ((short) propertyList.get(TAPropertyType.PresetChange)) - 20528;
                Log.e("Kit", "Remote Control: " + preset);
                if (preset >= 1 && preset <= 3) {
                    AppConstants.presetMode = preset;
                    AppConstants.lpfOn = ((short) propertyList.get(TAPropertyType.LPOnOff)) == 10;
                    AppConstants.lpfFreq = ((short) propertyList.get(TAPropertyType.LowPassFreq)) / 10;
                    AppConstants.lpfSlope = ((short) propertyList.get(TAPropertyType.LowPassSlope)) / 10;
                    AppConstants.phase = ((short) propertyList.get(TAPropertyType.Phase)) / 10;
                    AppConstants.polarityPositive = ((short) propertyList.get(TAPropertyType.Polarity)) == TACommonDefinitions.kPolarityPositive.intValue();
                    AppConstants.rgcOn = ((short) propertyList.get(TAPropertyType.RGCOnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.rgcFreq = ((short) propertyList.get(TAPropertyType.RGCFreq)) / 10;
                    AppConstants.rgcSlope = ((short) propertyList.get(TAPropertyType.RGCSlope)) / 10;
                    AppConstants.peqOn[0] = ((short) propertyList.get(TAPropertyType.PEQ1OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.peqFreq[0] = ((short) propertyList.get(TAPropertyType.EQ1Freq)) / 10;
                    AppConstants.peqBoost[0] = ((short) propertyList.get(TAPropertyType.EQ1Boost)) / 10.0f;
                    AppConstants.peqQFactor[0] = ((short) propertyList.get(TAPropertyType.EQ1QFactor)) / 10.0f;
                    AppConstants.peqOn[1] = ((short) propertyList.get(TAPropertyType.PEQ2OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.peqFreq[1] = ((short) propertyList.get(TAPropertyType.EQ2Freq)) / 10;
                    AppConstants.peqBoost[1] = ((short) propertyList.get(TAPropertyType.EQ2Boost)) / 10.0f;
                    AppConstants.peqQFactor[1] = ((short) propertyList.get(TAPropertyType.EQ2QFactor)) / 10.0f;
                    AppConstants.peqOn[2] = ((short) propertyList.get(TAPropertyType.PEQ3OnOff)) == TACommonDefinitions.kSettingOn.intValue();
                    AppConstants.peqFreq[2] = ((short) propertyList.get(TAPropertyType.EQ3Freq)) / 10;
                    AppConstants.peqBoost[2] = ((short) propertyList.get(TAPropertyType.EQ3Boost)) / 10.0f;
                    AppConstants.peqQFactor[2] = ((short) propertyList.get(TAPropertyType.EQ3QFactor)) / 10.0f;
                    AppConstants.volume = ((short) propertyList.get(TAPropertyType.Volume)) / 10;
                    if (propertyList.get(TAPropertyType.Turning) != null) {
                        AppConstants.tuning = ((short) propertyList.get(TAPropertyType.Turning)) / 10;
                    }

                    if (connectedSystem != null)
                        PresetStore.savePreset(getApplicationContext(), connectedSystem.deviceAddress, AppConstants.presetMode);

                }
            }

            if (propertyList.containsKey(TAPropertyType.Feature)) {
                // Processed 10 ms later on the handler. Every visibility flag is reset to 0
                // (View.VISIBLE) and then hidden (8, View.GONE) for features the device lacks.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingProperties.remove(TAPropertyType.Feature);
                        AppConstants.brightnessVisibility = 0;
                        AppConstants.displayVisibility = 0;
                        AppConstants.timeoutVisibility = 0;
                        AppConstants.systemSettingsVisibility = 0;
                        AppConstants.displayOnVisibility = 0;
                        AppConstants.lockVisibility = 0;
                        AppConstants.tuningExtVisibility = 0;
                        AppConstants.btLockVisibility = 0;
                        AppConstants.btLockPairVisibility = 0;
                        AppConstants.otaVisibility = 0;
                        // Room-fix visibility starts from the build configuration before the
                        // device's features are applied.
                        AppConstants.roomFixVisibility = AppBuildConfigType.getCurrent().shouldDisplayRoomFix() ? 0 : 8;
                        AppConstants.powerModeAutoDefault = false;
                        AppConstants.tuningEnabled = true;
                        Set<TAPSystemFeatureType> features = TAPSystemFeatureType.availableFeatures(propertyList);
                        AppConstants.dorreLinSettings.applyFeatures(features);
                        // The value must be a String; the comma list after the first ";" holds
                        // feature ids, and a value without ";" skips the per-feature pass.
                        String[] featureParts = ((String) propertyList.get(TAPropertyType.Feature)).split(";");
                        if (featureParts.length > 1) {
                            String[] featureIds = featureParts[1].split(",");
                            // Constants are walked in declaration order, and index equals each
                            // one's ordinal, so id 8 marks RGC_ID as supported.
                            FeatrueType[] featureTypes = FeatrueType.values();
                            int index = 0;
                            for (FeatrueType featureType : featureTypes) {
                                boolean supported = false;
                                for (int i = 0; i < featureIds.length; i++) {
                                    // Each id is parsed once per constant; a non-numeric id throws
                                    // NumberFormatException.
                                    int featureId = Integer.parseInt(featureIds[i]);
                                    if (index == featureId) {
                                        supported = true;
                                    }
                                    // 负数 ID 表示需要移除/启用的扩展特性
                                    if (featureType.ordinal() > FeatrueType.FEATURE_ID_REMOVE_LOCK.ordinal() - 1) {
                                        if (featureType.equals(FeatrueType.FEATURE_ID_REMOVE_LOCK) && featureId == -128) {
                                            AppConstants.lockVisibility = 8;
                                            // System settings are hidden only when display,
                                            // timeout, lock and brightness are all hidden; those
                                            // three ordinals come before REMOVE_LOCK, so their
                                            // flags are already set here.
                                            if (AppConstants.displayVisibility == 8 && AppConstants.timeoutVisibility == 8 && AppConstants.lockVisibility == 8 && AppConstants.brightnessVisibility == 8) {
                                                AppConstants.systemSettingsVisibility = 8;
                                            } else {
                                                AppConstants.systemSettingsVisibility = 0;
                                            }
                                        } else if (featureType.equals(FeatrueType.FEATURE_ID_REMOVE_DISPLAY_ON) && featureId == -127) {
                                            AppConstants.displayOnVisibility = 8;
                                            Log.e("Robin", "FEATURE_ID_REMOVE_DISPLAY_ON");
                                        } else if (featureType.equals(FeatrueType.FEATURE_ID_REMOVE_TUNING_EXT) && featureId == -126) {
                                            AppConstants.tuningExtVisibility = 8;
                                        } else if (featureType.equals(FeatrueType.FEATURE_ID_POWER_MODE_AUTO_DEFAULT) && featureId == -125) {
                                            AppConstants.powerModeAutoDefault = true;
                                            Log.e("Robin", "FEATURE_ID_POWER_MODE_AUTO_DEFAULT");
                                        } else if (featureType.equals(FeatrueType.FEATURE_ID_DISPLAY_OTA) && featureId == -124) {
                                            Log.e("Robin", "FeatrueType.FEATURE_ID_DISPLAY_OTA");
                                        } else if (featureType.equals(FeatrueType.FEATURE_ID_RESTORE_PRESET) && featureId == -123) {
                                            Log.e("Robin", "FeatrueType.FEATURE_ID_RESTORE_PRESET");
                                            // Restoring presets sets the name at 20 ms, preset
                                            // names at 300, 500 and 700 ms, and queues the four
                                            // preset configs at 900 ms for sendNextInitProperty to
                                            // write.
                                            AppConstants.upgradeRequired = true;
                                            if (PresetConfigStore.hasPresetForMac(getApplicationContext(), getConnectedSystem().deviceAddress)) {
                                                Log.e("Robin", "PresetConfigUtil.checkPresetConfig(getApplicationContext()有东西");
                                                final PresetConfig presetConfig = PresetConfigStore.findPresetByMac(getApplicationContext(), getConnectedSystem().deviceAddress);
                                                Iterator keyIterator = presetConfig.getPresetSetting().keySet().iterator();
                                                while (keyIterator.hasNext()) {
                                                    Log.e("Robin", "PresetConfigUtil===>" + ((TAPropertyType) keyIterator.next()).name());
                                                }
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Map<TAPropertyType, Object> presetSetting = presetConfig.getPresetSetting();
                                                        if (presetSetting.containsKey(TAPropertyType.ModelNumber)) {
                                                            String deviceName = (String) presetConfig.getPresetSetting().get(TAPropertyType.ModelNumber);
                                                            Log.e("Robin", "恢复deviceName===》" + deviceName);
                                                            systemService.renameDevice(getConnectedSystem(), deviceName);
                                                            getConnectedSystem().deviceName = deviceName;
                                                            connectedSystem.deviceName = deviceName;
                                                            titleText.setText(deviceName);
                                                            // Cancels the name sync so the advertised name
                                                            // cannot overwrite the restored one.
                                                            handler.removeCallbacks(nameSyncRunnable);
                                                        }
                                                    }
                                                }, 20);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Map<TAPropertyType, Object> presetSetting = presetConfig.getPresetSetting();
                                                        if (presetSetting.containsKey(TAPropertyType.PresetName1)) {
                                                            Log.e("Robin", "恢复PresetName1===》");
                                                            systemService.writePresetName(getConnectedSystem(), 1, (String) presetConfig.getPresetSetting().get(TAPropertyType.PresetName1));
                                                        }
                                                    }
                                                }, 300);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.e("Robin", "恢复PresetName2===》");
                                                        Map<TAPropertyType, Object> presetSetting = presetConfig.getPresetSetting();
                                                        if (presetSetting.containsKey(TAPropertyType.PresetName2)) {
                                                            systemService.writePresetName(getConnectedSystem(), 2, (String) presetConfig.getPresetSetting().get(TAPropertyType.PresetName2));
                                                        }
                                                    }
                                                }, 500);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Map<TAPropertyType, Object> presetSetting = presetConfig.getPresetSetting();
                                                        if (presetSetting.containsKey(TAPropertyType.PresetName3)) {
                                                            Log.e("Robin", "恢复PresetName3===》");
                                                            systemService.writePresetName(getConnectedSystem(), 3, (String) presetConfig.getPresetSetting().get(TAPropertyType.PresetName3));
                                                        }
                                                    }
                                                }, 700);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pendingProperties.add(TAPropertyType.Preset1Config);
                                                        pendingProperties.add(TAPropertyType.Preset2Config);
                                                        pendingProperties.add(TAPropertyType.Preset3Config);
                                                        pendingProperties.add(TAPropertyType.CurrentPresetConfig);
                                                    }
                                                }, 900);
                                            }
                                        }
                                    }
                                }
                                // 设备不支持的特性：隐藏对应菜单或设置项
                                if (!supported) {
                                    if (featureType.equals(FeatrueType.DISPLAY_ID)) {
                                        AppConstants.displayVisibility = 8;
                                    } else if (featureType.equals(FeatrueType.SYSTEM_TIMEOUT_ID)) {
                                        AppConstants.timeoutVisibility = 8;
                                    } else if (!featureType.equals(FeatrueType.SYSTEM_STANDBY_ID)) {
                                        if (featureType.equals(FeatrueType.LP_ID)) {
                                            tabController.removeItem(2);
                                        } else if (!featureType.equals(FeatrueType.HP_ID)
                                                && !featureType.equals(FeatrueType.PEQ1_ID)
                                                && !featureType.equals(FeatrueType.PEQ2_ID)
                                                && !featureType.equals(FeatrueType.PEQ3_ID)
                                                && !featureType.equals(FeatrueType.PEQ4_ID)
                                                && !featureType.equals(FeatrueType.PEQ5_ID)
                                                && !featureType.equals(FeatrueType.PEQ6_ID)) {
                                            if (featureType.equals(FeatrueType.RGC_ID)) {
                                                tabController.removeItem(6);
                                            } else if (featureType.equals(FeatrueType.PHASE_ID)) {
                                                tabController.removeItem(3);
                                            } else if (featureType.equals(FeatrueType.POLARITY_ID)) {
                                                tabController.removeItem(4);
                                            } else if (featureType.equals(FeatrueType.TURNNING_ID)) {
                                                tabController.removeItem(7);
                                                AppConstants.tuningEnabled = false;
                                                // If the removed tab is selected, the selection
                                                // moves to tab 0; for OTA and room EQ the switch
                                                // happens before removal.
                                                if (tabController.getSelectedId() == 7) {
                                                    tabController.onMenuSelected(0);
                                                }
                                            } else if (!featureType.equals(FeatrueType.VOLUME_ID)) {
                                                if (featureType.equals(FeatrueType.PRESET_NAME_ID)) {
                                                    tabController.removeItem(8);
                                                } else if (featureType.equals(FeatrueType.BRIGHTNESS_ID)) {
                                                    AppConstants.brightnessVisibility = 8;
                                                } else if (featureType.equals(FeatrueType.OTA_ID)) {
                                                    if (tabController.getSelectedId() == 12) {
                                                        tabController.onMenuSelected(0);
                                                    }
                                                    tabController.removeItem(12);
                                                    AppConstants.otaVisibility = 8;
                                                } else if (featureType.equals(FeatrueType.ROOM_EQ_ID)) {
                                                    if (tabController.getSelectedId() == 1) {
                                                        tabController.onMenuSelected(0);
                                                    }
                                                    tabController.removeItem(1);
                                                    AppConstants.roomFixVisibility = 8;
                                                } else if (featureType.equals(FeatrueType.BT_LOCK)) {
                                                    AppConstants.btLockVisibility = 8;
                                                    AppConstants.btLockPairVisibility = 8;
                                                    Log.e("robin", "f.equals(FeatrueType.BT_LOCK)");
                                                }
                                            }
                                        }
                                    }
                                }
                                // Kept equal to the ordinal of the current constant.
                                index++;
                            }
                        }
                        // 50 ms later: with the lock feature present, BTLockPair is queued, 500 ms
                        // later when a stored preset config exists; without it, initialisation
                        // continues directly with the basic properties.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppConstants.btLockVisibility == 0) {
                                    if (PresetConfigStore.hasPresetForMac(getApplicationContext(), getConnectedSystem().deviceAddress)) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!pendingProperties.contains(TAPropertyType.BTLockPair)) {
                                                    pendingProperties.add(TAPropertyType.BTLockPair);
                                                }
                                            }
                                        }, 500);
                                    } else {
                                        if (!pendingProperties.contains(TAPropertyType.BTLockPair)) {
                                            pendingProperties.add(TAPropertyType.BTLockPair);
                                        }
                                    }
                                } else {
                                    tabController.refreshMenu();
                                    waitingView.setVisibility(View.VISIBLE);
                                    connectionIcon.setImageResource(R.drawable.connection_bt_sub);
                                    // Re-armed while connected, so it only hides the waiting view
                                    // later.
                                    handler.postDelayed(connectTimeoutRunnable, connectTimeoutMillis);
                                    queueInitialProperties();
                                    sendNextInitProperty();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After 1000 ms the connect dialog shows in setup mode
                                            // or after a user switch, and the connected system
                                            // leaves the list.
                                            if ((subwooferSetupMode || pendingReconnect) && !RadioSelectDialog.dialogOpen) {
                                                showConnectDialog(getConnectedSystem());
                                            }
                                            pendingReconnect = false;
                                            discoveredSystems.remove(getConnectedSystem());
                                            systemListAdapter.notifyDataSetChanged();
                                        }
                                    }, 1000);
                                }
                            }
                        }, 50);
                    }
                }, 10);
            } else if (propertyList.containsKey(TAPropertyType.FactoryReset)) {

                // Result 4 schedules the fragment's label reset after 7000 ms.
                byte success = (byte) propertyList.get(TAPropertyType.FactoryReset);

                if (success == 4) {
                    MenuManager.getInstance().getFragment().scheduleLabelReset(7000);
                }
            } else if (propertyList.containsKey(TAPropertyType.ProductName)) {

                // Converts the name bytes to hex and back to text, which decodes them as UTF-8,
                // then starts the session under that brand name.
                pendingProperties.remove(TAPropertyType.ProductName);
                final byte[] name = (byte[]) propertyList.get(TAPropertyType.ProductName);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppConstants.startSession(AppConstants.brandName = hexToText(bytesToHex(name)));
                        Log.e("ProductInfo", AppConstants.currentSession.toString());
                        // Any name containing "VGD" switches the packet encoder flag.
                        if (AppConstants.brandName.contains("VGD"))
                            PacketEncoder.vgdDevice = true;
                        else PacketEncoder.vgdDevice = false;

                        // Auto room correction stays supported only when the product type passes
                        // ProductSupportChecker; otherwise tab 1 is removed, after leaving it if
                        // it is selected.
                        if (AppConstants.dorreLinSettings.getAutoRoomCorrectionSupported()) {
                            if (ProductSupportChecker.isSupported(AppConstants.currentSession.getProductType())) {
                                AppConstants.dorreLinSettings.setAutoRoomCorrectionSupported(true);
                                AppConstants.roomFixVisibility = View.VISIBLE;
                            } else {
                                AppConstants.dorreLinSettings.setAutoRoomCorrectionSupported(false);
                                if (tabController.getSelectedId() == 1)
                                    tabController.onMenuSelected(0);
                                tabController.removeItem(1);
                                AppConstants.roomFixVisibility = View.GONE;
                            }
                            tabController.refreshMenu();
                        }

                    }
                });

            } else if (propertyList.containsKey(TAPropertyType.PresetChange)) {

                if (AppConstants.dorreLinSettings != null && AppConstants.dorreLinSettings.getAutoRoomCorrectionSupported()) {
                    tabController.refreshMenu();
                } else {
                    // Without auto room correction the value is formatted as four hex digits and
                    // decoded, so 20530 gives "5032", then "P2", and preset 2.
                    String name = String.format(Locale.US, "%04x", Integer.parseInt(String.valueOf(((short) propertyList.get(TAPropertyType.PresetChange))))).toUpperCase();
                    name = hexToText(name);
                    if (name.contains("P1")) {
                        AppConstants.presetMode = 1;
                    } else if (name.contains("P2")) {
                        AppConstants.presetMode = 2;
                    } else if (name.contains("P3")) {
                        AppConstants.presetMode = 3;
                    }
                    // Stores the preset and flags that a preset change was read.
                    SharedPrefs.putInt(presetNumberKey, AppConstants.presetMode);
                    SharedPrefs.putBoolean(presetChangeKey, true);
                    tabController.refreshMenu();
                }
            } else if (propertyList.containsKey(TAPropertyType.OtaVersion)) {
                // The version bytes are turned into hex and then into UTF-8 text before being
                // stored.
                byte[] otaVersionData = (byte[]) propertyList.get(TAPropertyType.OtaVersion);
                String otaVersion = OtaFrameCodec.hexToUtf8(ByteDecoder.toHex(otaVersionData));
                AppConstants.firmwareVersion = otaVersion;
                if (AppConstants.currentSession != null) {
                    AppConstants.currentSession.updateFirmwareVersion(otaVersion);
                }
                // Outside menu item 12 a firmware check runs; on it, the version is passed to the
                // page through the notification.
                if (tabController.getSelectedId() != 12)
                    checkFirmwareUpdate();
                else {
                    NotificationCenter.post("retrieve-version-complete-after-dfu", otaVersion);
                }


            } else if (propertyList.containsKey(TAPropertyType.BTLockPair) && !AppConstants.btLockPairPending) {
                byte bt_lock_value = (byte) propertyList.get(TAPropertyType.BTLockPair);
                Log.e("Robin", "bt lock pair =====>" + bt_lock_value + "BTLOCK===>" + AppConstants.btLock);
                if (bt_lock_value == 1) {
                    forgetSystem(system);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            waitingView.setVisibility(View.GONE);


                        }
                    });
                    handler.post(lockDisconnectRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLockedDialog();
                        }
                    });

                } else {
                    // Any other value continues initialisation with the basic properties; they are
                    // sent by the reply-driven step below or by the resend timer.
                    tabController.refreshMenu();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((subwooferSetupMode || pendingReconnect) && !RadioSelectDialog.dialogOpen) {

                                showConnectDialog(getConnectedSystem());
                            }
                            pendingReconnect = false;
                            discoveredSystems.remove(getConnectedSystem());
                            systemListAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            waitingView.setVisibility(View.VISIBLE);

                            connectionIcon.setImageResource(R.drawable.connection_bt_sub);
                        }
                    });
                    // Re-armed while connected, so it only hides the waiting view later.
                    handler.postDelayed(connectTimeoutRunnable, connectTimeoutMillis);
                    queueInitialProperties();

                }
            }
            // Only the first matching key in this fixed order is removed per reply; the room-EQ
            // steps also queue the next step of the chain.
            if (!pendingProperties.isEmpty()) {
                if (propertyList.containsKey(TAPropertyType.PresetName1)) {
                    pendingProperties.remove(TAPropertyType.PresetName1);
                } else {
                    if (propertyList.containsKey(TAPropertyType.PresetName2)) {
                        pendingProperties.remove(TAPropertyType.PresetName2);
                    } else {
                        if (propertyList.containsKey(TAPropertyType.PresetName3)) {
                            pendingProperties.remove(TAPropertyType.PresetName3);
                        } else {
                            if (propertyList.containsKey(TAPropertyType.Display)) {
                                pendingProperties.remove(TAPropertyType.Display);
                            } else {
                                if (propertyList.containsKey(TAPropertyType.OtaVersion)) {

                                    pendingProperties.remove(TAPropertyType.OtaVersion);

                                } else {
                                    if (propertyList.containsKey(TAPropertyType.PresetChange)) {
                                        pendingProperties.remove(TAPropertyType.PresetChange);
                                    } else {
                                        if (propertyList.containsKey(TAPropertyType.ROOMEQ6QFactor)) {

                                            pendingProperties.remove(TAPropertyType.ROOMEQ6QFactor);
                                            if (!pendingProperties.contains(TAPropertyType.ROOMEQ_Gain)) {
                                                pendingProperties.add(TAPropertyType.ROOMEQ_Gain);
                                            }


                                        } else {
                                            if (propertyList.containsKey(TAPropertyType.ROOMEQ_Gain)) {
                                                pendingProperties.remove(TAPropertyType.ROOMEQ_Gain);

                                                if (!pendingProperties.contains(TAPropertyType.EQ6QFactor)) {
                                                    pendingProperties.add(TAPropertyType.EQ6QFactor);
                                                }


                                            } else {
                                                if (propertyList.containsKey(TAPropertyType.EQ6QFactor)) {
                                                    pendingProperties.remove(TAPropertyType.EQ6QFactor);
                                                    if (!pendingProperties.contains(TAPropertyType.ROOMEQ12QFactor)) {
                                                        pendingProperties.add(TAPropertyType.ROOMEQ12QFactor);
                                                    }

                                                } else {
                                                    if (propertyList.containsKey(TAPropertyType.ROOMEQ12QFactor)) {
                                                        pendingProperties.remove(TAPropertyType.ROOMEQ12QFactor);

                                                        if (!pendingProperties.contains(TAPropertyType.ROOMEQ16QFactor)) {
                                                            pendingProperties.add(TAPropertyType.ROOMEQ16QFactor);
                                                        }


                                                    } else {
                                                        if (propertyList.containsKey(TAPropertyType.ROOMEQ16QFactor)) {
                                                            pendingProperties.remove(TAPropertyType.ROOMEQ16QFactor);

                                                        } else {
                                                            if (propertyList.containsKey(TAPropertyType.BTLockPair)) {
                                                                pendingProperties.remove(TAPropertyType.BTLockPair);
                                                            } else {
                                                                if (propertyList.containsKey(TAPropertyType.Preset1Config)) {

                                                                    pendingProperties.remove(TAPropertyType.Preset1Config);

                                                                } else {
                                                                    if (propertyList.containsKey(TAPropertyType.Preset2Config)) {

                                                                        pendingProperties.remove(TAPropertyType.Preset2Config);

                                                                    } else {
                                                                        if (propertyList.containsKey(TAPropertyType.Preset3Config)) {

                                                                            pendingProperties.remove(TAPropertyType.Preset3Config);

                                                                        } else {
                                                                            if (propertyList.containsKey(TAPropertyType.CurrentPresetConfig)) {
                                                                                pendingProperties.remove(TAPropertyType.CurrentPresetConfig);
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


                // Only replies to queued types send the next request, 500 ms later; other replies
                // leave it to the resend timer.
                if (!pendingProperties.isEmpty()) {
                    final boolean isApp1 = isApp;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isApp1)
                                sendNextInitProperty();

                        }
                    }, 500);
                } else {
                    // The queue is empty: refresh the title and pages, notify the reset listener
                    // and cancel the overlay fallback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectedSystem != null)
                                titleText.setText(connectedSystem.deviceName);
                            waitingView.setVisibility(View.GONE);
                            tabController.refreshHomePage();
                            tabController.refreshSettingsPage();
                            tabController.refreshPresetPage();
                            tabController.refreshEqPage();
                            tabController.refreshRoomEqPage();
                            tabController.refreshTuningPage();
                            notifyReset();
                            handler.removeCallbacks(hideWaitingRunnable);
                            // A room-fix config still cached means auto EQ was interrupted, so
                            // settings are restored, the cache and recordings are deleted and tab
                            // 1 opens.
                            if (getConnectedSystem() != null && RoomFixCache.hasRoomFixConfig(getApplicationContext(), getConnectedSystem().deviceAddress)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppConstants.deviceMap = RoomFixCache.getRoomFixConfig(getApplicationContext(), getConnectedSystem().deviceAddress).getUserSetting();
                                        restoreUserSettings();
                                        RoomFixCache.removeRoomFixConfig(getApplicationContext(), getConnectedSystem().deviceAddress);
                                        Toast.makeText(getApplicationContext(), "ACME AUTO EQ has been interrupted due to ble connection issues.", Toast.LENGTH_LONG).show();
                                        loadCachedRecordings();
                                        tabController.onMenuSelected(1);

                                    }
                                });
                            }

                            if (connectedSystem != null && PresetStore.verifyPreset(getApplicationContext(), connectedSystem.deviceAddress)) {
                                // The stored preset number starts at 0, so a stored 1 gives
                                // presetMode 2.
                                AppConstants.presetMode = PresetStore.getPresetNumber(getApplicationContext(), connectedSystem.deviceAddress) + 1;
                                SharedPrefs.putInt(presetNumberKey, AppConstants.presetMode);
                                tabController.refreshMenu();
                            }
                            MenuManager.getInstance().getFragment();
                        }
                    });

                    firstLoadPending = true;
                }
                Log.e("sam", "initDataList.size() = " + String.valueOf(pendingProperties.size()));

                // A reply to a queued type cancels the resend, since the next send was already
                // scheduled.
                if (isApp) {
                    handler.removeCallbacks(resendRunnable);
                }
            }
        }
    }


    @Override
    public void didUpdatePresetName(TASystem system, int presetId, String name) {

        Log.e("MainActivity", "didReadPresetName: ID:" + presetId + " Name:[" + name + "]");

        switch (presetId) {
            case 1:
                AppConstants.micIndex = 1;
                AppConstants.movieMode = name;
                break;

            case 2:
                AppConstants.deviceIndex = 2;
                AppConstants.musicMode = name;
                break;

            case 3:
                AppConstants.presetIndex = 3;
                AppConstants.customMode = name;
                break;

            default:
                break;
        }
    }

    @Override
    public void didUpdateRssi(TASystem taSystem, int i) {

    }

    @Override
    public void didUpdateBrightness(TASystem system, int brightness) {
        Log.d("MainActivity", "didUpdateBrightness:" + brightness);
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000L);
        locationRequest.setFastestInterval(5 * 1000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleResult((LocationSettingsResult) result);
                    }

                    public void handleResult(LocationSettingsResult locationResult) {
                        final Status status = locationResult.getStatus();
                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                Log.d("onResult", "SUCCESS");
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.d("onResult", "RESOLUTION_REQUIRED");
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    status.startResolutionForResult(MainActivity.currentActivity, 199);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.d("onResult", "UNAVAILABLE");
                                BitmapUtil.showLocationDialog(currentActivity.getApplicationContext(), true);
                                break;
                        }
                    }
                });
    }

    /**
     * Disconnects and detaches at once, but keeps connectedSystem for 4000 ms before clearing it
     * and rescanning.
     */
    public void disconnectAndRescan() {
        systemService.disconnectToSystem(connectedSystem);
        systemService.closeSystem(connectedSystem);
        tabController.detachFragment();
        connectionIcon.setImageResource(R.drawable.connection_bt);
        systemConnected = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectedSystem = null;
                systemService.startScanSystems();
            }
        }, 4000);

    }

    public interface RefreshListener {
        void refresh();
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Clears the saved flag and, when deviceMap is not empty, writes StopRoomFix first and then
     * one stored value every 100 ms: LP at 100 ms, RGC at 200 ms, PEQ1 to PEQ6 from 300 to 800 ms
     * and volume at 900 ms.
     */
    public void restoreUserSettings() {

        AppConstants.isSaved = false;
        Map<TAPropertyType, Object> deviceMap = new HashMap<>();
        deviceMap = AppConstants.deviceMap;
        if (deviceMap.size() != 0) {

            // Volume must be an Integer and the switches Booleans; a missing key would fail
            // unboxing here before anything is sent.
            final int volume = (Integer) deviceMap.get(TAPropertyType.Volume);
            final boolean lpOnOff = (boolean) deviceMap.get(TAPropertyType.LPOnOff);
            final boolean rgcOnOff = (boolean) deviceMap.get(TAPropertyType.RGCOnOff);
            final boolean peq1OnOff = (boolean) deviceMap.get(TAPropertyType.PEQ1OnOff);
            final boolean peq2OnOff = (boolean) deviceMap.get(TAPropertyType.PEQ2OnOff);
            final boolean peq3OnOff = (boolean) deviceMap.get(TAPropertyType.PEQ3OnOff);
            final boolean peq4OnOff = (boolean) deviceMap.get(TAPropertyType.PEQ4OnOff);
            final boolean peq5OnOff = (boolean) deviceMap.get(TAPropertyType.PEQ5OnOff);
            final boolean peq6OnOff = (boolean) deviceMap.get(TAPropertyType.PEQ6OnOff);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    systemService.writeProperty(connectedSystem, TAPropertyType.StopRoomFix, null);
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lpOnOff) {

                        systemService.writeProperty(connectedSystem, TAPropertyType.LPOnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.LPOnOff, TACommonDefinitions.kSettingOff);

                }
            }, 100);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rgcOnOff) {

                        systemService.writeProperty(connectedSystem, TAPropertyType.RGCOnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.RGCOnOff, TACommonDefinitions.kSettingOff);

                }
            }, 200);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peq1OnOff) {
                        systemService.writeProperty(connectedSystem, TAPropertyType.PEQ1OnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.PEQ1OnOff, TACommonDefinitions.kSettingOff);

                }
            }, 300);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peq2OnOff) {
                        systemService.writeProperty(connectedSystem, TAPropertyType.PEQ2OnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.PEQ2OnOff, TACommonDefinitions.kSettingOff);

                }
            }, 400);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peq3OnOff) {
                        systemService.writeProperty(connectedSystem, TAPropertyType.PEQ3OnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.PEQ3OnOff, TACommonDefinitions.kSettingOff);

                }
            }, 500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peq4OnOff) {
                        systemService.writeProperty(connectedSystem, TAPropertyType.PEQ4OnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.PEQ4OnOff, TACommonDefinitions.kSettingOff);

                }
            }, 600);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peq5OnOff) {
                        systemService.writeProperty(connectedSystem, TAPropertyType.PEQ5OnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.PEQ5OnOff, TACommonDefinitions.kSettingOff);

                }
            }, 700);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peq6OnOff) {
                        systemService.writeProperty(connectedSystem, TAPropertyType.PEQ6OnOff, TACommonDefinitions.kSettingOn);
                    } else systemService.writeProperty(connectedSystem, TAPropertyType.PEQ6OnOff, TACommonDefinitions.kSettingOff);

                }
            }, 800);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppConstants.volume = volume;
                    refreshListener.refresh();
                    // Written in tenths, matching the division by 10 on read, so a volume of 25 is
                    // sent as 250.
                    systemService.writeProperty(connectedSystem, TAPropertyType.Volume, volume * 10);

                }
            }, 900);

        }
    }


    public void setBinding(ActivityBinding binding) {
        activityBinding = binding;
    }


    /**
     * Rereads the saved device string, so later loops see changes made by saveConnectedSystem.
     */
    public void reloadSavedSystems() {
        savedSystemList = (ArrayList) loadSavedSystems();
    }

    /**
     * Lets other classes check whether initialisation has finished.
     */
    public boolean isInitQueueEmpty() {
        return pendingProperties.isEmpty();
    }

    public void switchTabTen() {
        if (tabController != null) {
            tabController.onMenuSelected(10);
        }
    }

    /**
     * Empty marker type, held by setBinding.
     */
    public interface ActivityBinding {
    }

    /**
     * Forgets a system: clears the last-connected name and address, removes it from the appSetting
     * set, the discovered list and the saved list, and rewrites the saved string, so "A,1;B,2;C,3"
     * without 2 becomes "A,1;C,3".
     */
    private void forgetSystem(TASystem system) {
        SharedPrefs.putString("KEY_CONNECTED_SYSTEMS", "");
        SharedPrefs.putString("KEY_CONNECTED_SYSTEMS_NAME", "");
        SharedPreferences.Editor editor = getAppPreferences().edit();
        // Copied because the set returned by getStringSet must not be modified.
        Set<String> remainingSystems = new HashSet<>(getAppPreferences().getStringSet("KEY_CONNECTED_SYSTEMS", new HashSet<String>()));
        remainingSystems.remove(system.deviceAddress);
        editor.putStringSet("KEY_CONNECTED_SYSTEMS", remainingSystems);
        // commit writes at once, before the lock dialog follows.
        editor.commit();

        discoveredSystems.remove(system);
        StringBuffer savedDeviceBuffer = new StringBuffer();
        for (Iterator it = savedSystemList.iterator(); it.hasNext(); ) {
            Map item = (Map) it.next();
            if (system.deviceAddress.equals(item.get("address"))) {
                it.remove();
            } else {
                // A separator goes only between entries, so the string has no leading ";".
                if (savedDeviceBuffer.length() > 0) {
                    savedDeviceBuffer.append(";");
                }
                savedDeviceBuffer.append(item.get("name") + "," + item.get("address"));
            }
        }
        SharedPrefs.putString(AppConstants.dutAllDeviceKey, savedDeviceBuffer.toString());
    }

    /**
     * Ordinals are the feature ids in the Feature string, from DISPLAY_ID at 0 to PEQ6_ID at 20;
     * reordering the constants would change which id each one matches.
     */
    protected enum FeatrueType {
        DISPLAY_ID,
        SYSTEM_TIMEOUT_ID,
        SYSTEM_STANDBY_ID, LP_ID, HP_ID, PEQ1_ID,
        PEQ2_ID, PEQ3_ID, RGC_ID, PHASE_ID,
        POLARITY_ID, TURNNING_ID, VOLUME_ID, PRESET_NAME_ID,
        BRIGHTNESS_ID, OTA_ID, ROOM_EQ_ID, BT_LOCK, PEQ4_ID, PEQ5_ID,
        PEQ6_ID,
        /**
         * Ordinals 21 to 26 are never hidden; they only react to the negative ids handled in the
         * Feature branch.
         */
        FEATURE_ID_REMOVE_LOCK,
        FEATURE_ID_REMOVE_DISPLAY_ON,
        FEATURE_ID_REMOVE_TUNING_EXT,
        FEATURE_ID_POWER_MODE_AUTO_DEFAULT,
        FEATURE_ID_DISPLAY_OTA,
        FEATURE_ID_RESTORE_PRESET,
    }
}
