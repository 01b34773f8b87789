/*
 * Runs a Bluetooth firmware update: it reads the device's version and product name, fetches and
 * downloads the newest package, unpacks it and sends it to the device. One product group gets raw
 * bytes in 20-byte STV2 writes, and each acknowledged write sends the next slice. Other products
 * are flashed from hex records through an acknowledged exchange that didUpdateOtaData routes by
 * stage (1 handshake, 2 start, 3 read-back, 4 page write, 5 go, 6 version read). Progress is kept
 * in fields, SharedPrefs keys and a JSON device list, so an interrupted update can resume after
 * reconnecting. Screen changes and timers all go through uiHandler, which cancelAllRunnables
 * clears.
 */
package com.melrerex.svs.views;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrerex.svs.BaseSystemFragment;
import com.melrerex.svs.MainActivity;
import com.melrerex.svs.R;
import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.utils.FirmwareUpdateManager;
import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService.TA17UltraPresetProcessingService;
import com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService.TA17UltraPresetProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService.TAOtaSignalDataProcessingService;
import com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService.TAOtaSignalDataProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import app.audio3.FirmwarePackageInfo;

import app.common.AppConstants;
import app.common.ByteDecoder;
import app.common.FileDownloader;
import app.common.FirmwareCallback;
import common.FirmwareFiles;
import app.common.OtaDevice;
import app.common.OtaFrameCodec;
import app.common.PresetConfigStore;
import app.common.SharedPrefs;
import app.common.ZipExtractor;

/**
 * Implements the callbacks of four platform services plus the download callback. Each service is
 * created and registered in onCreateView and unregistered in onDestroy. The disconnect path
 * rebuilds the signal-processing service, so its callbacks keep arriving on the next connection.
 */
public class OTAFragment extends BaseSystemFragment implements TASystemServiceObserver, TADigitalSignalProcessingServiceObserver, FileDownloader.DownloadCallback, TAOtaSignalDataProcessingServiceObserver, TA17UltraPresetProcessingServiceObserver {

    /**
     * Static, so one instance is shared by every instance of this fragment. Each onCreateView
     * replaces it, and onDestroy only removes this fragment as its observer.
     */
    private static TASystemService systemService;
    TextView progressText;
    /**
     * Points at the description text of whichever dialog was built last, because
     * showProgressDialog and showInterruptedDialog both reassign it. Message handlers that write
     * to it therefore update that dialog.
     */
    TextView detailText;
    TextView interruptTipText;
    TextView dialogTitleText;
    TextView confirmButton;
    TextView cancelButton;
    private ProgressBar progressBar;
    /**
     * Stays null until showProgressDialog runs, which is why the cancel calls in messages 6, 12,
     * 13 and 23 check it first.
     */
    AlertDialog progressDialog;
    AlertDialog interruptDialog;
    LinearLayout newVersionLayout;
    LinearLayout keepCloseLayout;
    LinearLayout gifLayout;
    ImageView gifView;

    /**
     * Full product name as read from the device or the cached record. It is the key passed to
     * fetchProductInfoByName and startSession, while productName holds the shorter name from
     * resolveProductType.
     */
    private String productModel;
    /**
     * Raw firmware image for the byte-stream path, filled by readFirmwareBytes. sentBytes is the
     * offset of the next unsent byte and drives both sendNextChunk and the message 10 percentage.
     */
    byte[] fileData;
    private int sentBytes = 0;
    /**
     * Set together with reconnectAfterClose when the link or Bluetooth drops while cacheFlagB is
     * set. On the next connection of a device whose cached record says updating, the connect
     * handler first closes and reconnects once, then resumes the byte stream.
     */
    private boolean reconnectOnReady = false;
    private boolean reconnectAfterClose = false;
    private int rebootCount = 0;
    /**
     * Property types still to read before the reboot into update mode, filled by
     * prepareProperties. readNextPreset reads the first one still present in a fixed order, and
     * each reply removes its entry.
     */
    private ArrayList pendingPresetReads = new ArrayList();
    private TA17UltraPresetProcessingService ultraPresetService;
    /**
     * Collects preset names, the model name and the raw preset bytes read from the device. The
     * whole map is handed to PresetConfigStore once the current preset has been read.
     */
    Map presetMap = new HashMap();
    private String currentVersion;
    private String newVersion;
    private String mcuType;
    private String productName;
    private String tipMessage;
    private String downloadUrl;
    private String actionLabel;
    private Boolean actionEnabled;
    /**
     * The chained assignment sets both actionEnabled and updateChecked to FALSE; lastChecked then
     * copies that FALSE when it is initialised below.
     */
    private Boolean updateChecked = actionEnabled = Boolean.FALSE;
    private String dialogTitle = "";
    private String statusText = "";

    private Boolean lastChecked = updateChecked;
    private OtaDevice cachedDevice = new OtaDevice();
    private String[] fileLines;
    TextView currentVersionText;
    TextView newVersionText;
    TextView mcuTypeText;
    TextView tipsView;
    TextView actionButton;
    /**
     * Initial flash address. startWriting and the restart paths replace it with the first start
     * address from OtaFrameCodec, and the erased-page loop advances it by pageStep.
     */
    private int writeAddress = 0x8005000;

    /**
     * One-byte command codes sent through OtaFrameCodec.mirrorPair: start opens a read, write
     * opens a page write, and restart precedes the go step. ackByte is compared with the first
     * byte of every reply to decide success.
     */
    private byte[] startCmd = new byte[]{0x11};
    private byte[] writeCmd = new byte[]{0x31};
    private byte[] restartCmd = new byte[]{0x21};
    private byte ackByte = 0x79;
    /**
     * Selects which reply handler didUpdateOtaData calls: 0 ignores replies, 1 handshake, 2 start,
     * 3 read-back check, 4 page write, 5 go, 6 version read. resetState sets it back to 0.
     */
    private int stage = 0;
    /**
     * Sub-step of stage 2: 0 while the init frame waits for its acknowledgement, 1 after the frame
     * built by frameSendRunnable has been posted.
     */
    private int ackState = 0;
    /**
     * Sub-step of stage 5: 1 after the restart command, 2 after the follow-up command that is sent
     * with a checksum.
     */
    private int stepIndex = 0;
    //重发的次数
    private int retryCount = 0;
    /**
     * Counts timer-driven resends. The retry runnables give up and post message 6 after three or
     * four runs, and a successful step resets the count to 0.
     */
    private int resendCount = 0;
    private byte[] initFrame;
    /**
     * Sub-step inside stages 3 and 6: 1 after the read command, 2 after the address frame, 3 while
     * the read-back data arrives.
     */
    private int opType = 0;
    /**
     * Upper two address bytes, taken from the latest extended linear address record. Joined with
     * the two offsetBytes of a data record, they form the four-byte addressFrame.
     */
    private byte[] baseAddress = new byte[2];
    private byte[] offsetBytes = new byte[2];
    /**
     * Shared with the send loops. They sleep 1 ms at a time for up to 30 or 40 tries while it
     * stays true, move on only if it is still true, then set it true again.
     */
    private boolean ackReceived = true;
    /**
     * Gates the stage 2, 3 and 4 handlers. Clearing it after too many failed replies makes later
     * replies in those stages do nothing.
     */
    private boolean transferActive = false;
    private boolean flashActive = false;
    /**
     * Read-back step added to writeAddress after each erased-page check, computed as (end - start)
     * / 4 from the codec's address tables. For example, start 0x8005000 and end 0x8009000 give
     * 0x4000 / 4 = 0x1000.
     */
    private int pageStep = 0;
    /**
     * Keeps startWriting from sending a second init frame within 10 seconds of the first.
     */
    private boolean resumeGuard = false;
    /**
     * Counts erased-page checks that passed on a fresh start. The fourth pass switches to writing,
     * and the stage 3 retry timer stops being rearmed once the count reaches 4.
     */
    private int positionCheckCount = 0;
    /**
     * Bytes gathered so far for a reply that arrives in parts, in checkBuffer or versionBuffer.
     */
    private int checkByteCount = 0;
    private boolean verifyPending = false;
    /**
     * Set by retryWrite so the background thread in sendPageBlock stops sending slices of the old
     * page before a command is resent.
     */
    private boolean abortWrite = false;
    /**
     * True when the last page was built from 16 consecutive full data records. A page
     * acknowledgement then advances writePosition by 16 instead of 1.
     */
    private boolean blockValid = true;
    /**
     * Lets a 0x1f reply move the exchange one step forward on the second try. The first failure
     * sets it and resends; a 0x1f reply while it is set clears it and sends the next frame.
     */
    private boolean retryFlag = false;
    private byte[] addressFrame;
    /**
     * Chooses the resume branch in startWriting when a saved position exists. resetState sets this
     * true and resumeAlt false, so resuming goes through the stage 3 read-back check.
     */
    private boolean resumeFromSaved = true;
    private boolean resumeAlt = false;
    //帧的长度
    private int frameLength;
    /**
     * cacheAllowed lets startFirmwareCheck set fromCache. fromCache decides whether the new
     * version is taken from the cached record or from a server fetch.
     */
    private boolean cacheAllowed = true;
    private boolean fromCache = false;
    /**
     * Sub-step of stage 4: 1 after the write command, 2 after the address frame, 3 after the page
     * data.
     */
    private int writeDataType = 0;
    private long startTimeMillis = 0L;
    /**
     * lastPosition and positionRetries count failed page acknowledgements at the same
     * writePosition. More than 7 restarts the whole transfer from the first record.
     */
    private int lastPosition = 0;
    private int positionRetries = 0;
    /**
     * Index into fileLines of the next record to write. It is saved as ota_write_position each
     * time progress message 7 runs.
     */
    private int writePosition = 0;
    /**
     * Caps brightnessPollRunnable: it acts only while pollCount is 0 through 5, so at most six
     * times.
     */
    private int pollCount = 0;
    private int maxRetries = 10;
    private TADigitalSignalProcessingService digitalSignalService;
    private TAOtaSignalDataProcessingService otaDataService;

    /**
     * Holds one read-back reply: the acknowledgement byte plus 256 data bytes, 257 in all, which
     * is the length the stage 3 handler waits for.
     */
    private ByteBuffer checkBuffer = ByteBuffer.allocate(257);
    /**
     * Holds a version reply that arrives in parts: the acknowledgement byte plus 16 name bytes.
     */
    private ByteBuffer versionBuffer = ByteBuffer.allocate(17);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ota,container,false);

        // Keeps the screen on from the moment this view is created, so the phone does not sleep in
        // the middle of a transfer.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs before bindViews because bindViews shows mcuType, and canUpdate reads the same
        // session.
        loadFirmwareInfo();
        bindViews(view);
        MainActivity activity = (MainActivity) requireActivity();
        activity.requestBluetoothScanPermission();
        activity.showUpdateBanner(false);

        // Only STATE_OFF changes anything in the receiver; the other states are just logged.
        // onDestroy unregisters the receiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothStateReceiver, filter);
        //启动各种蓝牙服务
        systemService = new TASystemService(getActivity(), TAProtocol.ProtocolType.BLE);
        systemService.registerObserver(this);
        digitalSignalService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        digitalSignalService.registerObserver(this);
        otaDataService = new TAOtaSignalDataProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        otaDataService.registerObserver(this);
        // Replies from this service arrive in didRead17UltraPresetProperty, which fills presetMap
        // only while pendingPresetReads is non-empty.
        ultraPresetService = new TA17UltraPresetProcessingService(getActivity(), TAProtocol.ProtocolType.BLE, null);
        ultraPresetService.registerObserver(this);

        // Paired with startInitQueue in message 8, which runs after a successful hex flash.
        activity.clearInitQueue();
        // The order of these branches matters. cacheFlagB resumes a byte-stream update from the
        // cached record, cacheFlagC shows the interrupted state, and cacheFlagA loads the details
        // from the cache. Otherwise the device is polled, and when canUpdate is true the update
        // prompt is shown before the poll starts.
        if (AppConstants.cacheFlagB) {
            actionLabel = getString(R.string.action_start);
            actionEnabled = false;
            sendUiMessage(5);
            sendUiMessage(12);
            restoreCachedDevice();
        } else if (AppConstants.cacheFlagC) {
            showRetryAfterInterrupt();
        } else if (AppConstants.cacheFlagA) {
            startFirmwareCheck();
        } else if (!canUpdate()) {
            startFirmwareCheck();
        } else {
            tipMessage = requireContext().getString(R.string.tip_start_ota);
            sendUiMessage(14);
            sendUiMessage(16);
            sendUiMessage(19);
            sendUiMessage(22);
            sendUiMessage(4);
            startFirmwareCheck();
        }

        return  view;
    }
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("OTAFragment", "手机蓝牙已关闭");
                        onBluetoothOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("OTAFragment", "手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e("OTAFragment", "手机蓝牙已打开");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("OTAFragment", "手机蓝牙正在打开");
                        break;
                }
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();

        MainActivity activity = (MainActivity) requireActivity();
        // The app-wide update banner is shown again only when a device is attached and the session
        // still reports an update.
        if (getSystem() != null && AppConstants.currentSession.isUpdateAvailable()){
            activity.showUpdateBanner(true);
        } else {
            activity.showUpdateBanner(false);
        }

        getActivity().unregisterReceiver(bluetoothStateReceiver);
        if (systemService != null) {
            try {
                systemService.unregisterObserver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        digitalSignalService.unregisterObserver(this);
        if (otaDataService != null) {
            otaDataService.unregisterObserver(this);
        }
        // Switches PacketEncoder back off; startWriting and the handshake turn it on for the hex
        // exchange.
        PacketEncoder.enabled = false;
        cancelAllRunnables();
        // resetState also writes ota_write_position 0 and clears the linear address key, so
        // leaving this screen discards the saved hex resume point.
        resetState();
    }

    @Override
    public void didDiscoverSystem(TASystem device, int rssi) {

    }

    @Override
    public void didConnectionStateChanged(TASystem device, int newState) {

        // newState 0 is handled as a connection and 1 as a disconnection; any other value is
        // ignored.
        if (newState == 0) {
            Log.e("Frankie", "OTA Fragment已连接" + device.deviceName + device.deviceAddress);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (interruptDialog != null) {
                        interruptDialog.cancel();
                    }
                }
            });
            sendUiMessage(2);
            // resetState zeroes ota_write_position, so a hex transfer started on this connection
            // begins at the first record rather than at a saved one.
            resetState();
            ((MainActivity) getActivity()).clearInitQueue();
            // A record for this address exists only if saveCachedDevice ran and it was not later
            // removed by finishOta, by sendReboot giving up, or by a completed hex flash.
            OtaDevice cached = findCachedDevice(device.deviceAddress);
            if (cached == null) {
                fromCache = false;
                cacheAllowed = true;
                // cacheFlagC with no cached record: the STV2 product-name and version requests are
                // polled. They start 1 s and 2 s after connecting and repeat every 1.5 s until
                // didUpdateEqualizer receives each answer.
                if (AppConstants.cacheFlagC) {
                    Log.e("Frankie", "获取新手机subwoofer重启后的Product name 和 version");
                    actionLabel = requireContext().getString(R.string.has_the_latest_firmware);
                    actionEnabled = false;
                    sendUiMessage(5);
                    AppConstants.cacheFlagE = true;
                    uiHandler.postDelayed(stv2ProductPoll, 1000);
                    uiHandler.postDelayed(stv2VersionPoll, 2000);
                }
            } else {
                // There are three cases for a cached record: updating with a reconnect pending,
                // updating without one, and not updating.
                if (cached.getUpdating() && reconnectOnReady) {
                    // First connection after a drop: the link is closed and reopened 1 s later
                    // with reconnectAfterClose cleared. This callback then runs again and takes
                    // the inner else branch, which resumes the byte stream.
                    if (reconnectAfterClose) {
                        systemService.closeSystem(getSystem());
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnectAfterClose = false;
                                systemService.connectToSystem(getSystem());
                            }
                        }, 1000);
                    } else {
                        AppConstants.cacheFlagB = true;
                        restoreCachedDevice();
                        reconnectOnReady = false;
                        sendUiMessage(13);
                        // Fetches the newest firmware info every 1.5 s until fetchLatestFirmware
                        // succeeds and removes the runnable. cacheFlagE then makes the extract
                        // handler send the base-address request that restarts the byte stream.
                        uiHandler.post(fetchFirmwareRunnable);
                        AppConstants.cacheFlagE = true;
                    }
                } else if (cached.getUpdating() && !reconnectOnReady) {
                    AppConstants.cacheFlagB = true;
                    restoreCachedDevice();
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            sendBaseAddressRequest();
                        }
                    }, 2000);
                } else {
                    // A cached record that is not marked updating belongs to the hex path.
                    // cacheAllowed false stops startFirmwareCheck from taking the new version from
                    // the cache, and the check starts 2 s later with the encoder off.
                    fromCache = false;
                    cacheAllowed = false;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PacketEncoder.enabled = false;
                            startFirmwareCheck();
                        }
                    }, 2000);
                }
            }
        } else if (newState == 1) {
            Log.e("Frankie", "蓝牙已经断开");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (interruptDialog != null) {
                        interruptDialog.cancel();
                    }
                }
            });
            sendUiMessage(2);
            if (AppConstants.cacheFlagB) {
                reconnectOnReady = true;
                reconnectAfterClose = true;
                sendUiMessage(12);
            }
            if (transferActive) {
                sendUiMessage(6);
            }
            // Message 18 hides the update prompt only when neither a byte-stream nor a hex
            // transfer was running.
            if (AppConstants.cacheFlagB == false && transferActive == false) {
                sendUiMessage(18);
            }
            // Stops every polling and retry runnable, so none of them writes to a link that is
            // gone.
            cancelAllRunnables();

            try {
                if (digitalSignalService != null) {
                    digitalSignalService.unregisterObserver(this);
                    digitalSignalService = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A fresh signal-processing service is built and registered, so version and
            // product-name replies reach didUpdateEqualizer on the next connection.
            digitalSignalService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
            digitalSignalService.registerObserver(this);
        }
    }

    @Override
    public void didWriteSuccess(TASystem device, byte[] value) {

    }

    @Override
    public void didWriteFail(boolean success) {

    }

    @Override
    public void didUpdateRssi(TASystem device, int rssi) {
    }
    @Override
    public void didWrite17UltraPresetProperty(TASystem system, HashMap data){

    }
    /**
     * Receives progress messages from ZipExtractor.extractZip. 10000 disables the action button,
     * 10002 starts the update once the files check out, 10003 shows an error tip, and 10001
     * changes nothing.
     */
    Handler extractHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    actionEnabled = false;
                    sendUiMessage(5);
                    break;
                case 10001:
                    msg.getData();
                    break;
                case 10002:
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the re-download prompt timer armed by the update dialogs,
                            // since the package has now been unpacked.
                            uiHandler.removeCallbacks(redownloadRunnable);
                            // 检查固件是否已完整下载和解压
                            FirmwareFiles firmwareFiles = new FirmwareFiles();
                            // This runs 1 s after the message. If the files are not ready and
                            // needsDownload reports that a download is needed, the download is
                            // started again.
                            if (firmwareFiles.isFirmwareReady(requireContext())) {
                                progressText.setText("UPDATING: 0%");
                                detailText.setText(requireContext().getString(R.string.keep_mobile_close_tips));
                                progressDialog.setCancelable(false);
                                // The same three-way product test is used in the dialogs and in
                                // saveCachedDevice. Two checks on productName and one on
                                // AppConstants.brandName select the raw byte-stream path.
                                if (productName.contains(getString(R.string.svs_17ultra)) || productName.contains(getString(R.string.svs_5000)) || AppConstants.brandName.contains(getString(R.string.svs_3000_Revolution))) {
                                    fileData = firmwareFiles.readFirmwareBytes(requireContext());
                                    // There are three ways into the byte stream. cacheFlagE
                                    // resumes at once with the base-address request.
                                    // upgradeRequired first reads the presets, whose queue ends
                                    // with the reboot. Otherwise a Brightness write is followed by
                                    // the reboot.
                                    if (AppConstants.cacheFlagE) {
                                        AppConstants.cacheFlagE = false;
                                        Log.e("Frankie", "");
                                        sendBaseAddressRequest();
                                        if (AppConstants.cacheFlagC) {
                                            saveCachedDevice();
                                            AppConstants.cacheFlagC = false;
                                        }
                                    } else if (AppConstants.upgradeRequired) {
                                        prepareProperties();
                                        readNextPreset();
                                    } else {
                                        systemService.writeProperty(getSystem(), TAPropertyType.Brightness, null);
                                        sendReboot();
                                    }
                                } else {
                                    // Hex path: with cacheFlagA the handshake starts at once in
                                    // stage 1. Otherwise an OtaDfu write is sent, and its echo in
                                    // didUpdateEqualizer starts the handshake 1 s later.
                                    if (AppConstants.cacheFlagA) {
                                        stage = 1;
                                        uiHandler.post(handshakeRunnable);
                                    } else {
                                        systemService.writeProperty(getSystem(), TAPropertyType.OtaDfu, null);
                                    }
                                }
                            } else {
                                Log.e("Frankie", "");
                                // With the files missing and a download needed, the button is
                                // relabelled so a later click takes the download branch of the
                                // click listener.
                                if (firmwareFiles.needsDownload(requireContext())) {
                                    actionLabel = requireContext().getString(R.string.action_download);
                                    actionButton.setText(actionLabel);
                                    uiHandler.post(downloadRunnable);
                                }
                            }
                        }
                    }, 1000);
                    break;
                case 10003:
                    tipsView.setText(getString(R.string.tip_error));
                    break;
            }
        }
    };
    /**
     * Callers only set fields and post a number, and this handler reads those fields when it runs.
     * A field changed between posting and handling therefore shows its newer value.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    currentVersionText.setText(currentVersion);
                    break;
                case 1:
                    newVersionText.setText(newVersion);
                    break;
                case 2:
                    currentVersionText.setText(requireContext().getString(R.string.unknown));
                    newVersionText.setText(requireContext().getString(R.string.unknown));
                    mcuTypeText.setText(requireContext().getString(R.string.unknown));
                    break;
                case 3:
                    mcuTypeText.setText(mcuType);
                    break;
                case 4:
                    tipsView.setText(tipMessage);
                    tipsView.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    actionButton.setText(actionLabel);
                    actionButton.setEnabled(actionEnabled);
                    break;
                case 6:
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    tipsView.setText(requireContext().getString(R.string.tip_reStart));
                    tipsView.setVisibility(View.VISIBLE);
                    actionButton.setText(requireContext().getString(R.string.action_failed));
                    break;
                case 7:
                    // Percentage of records written. For example, 1001 lines and writePosition 500
                    // give 500 * 100 / 1000 = 50. Each progress update also saves writePosition as
                    // the resume point.
                    progressBar.setProgress((int) (writePosition * 100 / (fileLines.length - 1)));
                    SharedPrefs.putInt("ota_write_position", writePosition);
                    progressText.setText("UPDATING: " + String.valueOf(writePosition * 100 / (fileLines.length - 1)) + requireContext().getString(R.string.symbol_percent));
                    break;
                case 8:
                    progressBar.setProgress(100);
                    actionButton.setText(requireContext().getString(R.string.action_success));
                    currentVersionText.setText(requireContext().getString(R.string.unknown));
                    detailText.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.VISIBLE);
                    progressText.setText(requireContext().getString(R.string.tip_process_success));
                    // Success ends the hex flash: state is reset and the dialog closes after 2 s.
                    // The bar clears after 5 s, and from 5 s on the version is polled every 1.5 s
                    // until didUpdateEqualizer accepts a reply.
                    resetState();
                    ((MainActivity) getActivity()).startInitQueue();
                    AppConstants.cacheFlagA = false;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    }, 2000);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(0);
                        }
                    }, 5000);
                    uiHandler.postDelayed(otaVersionPoll, 5000);
                    break;
                case 9:
                    progressDialog.setCancelable(true);
                    detailText.setText(requireContext().getString(R.string.tip_wrong_reDownload));
                    actionButton.setEnabled(true);
                    break;
                case 10:
                    // Byte-stream percentage. For example, a 10 000-byte image with sentBytes 5000
                    // gives 500 000 / 9999 = 50 after integer division.
                    progressBar.setProgress((int) (sentBytes * 100 / (fileData.length - 1)));
                    progressText.setText("UPDATING: " + String.valueOf(sentBytes * 100 / (fileData.length - 1)) + requireContext().getString(R.string.symbol_percent));
                    break;
                case 11:
                    progressBar.setProgress(100);
                    actionButton.setText(requireContext().getString(R.string.action_success));
                    currentVersionText.setText(requireContext().getString(R.string.unknown));
                    detailText.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.VISIBLE);
                    progressText.setText("UPDATING: " + requireContext().getString(R.string.tip_process_success));
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    }, 2000);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(0);
                        }
                    }, 5000);
                    break;
                // Interrupted byte-stream update: the start button is shown disabled and the
                // interrupted dialog replaces the progress dialog. Building that dialog reassigns
                // detailText and confirmButton.
                case 12:
                    if (progressDialog != null) {
                        progressDialog.setCancelable(true);
                        detailText.setText(requireContext().getString(R.string.tip_reStart));
                        progressText.setVisibility(View.GONE);
                    }
                    tipsView.setText(requireContext().getString(R.string.tip_reStart));
                    tipsView.setVisibility(View.VISIBLE);
                    actionButton.setText(requireContext().getString(R.string.action_start));
                    actionButton.setEnabled(false);
                    actionButton.setBackground(getResources().getDrawable(R.drawable.white_frame));
                    actionButton.setTextColor(getResources().getColor(R.color.White));
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    dialogTitle = "UPDATE INTERRUPTED";
                    showInterruptedDialog();
                    break;
                case 13:
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    tipsView.setText(requireContext().getString(R.string.tip_wrong_reStart));
                    actionButton.setEnabled(false);
                    actionButton.setBackground(getResources().getDrawable(R.drawable.white_frame));
                    actionButton.setTextColor(getResources().getColor(R.color.White));
                    break;
                case 14:
                    newVersionLayout.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    newVersionLayout.setVisibility(View.GONE);
                    break;
                case 16:
                    keepCloseLayout.setVisibility(View.VISIBLE);
                    break;
                case 17:
                    keepCloseLayout.setVisibility(View.GONE);
                    break;
                case 18:
                    newVersionLayout.setVisibility(View.GONE);
                    keepCloseLayout.setVisibility(View.GONE);
                    tipsView.setVisibility(View.GONE);
                    break;
                case 19:
                    gifLayout.setVisibility(View.VISIBLE);
                    break;
                case 20:
                    gifLayout.setVisibility(View.GONE);
                    break;
                case 21:
                    actionButton.setEnabled(false);
                    actionButton.setBackground(getResources().getDrawable(R.drawable.white_frame));
                    actionButton.setTextColor(getResources().getColor(R.color.White));
                    break;
                case 22:
                    actionButton.setEnabled(true);
                    actionButton.setBackground(getResources().getDrawable(R.drawable.green_frame));
                    actionButton.setTextColor(getResources().getColor(R.color.firmware_update_green));
                    break;
                // Same as message 12, but the texts ask the user to turn Bluetooth back on, and it
                // does not open the interrupted dialog.
                case 23:
                    if (progressDialog != null) {
                        progressDialog.setCancelable(true);
                        detailText.setText(requireContext().getString(R.string.tip_turn_on_bluetooth));
                        progressText.setVisibility(View.GONE);
                    }
                    tipsView.setText(requireContext().getString(R.string.tip_turn_on_bluetooth));
                    tipsView.setVisibility(View.VISIBLE);
                    actionButton.setText(requireContext().getString(R.string.action_start));
                    actionButton.setEnabled(false);
                    actionButton.setBackground(getResources().getDrawable(R.drawable.white_frame));
                    actionButton.setTextColor(getResources().getColor(R.color.White));
                    break;
            }
        }
    };

    /**
     * The button's meaning is read from its current text. A label must therefore be set, through
     * actionLabel and message 5 or directly, before a click can reach the matching branch.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            if (actionButton.getText().equals(requireContext().getString(R.string.action_download))) {

                new FirmwareFiles().needsDownload(requireContext());
                // With updateChecked FALSE, as it is initialised, a click starts the download. An
                // 8 s timer shows the re-download prompt if extraction has not finished by then.
                if (updateChecked) {
                    if (currentVersion.equals(newVersion)) {
                        tipMessage = requireContext().getString(R.string.tip_latest_version);
                        sendUiMessage(4);
                    }
                } else {
                    uiHandler.post(downloadRunnable);
                    uiHandler.postDelayed(redownloadRunnable, 8000);
                    actionEnabled = false;
                    actionButton.setEnabled(actionEnabled);

                }
            }
            else if (actionButton.getText().equals(requireContext().getString(R.string.action_start))) {
                // cacheFlagE marks an interrupted byte-stream update, so the resume dialog is
                // shown instead of the version confirmation.
                if (AppConstants.cacheFlagE) {
                    dialogTitle = "RESUME UPDATE";
                    showResumeDialog();
                } else {
                    dialogTitle = requireContext().getString(R.string.title_dialog);
                    showUpdateConfirmDialog();
                }
            }
            else if (actionButton.getText().equals(requireContext().getString(R.string.action_reStart))) {
                // Restart branch: the package folder path is built from the saved product name and
                // the mcuTypeSt key, and its files are printed. The image is then re-read from the
                // start before the base-address request begins the slice stream again.
                String mkdirName = requireContext().getDataDir().getAbsolutePath() + requireContext().getString(R.string.url_app_name) + SharedPrefs.getString(AppConstants.bleProductNameKey, "") + requireContext().getString(R.string.underline) + SharedPrefs.getString(AppConstants.mcuTypeSt, "");
                File[] subFiles = new File(mkdirName).listFiles();
                for (File subFile : subFiles) {
                    System.out.println(subFile.getAbsolutePath());
                }
                FirmwareFiles ff = new FirmwareFiles();
                fileData = ff.readFirmwareBytes(requireContext());
                sentBytes = 0;
                progressBar.setProgress(0);
                actionEnabled = false;
                actionLabel = getString(R.string.action_updating);
                sendUiMessage(5);
                dialogTitle = requireContext().getString(R.string.title_dialog);
                showProgressDialog();
                sendBaseAddressRequest();
                if (AppConstants.cacheFlagC) {
                    saveCachedDevice();
                    AppConstants.cacheFlagC = false;
                }
            }
        }
    };

    Runnable downloadRunnable = new Runnable() {
        public void run() {
            downloadFirmware();
        }
    };
    /**
     * Repeats every 1.5 s until didUpdateEqualizer receives an OtaVersion of at most 8 characters
     * and removes it. The product-name and STV2 polls below work the same way.
     */
    Runnable otaVersionPoll = new Runnable() {
        public void run() {
            requestOtaVersion();
            uiHandler.postDelayed(otaVersionPoll, 1500);
        }
    };
    Runnable stv2VersionPoll = new Runnable() {
        public void run() {
            requestStvVersion();
            uiHandler.postDelayed(stv2VersionPoll, 1500);
        }
    };

    Runnable stv2ProductPoll = new Runnable() {
        public void run() {
            requestStvProductName();
            uiHandler.postDelayed(stv2ProductPoll, 1500);
        }
    };
    /**
     * Retry for the first preset read. Armed 2 s after that read, it re-reads Brightness and calls
     * readNextPreset, which arms it again while Preset1Config is still pending, up to six times.
     */
    Runnable brightnessPollRunnable = new Runnable() {
        public void run() {
            if (pollCount <= 5) {
                systemService.readProperty(getSystem(), TAPropertyType.Brightness);
                readNextPreset();
                pollCount++;
            }
        }
    };
    Runnable productNamePoll = new Runnable() {
        public void run() {
            requestProductName();
            uiHandler.postDelayed(productNamePoll, 1500);
        }
    };
    private int handshakeRetries = 0;
    /**
     * Sends the handshake at most three times, 2 s apart. On the fourth run it stops; if this
     * device has a cached record, it closes the progress dialog after 0.5 s and shows failure
     * message 6. Trace: handshakeRetries 0, 1 and 2 send, and 3 gives up.
     */
    Runnable handshakeRunnable = new Runnable() {
        public void run() {
            if (handshakeRetries >= 3) {
                uiHandler.removeCallbacks(handshakeRunnable);
                PacketEncoder.enabled = true;
                if (findCachedDevice(getSystem().deviceAddress) != null) {
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.cancel();
                        }
                    }, 500);
                    sendUiMessage(6);
                }
            } else {
                PacketEncoder.enabled = true;
                sendFrame(ByteDecoder.decodeHex(""));
                uiHandler.postDelayed(handshakeRunnable, 2000);
                handshakeRetries++;
            }
        }
    };
    /**
     * Posted 8 or 15 s after a download starts. The extract handler removes it on completion;
     * otherwise message 9 makes the dialog cancelable and re-enables the button.
     */
    Runnable redownloadRunnable = new Runnable() {
        public void run() {
            sendUiMessage(9);
        }
    };
    Runnable failRunnable = new Runnable() {
        public void run() {
            sendUiMessage(6);
        }
    };
    /**
     * Sends the frame in 20-byte slices, the last one shorter. A 45-byte frame takes 45 / 20 + 1 =
     * 3 passes of 20, 20 and 5 bytes. After each slice it waits up to 40 ms and sends the same
     * slice again if ackReceived was cleared meanwhile.
     */
    Runnable frameSendRunnable = new Runnable() {
        public void run() {
            byte[] data = OtaFrameCodec.getInstance().buildFrame(frameLength, OtaFrameCodec.getInstance().pageCount());
            int k = 0;
            while (k < data.length / 20 + 1) {
                if (k < data.length / 20) {
                    byte[] subArray = new byte[20];
                    System.arraycopy(data, k * 20, subArray, 0, subArray.length);
                    writeOtaData(subArray);
                } else {
                    byte[] subArray = new byte[data.length % 20];
                    System.arraycopy(data, data.length - data.length % 20, subArray, 0, subArray.length);
                    writeOtaData(subArray);
                }
                int reSendPackageTimes = 0;
                while (reSendPackageTimes < 40 && ackReceived) {
                    reSendPackageTimes++;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (ackReceived) {
                    k++;
                }
                ackReceived = true;
            }
        }
    };
    /**
     * Stage 2 retry, 5 s between runs. It re-posts the frame if the init frame had been
     * acknowledged, and resends the init frame otherwise. The third run posts failure message 6
     * and stops.
     */
    Runnable resendRunnable = new Runnable() {
        public void run() {
            if (transferActive) {
                if (stage == 2) {
                    retryCount++;
                    if (ackState == 1) {
                        ackReceived = true;
                        uiHandler.post(frameSendRunnable);
                    } else if (ackState == 0) {
                        uiHandler.removeCallbacks(frameSendRunnable);
                        sendFrame(OtaFrameCodec.mirrorPair(initFrame));
                    }
                    resendCount++;
                    Log.e("dave", "reSendTime = " + String.valueOf(resendCount));
                    if (resendCount < 3) {
                        uiHandler.postDelayed(resendRunnable, 5000);
                        uiHandler.removeCallbacks(frameSendRunnable);
                    } else {
                        //重发3次，没有响应，则提示重启设备
                        sendUiMessage(6);
                        uiHandler.removeCallbacks(frameSendRunnable);
                        uiHandler.removeCallbacks(resendRunnable);
                    }
                }
            }
        }
    };
    /**
     * Stage 3 retry: it resends the step matching opType and posts message 6 after four runs
     * without progress. For opType 2 the address is rebuilt from the record 16 lines before
     * writePosition, the first record of the last page written, plus an XOR checksum.
     */
    Runnable writePositionRunnable = new Runnable() {
        public void run() {
            if (positionCheckCount < 4 && stage == 3) {
                retryCount++;
                checkByteCount = 0;
                verifyPending = true;
                if (opType == 1) {
                    if (positionCheckCount < 4) {
                        sendFrame(ByteDecoder.decodeHex(""));
                    } else {
                        uiHandler.removeCallbacks(writePositionRunnable);
                        stage = 4;
                        saveCachedDevice();
                        writeDataType = 1;
                        readCurrentRecord();
                        startTimeMillis = System.currentTimeMillis();
                        sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
                        Log.e("dave", "write flash Data");
                    }
                } else if (opType == 2) {
                    // A saved position of 0 means a fresh start, so the read-back address is
                    // writeAddress rather than one rebuilt from the records.
                    if (SharedPrefs.getInt("ota_write_position", 0) == 0) {
                        sendFrame(buildAddressFrame(writeAddress));
                    } else if (fileLines != null) {
                        String[] hexData = null;
                        if (writePosition > 15 && writePosition < fileLines.length) {
                            hexData = fileLines[writePosition - 16].split(":");
                        }
                        if (hexData != null && hexData.length > 1) {
                            byte[] b = ByteDecoder.decodeHex(hexData[1]);
                            if (b[3] == 0) {
                                offsetBytes[0] = b[1];
                                offsetBytes[1] = b[2];
                                ByteBuffer addressBuffer = ByteBuffer.allocate(baseAddress.length + offsetBytes.length);
                                addressBuffer.put(baseAddress);
                                addressBuffer.put(offsetBytes);
                                addressFrame = addressBuffer.array();
                            }
                        }
                        byte[] p = new byte[5];
                        for (int i = 0; i < addressFrame.length; i++) {
                            p[i] = addressFrame[i];
                        }
                        p[4] = computeChecksum(addressFrame)[0];
                        sendFrame(p);
                    }
                } else if (opType == 3) {
                    sendFrame(ByteDecoder.decodeHex(""));
                }
                resendCount++;
                Log.e("dave", "reSendTime = " + String.valueOf(resendCount));
                if (resendCount < 4) {
                    uiHandler.postDelayed(writePositionRunnable, 5000);
                } else {
                    sendUiMessage(6);
                }
            }
        }
    };
    /**
     * Stage 5 retry: it resends the command for the current stepIndex every 5 s. handleGoAck
     * rearms it after each reply, and the fourth resend posts failure.
     */
    private Runnable goCommandRunnable = new Runnable() {
        public void run() {
            if (flashActive) {
                if (stepIndex == 2) {
                    sendFrame(OtaFrameCodec.getInstance().appendChecksum(ByteDecoder.decodeHex(AppConstants.mcuTypeSt.equals("") ? "" : "")));
                } else if (stepIndex == 1) {
                    sendFrame(OtaFrameCodec.mirrorPair(restartCmd));
                }
                resendCount++;
                Log.e("dave", "reSendTime = " + String.valueOf(resendCount) + " writeDataType = " + String.valueOf(writeDataType));
                if (resendCount < 4) {
                    uiHandler.postDelayed(goCommandRunnable, 5000);
                } else {
                    sendUiMessage(6);
                }
            }
        }
    };
    /**
     * Stage 4 retry body. handlePageWriteResponse rearms it 15 s after each reply, and retryWrite
     * reposts it 5 s later.
     */
    Runnable retryWriteRunnable = new Runnable() {
        public void run() {
            retryCount++;
            retryWrite();
        }
    };
    /**
     * Stage 6 retry for the version read, which reads at the fixed address 0x8002800. Four runs
     * without an answer post failure.
     */
    Runnable versionReadRunnable = new Runnable() {
        public void run() {
            if (stage == 6) {
                retryCount++;
                checkByteCount = 0;
                verifyPending = true;
                if (opType == 1) {
                    sendFrame(ByteDecoder.decodeHex(""));
                } else if (opType == 2) {
                    sendFrame(buildAddressFrame(0x8002800));
                } else if (opType == 3) {
                    sendFrame(ByteDecoder.decodeHex(""));
                }
                resendCount++;
                Log.e("dave", "reSendTime = " + String.valueOf(resendCount));
                if (resendCount < 4) {
                    uiHandler.postDelayed(versionReadRunnable, 5000);
                } else {
                    sendUiMessage(6);
                }
            }
        }
    };

    /**
     * Fires 3 s after a reboot write that got no acknowledgement. didSTV2WriteSuccess removes it
     * once the reboot write is acknowledged.
     */
    Runnable rebootRunnable = new Runnable() {
        public void run() {
            rebootCount += 1;
            sendReboot();
        }
    };
    Runnable fetchFirmwareRunnable = new Runnable() {
        public void run() {
            fetchLatestFirmware();
            uiHandler.postDelayed(fetchFirmwareRunnable, 1500);
        }
    };

    /**
     * Finish write for the byte stream; its acknowledgement comes through didSTV2FinishSuccess.
     * The cached record is dropped right away, so a reconnect does not resume.
     */
    private void finishOta() {
        systemService.writeProperty(getSystem(), TAPropertyType.STV2OTAFinish, new byte[]{});
        removeCachedDevice(getSystem().deviceAddress);
    }

    /**
     * Each acknowledged STV2 write calls this again, so the image goes out one 20-byte slice per
     * round trip. For a 45-byte image, offsets 0 and 20 take full slices. Then 40 + 20 is not
     * below 45, so the last slice carries 5 bytes followed by 15 zeros, and the next call finds
     * sentBytes 45 and finishes.
     */
    private void sendNextChunk() {
        if (sentBytes >= fileData.length) {
            finishOta();
            return;
        }
        byte[] slice;
        if (sentBytes + 20 < fileData.length) {
            slice = new byte[20];
            System.arraycopy(fileData, sentBytes, slice, 0, 20);
            sentBytes += 20;
        } else {
            slice = new byte[20];
            System.arraycopy(fileData, sentBytes, slice, 0, fileData.length - sentBytes);
            sentBytes += fileData.length - sentBytes;
        }
        systemService.writeProperty(getSystem(), TAPropertyType.STV2OTARawData, slice);
    }

    /**
     * Makes up to five reboot writes: the first call has rebootCount 0, then rebootRunnable raises
     * it to 1, 2, 3 and 4. At 4 the retries stop, the start button is re-enabled with a reconnect
     * tip, and the cached record is removed.
     */
    private void sendReboot() {
        byte[] cmd = new byte[]{0x01, (byte) 0x10, (byte) new FirmwareFiles().rebootCode(requireContext())};
        systemService.writeProperty(getSystem(), TAPropertyType.STV2OTAReboot, cmd);
        // 未收到回复时每3秒重发一次
        if (rebootCount <= 3) {
            uiHandler.postDelayed(rebootRunnable, 3000);
        } else {
            actionLabel = getString(R.string.action_start);
            actionEnabled = true;
            tipMessage = getString(R.string.tip_reconnect_subwoofer);
            sendUiMessage(4);
            sendUiMessage(5);
            removeCachedDevice(getSystem().deviceAddress);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * Writes nothing when getSystem() returns null.
     */
    private void writeOtaData(Object value) {
        if (getSystem() != null) {
            systemService.writeProperty(getSystem(), TAPropertyType.OtaWrite, value);
        }
    }

    /**
     * Builds one flash page from up to 16 Intel HEX records, starting at writePosition, and checks
     * that they form a full page. Each decoded record is length, two address bytes, type, data and
     * checksum. The data starts at b.length - b[0] - 1, which is index 4 for a well-formed record.
     */
    private void sendPageBlock() {
        int k;
        abortWrite = false;
        byte[] dataBytes = new byte[]{};
        blockValid = true;
        //page Size:16
        int pageSize = 16;
        //把一页所有String数组中拼接成字节数组，并且检验数据有效性
        int byteNum = 0;
        for (k = 0; k < pageSize; k++) {
            if (writePosition + k < fileLines.length) {
                String[] hexData = fileLines[writePosition + k].split(":");
                if (hexData.length > 1) {
                    byte[] b = ByteDecoder.decodeHex(hexData[1]);
                    // The page is valid only if record k sits at offset k * 16 in the page,
                    // carries 16 bytes and is a data record. For example, address low byte 0x30 in
                    // slot 3 gives 48 / 16 = 3. 0xA0 reads as -96, becomes 160 and gives slot 10.
                    int cur = b[2];

                    int cur_ = cur / 16;
                    if (cur < 0) {
                        cur = cur + 256;
                        cur_ = cur / 16;
                    }

                    byteNum += b[0];
                    // Grows dataBytes by copying the old contents into a larger array before
                    // appending this record's data, so after 16 valid records it holds 256 bytes.
                    ByteBuffer buffer_ = ByteBuffer.allocate(dataBytes.length);
                    buffer_.put(dataBytes);

                    dataBytes = new byte[byteNum];
                    System.arraycopy(buffer_.array(), 0, dataBytes, 0, buffer_.array().length);
                    System.arraycopy(b, b.length - b[0] - 1, dataBytes, buffer_.array().length, b[0]);
                    if (!(cur_ == k && b[0] == pageSize && b[3] == 0)) {
                        blockValid = false;
                        break;
                    }
                }
            }
        }
        // 整页有效时整页写入，否则只写当前一行
        if (blockValid) {
            // Frame layout: the byte count minus one first (255 for a full 256-byte page), then
            // the data, then an XOR checksum. That is 258 bytes, sent as twelve slices of 20 and
            // one of 18.
            byte[] data = new byte[byteNum + 1];
            data[0] = (byte) (byteNum - 1);
            System.arraycopy(dataBytes, 0, data, 1, dataBytes.length);
            byte[] finalData = withChecksum(data);
            ackReceived = true;
            // Sends on a separate thread with the same slice-and-wait loop as frameSendRunnable.
            // abortWrite, set by retryWrite, stops it between slices.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int k = 0;
                    while (k < finalData.length / 20 + 1 && !abortWrite) {
                        if (k < finalData.length / 20) {
                            byte[] subArray = new byte[20];
                            System.arraycopy(finalData, k * 20, subArray, 0, subArray.length);
                            writeOtaData(subArray);
                        } else {
                            byte[] subArray = new byte[finalData.length % 20];
                            System.arraycopy(finalData, finalData.length - finalData.length % 20, subArray, 0, subArray.length);
                            writeOtaData(subArray);
                        }
                        int m = 0;
                        while (m < 40 && ackReceived) {
                            m++;
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (ackReceived) {
                            k++;
                        }
                        ackReceived = true;
                    }
                }
            }).start();
        } else {
            // Fallback for an incomplete page: only the single record at writePosition is written,
            // with its own length byte and checksum. A page acknowledgement then advances by one
            // record.
            String[] hexData = fileLines[writePosition].split(":");
            if (hexData.length > 1) {
                byte[] b = ByteDecoder.decodeHex(hexData[1]);
                byte[] data = new byte[b[0] + 1];

                data[0] = (byte) (b[0] - 1);
                System.arraycopy(b, b.length - b[0] - 1, data, 1, b[0]);
                byte[] finalData = withChecksum(data);
                sendFrame(finalData);
            }
        }
    }
    /**
     * 检查OTA更新是否可用
     * @return true-可以进行OTA操作。
     */
    private boolean canUpdate() {
        // False without an attached device or a session; otherwise whatever the session reports.
        if (getSystem() == null){
            return false;
        }
        if (AppConstants.currentSession == null){
            return false;
        }
        return AppConstants.currentSession.isUpdateAvailable();
    }
    // 升级弹窗
    private void showUpdateConfirmDialog() {
        // 新建一个对话框
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .create();
        // Confirmation dialog built on the shared alert layout. Its UPDATE button starts the
        // download with a 15 s re-download timer and opens the progress dialog.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout sure_or_not_layout = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout1 = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout head_layout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finish_layout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finish_layout.setVisibility(View.GONE);
        head_layout.setVisibility(View.GONE);
        sure_or_not_layout.setVisibility(View.VISIBLE);
        TextView textDescription = (TextView) window.findViewById(R.id.textView_dialog_description);
        TextView textDescription2 = (TextView) window.findViewById(R.id.textView_dialog_description2);
        TextView textDescription3 = (TextView) window.findViewById(R.id.textView_dialog_description3);
        textDescription.setVisibility(View.VISIBLE);
        textDescription2.setVisibility(View.VISIBLE);
        textDescription3.setVisibility(View.VISIBLE);
        textDescription.setText(getString(R.string.tip_start_ota));
        textDescription2.setText(getString(R.string.keep_mobile_close_tips));
        textDescription3.setText("Firmware Update:" + currentVersion + " > " + newVersion);
        textDescription.setGravity(Gravity.LEFT);
        textDescription2.setGravity(Gravity.LEFT);
        textDescription3.setGravity(Gravity.LEFT);
        TextView title = (TextView) window.findViewById(R.id.textView_dialog_title);
        title.setText(dialogTitle);
        // 确定按钮响应事件
        TextView tv_yes = (TextView) window.findViewById(R.id.tv_yes);
        tv_yes.setText("UPDATE");
        tv_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 下载并解压固件包
                new FirmwareFiles().needsDownload(requireContext());
                uiHandler.post(downloadRunnable);
                uiHandler.postDelayed(redownloadRunnable, 15000);
                actionEnabled = false;
                dialog.cancel();
                showProgressDialog();
                if (!productName.contains(getString(R.string.svs_17ultra)) && !productName.contains(getString(R.string.svs_5000)) && !AppConstants.brandName.contains(getString(R.string.svs_3000_Revolution))) {
                    System.out.println(!mcuType.equals("") ? "" : "");
                } else {
                    // For the byte-stream group, the device is saved to the cached list as
                    // updating before any transfer, so a drop from here on is resumed on
                    // reconnect. The reboot and byte counters restart from zero.
                    saveCachedDevice();
                    rebootCount = 0;
                    sentBytes = 0;
                    reconnectOnReady = false;
                    reconnectAfterClose = false;
                    rebootCount = 0;
                }
            }
        });

        // 取消按钮点击事件
        TextView tv_no = (TextView) window.findViewById(R.id.tv_no);
        tv_no.setText("CANCEL");
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Opens the progress dialog and points detailText, progressText, dialogTitleText,
     * confirmButton and cancelButton at its views for the message handler to update. It cannot be
     * dismissed until message 9 or 12 allows it, and its close button stays hidden until a success
     * message shows it.
     */
    private void showProgressDialog() {
        // 新建一个对话框
        progressDialog = new AlertDialog.Builder(getActivity())
                .create();
        progressDialog.show();
        Window window = progressDialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout sure_or_not_layout = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout1 = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout head_layout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finish_layout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finish_layout.setVisibility(View.GONE);
        head_layout.setVisibility(View.GONE);
        sure_or_not_layout.setVisibility(View.VISIBLE);
        detailText = (TextView) window.findViewById(R.id.textView_dialog_description);
        progressText = (TextView) window.findViewById(R.id.textView_dialog_description2);
        detailText.setVisibility(View.VISIBLE);
        detailText.setText(getString(R.string.keep_mobile_close_tips));
        detailText.setGravity(Gravity.LEFT);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Preparing Update");
        progressDialog.setCancelable(false);
        dialogTitleText = (TextView) window.findViewById(R.id.textView_dialog_title);
        dialogTitleText.setText(dialogTitle);
        confirmButton = (TextView) window.findViewById(R.id.tv_yes);
        cancelButton = (TextView) window.findViewById(R.id.tv_no);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setText("CLOSE");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.cancel();
            }
        });
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Like the update confirmation, but with the resume texts and no visible cancel button. RESUME
     * runs the same download and caching steps.
     */
    private void showResumeDialog() {
        // 新建一个对话框
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout sure_or_not_layout = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout1 = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout head_layout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finish_layout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finish_layout.setVisibility(View.GONE);
        head_layout.setVisibility(View.GONE);
        sure_or_not_layout.setVisibility(View.VISIBLE);
        TextView textDescription = (TextView) window.findViewById(R.id.textView_dialog_description);
        TextView textDescription2 = (TextView) window.findViewById(R.id.textView_dialog_description2);
        textDescription.setVisibility(View.VISIBLE);
        textDescription2.setVisibility(View.VISIBLE);
        textDescription.setText(getString(R.string.tip_ota_resume_tip1));
        textDescription2.setText(getString(R.string.tip_ota_resume_tip2));
        textDescription.setGravity(Gravity.LEFT);
        textDescription2.setGravity(Gravity.LEFT);
        TextView title = (TextView) window.findViewById(R.id.textView_dialog_title);
        title.setText(dialogTitle);
        // 确定按钮响应事件
        TextView tv_yes = (TextView) window.findViewById(R.id.tv_yes);
        tv_yes.setText("RESUME");
        tv_yes.setGravity(Gravity.CENTER);
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 下载并解压固件包
                new FirmwareFiles().needsDownload(requireContext());
                uiHandler.post(downloadRunnable);
                uiHandler.postDelayed(redownloadRunnable, 15000);
                actionEnabled = false;
                dialog.cancel();
                showProgressDialog();
                if (!productName.contains(getString(R.string.svs_17ultra)) && !productName.contains(getString(R.string.svs_5000)) && !AppConstants.brandName.contains(getString(R.string.svs_3000_Revolution))) {
                    System.out.println(!mcuType.equals("") ? "" : "");
                } else {
                    saveCachedDevice();
                    rebootCount = 0;
                    sentBytes = 0;
                    reconnectOnReady = false;
                    reconnectAfterClose = false;
                    rebootCount = 0;
                }
            }
        });

        // 取消按钮点击事件
        TextView tv_no = (TextView) window.findViewById(R.id.tv_no);
        tv_no.setText("CANCEL");
        tv_no.setVisibility(View.GONE);
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Building the interrupted dialog reassigns detailText, dialogTitleText, confirmButton and
     * cancelButton. Later messages that write those fields change this dialog, not the progress
     * dialog.
     */
    private void showInterruptedDialog() {
        // 新建一个对话框
        interruptDialog = new AlertDialog.Builder(getActivity())
                .create();
        interruptDialog.show();
        Window window = interruptDialog.getWindow();
        window.setContentView(R.layout.alert_dialog);
        window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout sure_or_not_layout = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
        LinearLayout layout1 = (LinearLayout) window.findViewById(R.id.layout_dialog);
        RelativeLayout head_layout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
        LinearLayout finish_layout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);
        finish_layout.setVisibility(View.GONE);
        head_layout.setVisibility(View.GONE);
        sure_or_not_layout.setVisibility(View.VISIBLE);
        detailText = (TextView) window.findViewById(R.id.textView_dialog_description);
        interruptTipText = (TextView) window.findViewById(R.id.textView_dialog_description2);
        detailText.setVisibility(View.VISIBLE);
        detailText.setText(getString(R.string.tip_interrupted));
        detailText.setGravity(Gravity.LEFT);
        interruptTipText.setVisibility(View.VISIBLE);
        interruptTipText.setText(getString(R.string.tip_interrupted_tips));
        interruptTipText.setGravity(Gravity.LEFT);
        interruptDialog.setCancelable(true);
        dialogTitleText = (TextView) window.findViewById(R.id.textView_dialog_title);
        dialogTitleText.setText(dialogTitle);
        confirmButton = (TextView) window.findViewById(R.id.tv_yes);
        cancelButton = (TextView) window.findViewById(R.id.tv_no);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(getString(R.string.action_continue));
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interruptDialog.cancel();
            }
        });
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Posts asynchronously. The message runs after the current callback returns and reads the
     * field values it finds at that time.
     */
    private void sendUiMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        uiHandler.sendMessage(msg);
    }

    /**
     * Stage 4 handler, one page per round. The write command acknowledged (1) sends the address;
     * the address acknowledged (2) sends the page; the page acknowledged (3) advances
     * writePosition, reads the next record and sends the write command again. The 15 s retry timer
     * is rearmed after every reply while the transfer is active.
     */
    private void handlePageWriteResponse(byte[] value) {
        if (transferActive) {
            switch (writeDataType) {
                case 1:
                    if (value[0] == ackByte) {
                        writeDataType = 2;
                        // If no address has been built yet, readCurrentRecord builds it from the
                        // record at writePosition before the frame is sent.
                        if (addressFrame != null) {
                            sendFrame(OtaFrameCodec.getInstance().appendChecksum(addressFrame));
                        } else {
                            readCurrentRecord();
                            sendFrame(OtaFrameCodec.getInstance().appendChecksum(addressFrame));
                        }
                    } else {
                        retryCount++;
                        // A 0x1f reply on the second try skips ahead to the address. Any other
                        // failure resends the write command, and more than 10 failures end the
                        // transfer with message 6.
                        if (value[0] == 0x1f && retryFlag) {
                            retryFlag = false;
                            writeDataType = 2;
                            sendFrame(OtaFrameCodec.getInstance().appendChecksum(addressFrame));
                        } else {
                            retryFlag = true;
                            writeDataType = 1;
                            sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
                        }
                    }
                    if (retryCount > 10) {
                        transferActive = false;
                        sendUiMessage(6);
                    }
                    break;
                case 2:
                    // An acknowledged address resets the failure count and sends the page. A
                    // failure goes back to the write command, and more than maxRetries failures
                    // end the transfer.
                    if (value[0] == ackByte) {
                        writeDataType = 3;
                        retryCount = 0;
                        sendPageBlock();
                    } else {
                        Log.e("Frankie", "");
                        retryCount++;
                        writeDataType = 1;
                        sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
                    }
                    if (retryCount > maxRetries) {
                        transferActive = false;
                        sendUiMessage(6);
                    }
                    break;
                case 3:
                    if (value[0] == ackByte) {
                        if (blockValid) {
                            writePosition += 16;
                        } else {
                            writePosition++;
                        }
                        lastPosition = writePosition;
                        positionRetries = 0;
                        // Posts a progress update only when the whole percentage rises. For
                        // example, with 2000 lines writePosition 32 gives 1 against a bar at 0.
                        // This limits how often message 7 saves the position.
                        if (writePosition * 100 / fileLines.length - progressBar.getProgress() > 0) {
                            sendUiMessage(7);
                        }
                        retryCount = 0;
                        resendCount = 0;
                        writeDataType = 1;
                        readCurrentRecord();
                    } else {
                        Log.e("Frankie", "WRITE_DATA_START 失败ACK");
                        writeDataType = 1;
                        retryCount++;
                        if (lastPosition == writePosition) {
                            positionRetries++;
                        }
                    }
                    // Eight failed acknowledgements at the same position restart from the first
                    // record. The saved position and base address are cleared, and the init frame
                    // is sent again in stage 2 with its 5 s resend timer.
                    if (positionRetries > 7) {
                        Log.e("Frankie", "reSendWritePositionTimes > 7)");
                        uiHandler.removeCallbacks(writePositionRunnable);
                        ((Buffer) checkBuffer).clear();
                        writePosition = 0;
                        baseAddress = ByteDecoder.decodeHex("0800");
                        SharedPrefs.putInt("ota_write_position", 0);
                        //清空进度条
                        sendUiMessage(7);
                        //按照初始步骤进行一遍吧
                        transferActive = true;
                        writeAddress = OtaFrameCodec.readInt(OtaFrameCodec.getInstance().startAddresses(), 0);
                        pageStep = (OtaFrameCodec.readInt(OtaFrameCodec.getInstance().endAddresses(), 0) - writeAddress) / 4;
                        ackState = 0;
                        stage = 2;
                        uiHandler.postDelayed(resendRunnable, 5000);
                        sendFrame(OtaFrameCodec.mirrorPair(initFrame));
                        Log.e("dave", "check fail!");
                    } else if (transferActive) {
                        sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
                    }
                    break;
            }
            uiHandler.removeCallbacks(retryWriteRunnable);
            uiHandler.postDelayed(retryWriteRunnable, 15000);
        }
    }

    /**
     * Queues the reads done before the reboot into update mode; the preset names come from
     * AppConstants and the model from the device. The STV2OTAReboot entry, last in the queue,
     * makes readNextPreset send the reboot.
     */
    private void prepareProperties() {
        presetMap.put(TAPropertyType.PresetName1, AppConstants.movieMode);
        presetMap.put(TAPropertyType.PresetName2, AppConstants.musicMode);
        presetMap.put(TAPropertyType.PresetName3, AppConstants.customMode);
        presetMap.put(TAPropertyType.ModelNumber, getSystem().deviceName);
        pendingPresetReads.add(TAPropertyType.Preset1Config);
        pendingPresetReads.add(TAPropertyType.Preset2Config);
        pendingPresetReads.add(TAPropertyType.Preset3Config);
        pendingPresetReads.add(TAPropertyType.CurrentPresetConfig);
        pendingPresetReads.add(TAPropertyType.STV2OTAReboot);
    }

    /**
     * Stage 1 reply. On acknowledgement, either the stage 6 version read starts, or the stored hex
     * file is read and split; when the split yields more than 10 entries, startWithFile begins the
     * flash. A non-acknowledgement is only logged.
     */
    private void handleHandshakeReply(byte[] value) {
        if (value[0] == ackByte) {
            Log.e("Frankie", "");
            if (!productName.contains("") && !productName.contains("") && !productName.contains("") && !productName.contains("")) {
                uiHandler.removeCallbacks(failRunnable);
                stage = 6;
                opType = 1;
                uiHandler.postDelayed(versionReadRunnable, 5000);
                sendFrame(OtaFrameCodec.mirrorPair(startCmd));
            } else {
                FirmwareFiles fd = new FirmwareFiles();
                Log.e("Frankie", "product名字是=========》" + SharedPrefs.getString(AppConstants.bleProductNameKey, ""));
                String oldString = "";
                try {
                    oldString = fd.readFileText(fd.firmwareFile(requireContext()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String[] fileArrayLine = oldString.split("");
                Log.e("dave", String.valueOf(fileArrayLine.length) + " " + fileArrayLine[fileArrayLine.length - 1]);
                if (fileArrayLine.length > 10) {
                    startWithFile(fileArrayLine);
                } else {
                    Toast.makeText(getActivity(), "file is null, please add a hex file.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.e("dave", "please reStart Device");
        }
    }

    /**
     * With no download URL yet, the firmware info is fetched first, and fetchFirmwareRunnable
     * repeats until it succeeds. The save path joins save_dir_name, productName, underline and
     * mcuType, and the result arrives in onSuccess or onFailure.
     */
    private void downloadFirmware() {
        if (downloadUrl == null) {
            uiHandler.post(fetchFirmwareRunnable);
        } else {
            FileDownloader.getInstance().download(requireContext(), downloadUrl, requireContext().getString(R.string.save_dir_name) + productName + requireContext().getString(R.string.underline) + mcuType, this);
        }
    }

    /**
     * Stage 2: the first acknowledgement answers the init frame and triggers frameSendRunnable.
     * The second answers that frame, cancels the stage 2 timers, and begins the stage 3 read-back
     * with the start command and a 5 s retry.
     */
    private void handleStartReply(byte[] value) {
        if (transferActive) {
            switch (ackState) {
                case 0:
                    if (value[0] == ackByte) {
                        ackState = 1;
                        ackReceived = true;
                        uiHandler.post(frameSendRunnable);
                    } else {
                        sendFrame(OtaFrameCodec.mirrorPair(initFrame));
                    }
                    break;
                case 1:
                    if (value[0] == ackByte) {
                        retryCount = 0;
                        resendCount = 0;
                        uiHandler.removeCallbacks(resendRunnable);
                        stage = 3;
                        opType = 1;
                        uiHandler.postDelayed(writePositionRunnable, 5000);
                        uiHandler.removeCallbacks(failRunnable);
                        sendFrame(OtaFrameCodec.mirrorPair(startCmd));
                    }
                    break;
            }
        }
    }

    /**
     * Starts or resumes the hex flash. The signal-processing observer is removed so its callbacks
     * stay out of the raw exchange; handleGoAck registers a new one after the go step.
     */
    private void startWriting() {
        Log.e("Frankie", "");
        System.out.println(mcuType);
        PacketEncoder.enabled = true;
        try {
            if (digitalSignalService != null && getSystem() != null) {
                digitalSignalService.unregisterObserver(this);
            }
        } catch (IllegalStateException e) {
            Log.e("dave", " unregister is wrong = " + e.toString());
        }
        // A saved position of 0 starts afresh from the codec's start address, with a 7 s resend
        // and a 10 s failure timer. Any other value resumes at the saved base address, or the
        // default text 0800 when none was stored.
        if (SharedPrefs.getInt("ota_write_position", 0) == 0) {
            transferActive = true;
            writeAddress = OtaFrameCodec.readInt(OtaFrameCodec.getInstance().startAddresses(), 0);
            pageStep = (OtaFrameCodec.readInt(OtaFrameCodec.getInstance().endAddresses(), 0) - writeAddress) / 4;
            ackState = 0;
            stage = 2;
            uiHandler.postDelayed(resendRunnable, 7000);
            // failRunnable posts message 6 unless handleStartReply removes it on the second
            // acknowledgement, or handleHandshakeReply removes it first.
            uiHandler.postDelayed(failRunnable, 10000);
            // 10秒内只发送一次起始帧
            if (!resumeGuard) {
                resumeGuard = true;
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        resumeGuard = false;
                    }
                }, 10000);
                sendFrame(OtaFrameCodec.mirrorPair(initFrame));
            }
        } else {
            baseAddress = ByteDecoder.decodeHex(SharedPrefs.getString("ota write linear addresses", "0800"));
            // resetState leaves resumeFromSaved true, so a resume normally re-checks the last
            // written page in stage 3 before writing more. The other two branches go straight to
            // stage 4.
            if (resumeFromSaved) {
                writePosition = SharedPrefs.getInt("ota_write_position", 0);
                retryCount = 0;
                resendCount = 0;
                stage = 3;
                opType = 1;
                uiHandler.postDelayed(writePositionRunnable, 5000);
                sendFrame(OtaFrameCodec.mirrorPair(startCmd));
            } else if (resumeAlt) {
                writePosition = SharedPrefs.getInt("ota_write_position", 0);
                sendUiMessage(7);
                stage = 4;
                writeDataType = 1;
                transferActive = true;
                readCurrentRecord();
                uiHandler.postDelayed(retryWriteRunnable, 5000);
                sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
            }
            else {
                writePosition = SharedPrefs.getInt("ota_write_position", 0);
                sendUiMessage(7);
                stage = 4;
                transferActive = true;
                readCurrentRecord();
                uiHandler.postDelayed(retryWriteRunnable, 5000);
                retryWrite();
            }
        }
    }

    /**
     * Reads the record at writePosition by its Intel HEX type. Type 0 (data) builds addressFrame
     * from baseAddress and the record's two address bytes. Type 4 (extended linear address) stores
     * a new baseAddress and moves on to the next record. Type 1 or 5 ends the data and starts
     * stage 5.
     */
    private void readCurrentRecord() {
        if (fileLines != null) {
            String[] hexData = fileLines[writePosition].split(":");
            if (hexData.length > 1) {
                byte[] b = ByteDecoder.decodeHex(hexData[1]);
                // 按hex记录类型处理
                switch (b[3]) {
                    case 0:
                        offsetBytes[0] = b[1];
                        offsetBytes[1] = b[2];
                        ByteBuffer addressBuffer = ByteBuffer.allocate(baseAddress.length + offsetBytes.length);
                        addressBuffer.put(baseAddress);
                        addressBuffer.put(offsetBytes);
                        addressFrame = addressBuffer.array();
                        break;
                    // For example, a record decoding to 02 00 00 04 08 00 F2 sets baseAddress to
                    // 08 00 and saves it as hex text for resuming. It then recurses onto the
                    // following record, so the address frame is built from the next data record.
                    case 4:
                        // 扩展线性地址：保存新的基地址
                        baseAddress[0] = b[4];
                        baseAddress[1] = b[5];
                        SharedPrefs.putString("ota write linear addresses", ByteDecoder.encodeHex(baseAddress));
                        writePosition++;
                        Log.e("dave", "linearAddresses = " + ByteDecoder.encodeHex(baseAddress));
                        readCurrentRecord();
                        break;
                    // End of data: the transfer flag is dropped, stage 5 sends the restart
                    // command, and the go retry is armed.
                    case 5:
                    case 1:
                        writePosition++;
                        transferActive = false;
                        flashActive = true;
                        stage = 5;
                        stepIndex = 1;
                        sendFrame(OtaFrameCodec.mirrorPair(restartCmd));
                        uiHandler.postDelayed(goCommandRunnable, 5000);
                        break;
                }
            }
        } else {
            Log.e("dave", "fileArrayData == null");
        }
    }

    private void requestOtaVersion() {
        systemService.writeProperty(getSystem(), TAPropertyType.OtaVersion, null);
    }
    /**
     * On success, stores the new version and URL and removes fetchFirmwareRunnable to stop the 1.5
     * s retry. The update prompt is shown only when both versions are known and AppBuildConfigType
     * says the new one should be installed. On failure nothing is removed, so the retry continues.
     */
    private void fetchLatestFirmware(){
        FirmwareUpdateManager.fetchProductInfoByName(productModel, new FirmwareCallback() {
            @Override
            public void onSuccess(FirmwarePackageInfo packageInfo) {
                newVersion = packageInfo.getLatestVersion();
                downloadUrl = packageInfo.getDownloadUrl();
                if (AppConstants.currentSession != null){
                    AppConstants.currentSession.updatePackageInfo(packageInfo);
                }
                sendUiMessage(1);
                if (!currentVersion.equals(getString(R.string.unknown)) && !newVersion.equals(getString(R.string.unknown)) && AppBuildConfigType.getCurrent().shouldUpdate(currentVersion,newVersion)) {
                    actionLabel = requireContext().getString(R.string.action_start);
                    actionEnabled = true;
                    tipMessage = requireContext().getString(R.string.tip_start_ota);
                    sendUiMessage(14);
                    sendUiMessage(16);
                    sendUiMessage(19);
                    sendUiMessage(22);
                    sendUiMessage(4);
                } else {
                    actionLabel = requireContext().getString(R.string.has_the_latest_firmware);
                    actionEnabled = false;
                    sendUiMessage(15);
                    sendUiMessage(17);
                    sendUiMessage(20);
                    sendUiMessage(21);
                }
                sendUiMessage(5);
                uiHandler.removeCallbacks(fetchFirmwareRunnable);
            }

            @Override
            public void onFailure(String message) {
                Log.e("OTAFragment", "getLatestFirmwarePackageInfo->onFailure: " + message);
            }
        });
    }

    /**
     * Returns the first record whose MAC equals the given address, or null when the stored list is
     * empty or has no match. The list is parsed anew on each call.
     */
    private OtaDevice findCachedDevice(String mac) {
        String json = SharedPrefs.getString(AppConstants.otaDeviceListKey, "");
        if (!json.equals("")) {
            List<OtaDevice> devices = new Gson().fromJson(json, new TypeToken<List<OtaDevice>>() {
            }.getType());
            for (OtaDevice device : devices) {
                if (mac.equals(device.getMac())) {
                    return device;
                }
            }
        }
        return null;
    }

    private void requestProductName() {
        systemService.writeProperty(getSystem(), TAPropertyType.ProductName, null);
    }

    /**
     * The two STV2 requests differ only in their one-byte payload: 0x01 for the version and 0x02
     * for the product name. Answers arrive in didUpdateEqualizer.
     */
    private void requestStvVersion() {
        byte[] bundle = new byte[]{0x01};
        systemService.writeProperty(getSystem(), TAPropertyType.STV2OTAVersion, bundle);
    }

    private void requestStvProductName() {
        byte[] bundle = new byte[]{0x02};
        systemService.writeProperty(getSystem(), TAPropertyType.STV2OTAProductName, bundle);
    }

    /**
     * Appends one XOR checksum byte. For example, 0F AA 55 gives 0F ^ AA = A5, then A5 ^ 55 = F0,
     * so the result is 0F AA 55 F0.
     */
    private byte[] withChecksum(byte[] payload) {
        byte[] result = new byte[payload.length + 1];
        for (int i = 0; i < payload.length; i++) {
            result[i] = payload[i];
        }
        byte[] checksum = computeChecksum(payload);
        result[payload.length] = checksum[0];
        return result;
    }

    /**
     * Five-byte read address frame: the bytes ByteDecoder produces from the address's hex text
     * fill the start of the array, and byte 4 holds their XOR checksum.
     */
    private byte[] buildAddressFrame(int address) {
        byte[] plain = new byte[5];
        byte[] addressBytes = ByteDecoder.decodeHex(Integer.toHexString(address));
        for (int i = 0; i < addressBytes.length; i++) {
            plain[i] = addressBytes[i];
        }
        plain[4] = computeChecksum(addressBytes)[0];
        return plain;
    }

    // 所有字节依次异或
    private byte[] computeChecksum(byte[] bytes) {
        // Signed bytes are turned into 0 to 255 before each XOR; for example, 0xAA is read as -86
        // and becomes 170. The running value is carried between steps as the first byte of a
        // re-decoded hex string, and callers use element 0.
        int checksum = 0;
        byte[] array = ByteDecoder.decodeHex(Integer.toHexString(bytes[0] & 255));
        for (int i = 1; i < bytes.length; i++) {
            int next = bytes[i];
            if (next < 0) {
                next = next + 256;
            }
            int current = array[0];
            if (current < 0) {
                current = current + 256;
                checksum = current ^ next;
                array = ByteDecoder.decodeHex(Integer.toHexString(checksum));
            } else {
                checksum = current ^ next;
                array = ByteDecoder.decodeHex(Integer.toHexString(checksum));
            }
        }
        return array;
    }

    /**
     * Picks a numeric product type from the first matching substring, checked in this order; no
     * match leaves type 0. That type, plus further substring checks against the
     * AppConstants.freqPoint values, decides the returned name.
     */
    private String resolveProductType(String name) {
        int productType;
        if (name.contains("16")) {
            productType = 16;
        } else if (name.contains("17")) {
            productType = 17;
        } else if (name.contains("") || name.contains("1000")) {
            productType = 1000;
        } else if (name.contains("") || name.contains("2000")) {
            productType = 2000;
        } else if (name.contains("") || name.contains("3000")) {
            productType = 3000;
        } else if (name.contains("") || name.contains("4000")) {
            productType = 4000;
        } else if (name.contains("") || name.contains("5000")) {
            productType = 5000;
        } else if (name.contains("1100")) {
            productType = 1100;
        } else {
            productType = 0;
        }
        String productTypeName = name.contains("MICRO") && productType == AppConstants.freqPoint3000 ? "" : "";
        if (name.contains("INWALL") && productType == AppConstants.freqPoint3000)
            productTypeName = "";
        if (name.contains("REVOLUTION") && productType == AppConstants.freqPoint3000)
            productTypeName = "";
        if (name.contains("")) {
            if (productType == AppConstants.freqPoint16) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint17) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint1000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint2000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint3000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint4000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint5000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint1100) {
                productTypeName = "";
            }
        } else if (name.contains("")) {
            if (productType == AppConstants.freqPoint1000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint2000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint3000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint4000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint5000) {
                productTypeName = "";
            }
        } else if (name.contains("")) {
            if (productType == AppConstants.freqPoint16) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint17) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint1000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint2000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint3000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint4000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint5000) {
                productTypeName = "";
            } else if (productType == AppConstants.freqPoint1100) {
                productTypeName = "";
            }
        }
        return productTypeName;
    }

    /**
     * Stage 5: an acknowledged restart command is followed by the checksummed step-2 command. Its
     * acknowledgement clears the cached record and shows success once progress reaches 100 %; for
     * example, 1001 lines with writePosition 1001 give 1001 * 100 / 1000 = 100.1. The
     * signal-processing service is then rebuilt and registered again.
     */
    private void handleGoAck(byte[] value) {
        if (flashActive) {
            switch (stepIndex) {
                case 1:
                    if (value[0] == ackByte) {
                        stepIndex = 2;
                        sendFrame(OtaFrameCodec.getInstance().appendChecksum(ByteDecoder.decodeHex(AppConstants.mcuTypeSt.equals("") ? "" : "")));
                    } else {
                        sendFrame(OtaFrameCodec.mirrorPair(restartCmd));
                        Log.e("dave", "please reStart Device");
                    }
                    break;
                case 2:
                    if (value[0] == ackByte) {
                        if (writePosition * 100f / (fileLines.length - 1) >= 100) {
                            removeCachedDevice(getSystem().deviceAddress);
                            sendUiMessage(8);
                        }
                        uiHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (digitalSignalService != null) {
                                        digitalSignalService.unregisterObserver(OTAFragment.this);
                                        digitalSignalService = null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                digitalSignalService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
                                if (digitalSignalService != null) {
                                    digitalSignalService.registerObserver(OTAFragment.this);
                                }
                            }
                        });
                    } else {
                        sendFrame(OtaFrameCodec.getInstance().appendChecksum(ByteDecoder.decodeHex(AppConstants.mcuTypeSt.equals("") ? "" : "")));
                        Log.e("dave", "send go fail");
                    }
                    break;
            }
            // Every reply, success or not, rearms the 5 s go retry.
            uiHandler.removeCallbacks(goCommandRunnable);
            uiHandler.postDelayed(goCommandRunnable, 5000);
        }
    }

    /**
     * Same clean-up as a disconnection. A byte-stream update is marked for reconnect with
     * Bluetooth-off message 23, and an active hex transfer fails with message 6; otherwise the
     * prompt is hidden. Runnables are then cancelled and the signal-processing service is rebuilt.
     */
    private void onBluetoothOff() {
        Message msg0 = new Message();
        msg0.what = 2;
        uiHandler.sendMessage(msg0);
        Log.e("Frankie", "" + AppConstants.cacheFlagB);

        if (AppConstants.cacheFlagB) {
            reconnectOnReady = true;
            reconnectAfterClose = true;
            sendUiMessage(23);
        }

        if (transferActive) {
            sendUiMessage(6);
        } else {
            Message msg = new Message();
            msg.what = 18;
            uiHandler.sendMessage(msg);
        }
        cancelAllRunnables();

        try {
            if (digitalSignalService != null) {
                digitalSignalService.unregisterObserver(this);
                digitalSignalService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        digitalSignalService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        digitalSignalService.registerObserver(this);
    }

    /**
     * Fills the version, type and name fields from the current session, or the unknown text when
     * there is none. downloadUrl is taken only when the package info carries one.
     */
    private void loadFirmwareInfo(){
        if (AppConstants.currentSession != null){
            currentVersion = AppConstants.currentSession.getFirmwareVersionOrUnknown();
            newVersion = AppConstants.currentSession.getPackageVersion();
            mcuType = AppConstants.currentSession.getModelType().getServerName();
            productName = AppConstants.currentSession.getProductName();
            productModel = AppConstants.currentSession.getFirmwareName();
            if (AppConstants.currentSession.getPackageInfo() != null && AppConstants.currentSession.getPackageInfo().getDownloadUrl() != null) {
                downloadUrl = AppConstants.currentSession.getPackageInfo().getDownloadUrl();
            }
        } else {
            currentVersion = getString(R.string.unknown);
            newVersion = getString(R.string.unknown);
            mcuType = getString(R.string.unknown);
            productName = getString(R.string.unknown);
            productModel = getString(R.string.unknown);
            tipMessage = getString(R.string.symbol_blank);
            downloadUrl = getString(R.string.symbol_blank);
            actionLabel = getString(R.string.symbol_blank);
        }
    }

    /**
     * Returns the hex exchange to its idle state and clears the saved position and linear address.
     * flashActive, positionCheckCount, fileLines, sentBytes and rebootCount are left as they were.
     */
    private void resetState() {
        stage = 0;
        ackState = 0;
        stepIndex = 0;
        retryCount = 0;
        resendCount = 0;
        opType = 0;
        writePosition = 0;
        baseAddress = new byte[2];
        offsetBytes = new byte[2];
        ackReceived = true;
        transferActive = false;
        abortWrite = false;
        retryFlag = false;
        resumeFromSaved = true;
        resumeAlt = false;
        writeDataType = 0;
        lastPosition = 0;
        positionRetries = 0;
        pollCount = 0;
        maxRetries = 10;
        handshakeRetries = 0;
        checkBuffer = ByteBuffer.allocate(257);
        versionBuffer = ByteBuffer.allocate(17);
        SharedPrefs.putInt("ota_write_position", 0);
        SharedPrefs.putString("ota write linear addresses", "");
        PacketEncoder.enabled = false;
        // initFrame and frameLength are picked from AppConstants.mcuTypeSt, so it must hold the
        // device's type before this runs for the transfer to use the matching values.
        initFrame = AppConstants.mcuTypeSt.equals("") ? new byte[]{0x44} : new byte[]{0x43};
        frameLength = AppConstants.mcuTypeSt.equals("") ? 6 : 20;
    }

    /**
     * Binds the main views and loads the guide animation with Glide. The action button starts
     * disabled either way, and is enabled later by a successful fetch or by message 22.
     */
    private void bindViews(View view){
        currentVersionText = (TextView) view.findViewById(R.id.current_version);
        newVersionText = (TextView) view.findViewById(R.id.new_version);
        mcuTypeText = (TextView) view.findViewById(R.id.mcu_type);
        tipsView = (TextView) view.findViewById(R.id.show_tips);
        newVersionLayout = (LinearLayout) view.findViewById(R.id.new_version_layout);
        keepCloseLayout = (LinearLayout) view.findViewById(R.id.keep_mobile_close_tips);
        gifLayout = (LinearLayout) view.findViewById(R.id.gif_subwoofer_layout);
        gifView = (ImageView) view.findViewById(R.id.gif_subwoofer);
        Glide.with(this).load(R.raw.firmware_update_guide).into(gifView);
        actionButton = (TextView) view.findViewById(R.id.btn_action);

        if (AppConstants.currentSession != null){
            currentVersionText.setText(AppConstants.currentSession.getFirmwareVersionOrUnknown());
            newVersionText.setText(AppConstants.currentSession.getPackageVersion());
        }
        mcuTypeText.setText(mcuType);
        progressBar = (ProgressBar) view.findViewById(R.id.ota_progress);
        progressBar.setEnabled(false);
        actionButton.setOnClickListener(actionClickListener);

        if (canUpdate()) {
            actionLabel = requireContext().getString(R.string.action_start);
            actionEnabled = false;
        } else {
            actionLabel = requireContext().getString(R.string.has_the_latest_firmware);
            actionEnabled = false;
        }

        sendUiMessage(5);
    }

    /**
     * Stage 4 retry: resends the frame matching writeDataType, rebuilding a page resend with
     * sendPageBlock. The other sends set abortWrite first, so an unfinished page thread stops.
     * Four runs without a reply post failure.
     */
    private void retryWrite() {
        if (transferActive && stage == 4) {
            if (writeDataType == 2) {
                abortWrite = true;
                sendFrame(OtaFrameCodec.getInstance().appendChecksum(addressFrame));
            } else if (writeDataType == 3) {
                sendPageBlock();
            } else {
                abortWrite = true;
                sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
            }
            resendCount++;
            Log.e("dave", "reSendTime = " + String.valueOf(resendCount) + " writeDataType = " + String.valueOf(writeDataType));
            if (resendCount < 4) {
                uiHandler.postDelayed(retryWriteRunnable, 5000);
            } else {
                sendUiMessage(6);
            }
        }
    }

    /**
     * Stage 3 read-back check, in three steps by opType. The command acknowledged sends the
     * address; the address acknowledged sends the read; the read reply is then gathered in
     * checkBuffer until it reaches 257 bytes. A fresh start checks that pages are erased, and a
     * resume compares the last written page.
     */
    private void handleVerifyResponse(byte[] value) {
        Log.e("Frankie", "readCheckEraseHexData");

        if (transferActive) {
            switch (opType) {
                case 1:
                    Log.e("Frankie", "readDataType=READ_DATA_POSITION");
                    if (value[0] == ackByte) {
                        opType = 2;
                        if (SharedPrefs.getInt("ota_write_position", 0) == 0) {
                            sendFrame(buildAddressFrame(writeAddress));
                        } else if (fileLines != null) {
                            // When resuming, the address is rebuilt from the record 16 lines
                            // before writePosition, which is the start of the last page written.
                            String[] hexData = writePosition > 15 ? fileLines[writePosition - 16].split(":") : new String[0];
                            if (hexData.length > 1) {
                                byte[] b = ByteDecoder.decodeHex(hexData[1]);
                                if (b[3] == 0) {
                                    offsetBytes[0] = b[1];
                                    offsetBytes[1] = b[2];
                                    ByteBuffer addressBuffer = ByteBuffer.allocate(baseAddress.length + offsetBytes.length);
                                    addressBuffer.put(baseAddress);
                                    addressBuffer.put(offsetBytes);
                                    addressFrame = addressBuffer.array();
                                }
                            }
                            byte[] p = new byte[5];
                            for (int i = 0; i < addressFrame.length; i++) {
                                p[i] = addressFrame[i];
                            }
                            p[4] = computeChecksum(addressFrame)[0];
                            sendFrame(p);
                        }
                    } else {
                        Log.e("Frankie", "Success_ACK 失败");
                        retryCount++;
                        if (value[0] == 0x1f && retryFlag) {
                            retryFlag = false;
                            sendFrame(buildAddressFrame(writeAddress));
                        } else {
                            retryFlag = true;
                            sendFrame(ByteDecoder.decodeHex(""));
                        }
                        if (retryCount > 10) {
                            transferActive = false;
                            sendUiMessage(6);
                        }
                    }
                    break;
                case 2:
                    Log.e("Frankie", "readDataType=READ_DATA_LENGTH_GET");
                    if (value[0] == ackByte) {
                        opType = 3;
                        retryCount = 0;
                        verifyPending = true;
                        sendFrame(ByteDecoder.decodeHex(""));
                    } else {
                        retryCount++;
                        opType = 1;
                        sendFrame(ByteDecoder.decodeHex(""));
                    }
                    // The address step allows fewer failures than the command step: more than 4
                    // ends the transfer.
                    if (retryCount > 4) {
                        transferActive = false;
                        sendUiMessage(6);
                    }
                    break;
                case 3:
                    if (verifyPending) {
                        // The read reply arrives in parts. The first, starting with the
                        // acknowledgement, restarts the count, and the rest add to it; for
                        // example, a 20-byte first part, eleven of 20 and one of 17 reach exactly
                        // 257.
                        if (value[0] == ackByte) {
                            resendCount = 0;
                            checkBuffer.put(value);
                            checkByteCount = value.length;
                        } else {
                            checkByteCount += value.length;
                            //拼接byte
                            if (checkByteCount < 258) {
                                checkBuffer.put(value);
                            }
                            // A saved position or writePosition of 0 means a fresh start, so the
                            // reply is checked for an erased page rather than compared with file
                            // data.
                            if (SharedPrefs.getInt("ota_write_position", 0) == 0 || writePosition == 0) {
                                // 从头写入：检查flash是否已擦除
                                if (checkBuffer.array()[0] == ackByte && checkByteCount == 257) {
                                    // Each complete reply moves writeAddress on by pageStep, so
                                    // the next pass reads the following region.
                                    writeAddress = writeAddress + pageStep;
                                    retryCount = 0;
                                    checkByteCount = 0;
                                    // Erased check: every byte after the first in the latest part
                                    // must be 0xFF, which reads as -1 in a Java byte.
                                    boolean valid3 = true;
                                    for (int m = 1; m < value.length; m++) {
                                        if (value[m] != -1 && valid3) {
                                            valid3 = false;
                                        }
                                    }
                                    if (valid3) {
                                        positionCheckCount++;
                                        Log.e("dave", "checkPositionTimes = " + String.valueOf(positionCheckCount));
                                        if (positionCheckCount < 4) {
                                            ((Buffer) checkBuffer).clear();
                                            // A passing page restarts the exchange at the command
                                            // step for the next writeAddress.
                                            opType = 1;
                                            sendFrame(ByteDecoder.decodeHex(""));
                                        } else {
                                            ((Buffer) checkBuffer).clear();
                                            // The fourth passing page starts writing from record 0
                                            // in stage 4, after saving the cached record.
                                            positionCheckCount = 0;
                                            uiHandler.removeCallbacks(writePositionRunnable);
                                            writePosition = 0;
                                            saveCachedDevice();
                                            stage = 4;
                                            writeDataType = 1;
                                            readCurrentRecord();
                                            sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
                                            Log.e("dave", "write flash Data");
                                        }
                                    } else {
                                        ((Buffer) checkBuffer).clear();
                                        // transferActive is cleared here without a message. The
                                        // stage 3 retry, rearmed at the end of this call, keeps
                                        // resending and posts message 6 after its fourth run.
                                        transferActive = false;
                                        Log.e("dave", "check fail!");
                                    }
                                }
                            } else if (checkBuffer.array()[0] == ackByte && checkByteCount == 257) {
                                // 断点续传：比较上一页已写入的内容
                                byte[] pageBytes = new byte[0];
                                // Resume check: the 16 records before writePosition are rebuilt
                                // into one page, using the same validity test as sendPageBlock.
                                blockValid = true;
                                int byteNum = 0;
                                for (int k = 0; k < 16; k++) {
                                    if (writePosition - 16 + k >= fileLines.length) {
                                        continue;
                                    }
                                    String[] hexData = fileLines[writePosition - 16 + k].split(":");
                                    if (hexData.length <= 1) {
                                        continue;
                                    }
                                    byte[] b = ByteDecoder.decodeHex(hexData[1]);
                                    int cur = b[2];
                                    int cur_ = cur / 16;
                                    if (cur < 0) {
                                        cur = cur + 256;
                                        cur_ = cur / 16;
                                    }
                                    byteNum += b[0];
                                    ByteBuffer buffer_ = ByteBuffer.allocate(pageBytes.length);
                                    buffer_.put(pageBytes);
                                    pageBytes = new byte[byteNum];
                                    System.arraycopy(buffer_.array(), 0, pageBytes, 0, buffer_.array().length);
                                    System.arraycopy(b, b.length - b[0] - 1, pageBytes, buffer_.array().length, b[0]);
                                    if (!(cur_ == k && b[0] == 16 && b[3] == 0)) {
                                        blockValid = false;
                                        break;
                                    }
                                }
                                Log.e("dave", "writecheck = " + ByteDecoder.encodeHex(pageBytes));
                                retryCount = 0;
                                checkByteCount = 0;
                                boolean matches;
                                // The rebuilt page is compared byte by byte with checkBuffer from
                                // index 1 on, index 0 being the acknowledgement. An incomplete
                                // page counts as a mismatch.
                                if (blockValid) {
                                    matches = true;
                                    for (int m = 1; m < checkBuffer.array().length; m++) {
                                        if (checkBuffer.array()[m] != pageBytes[m - 1] && matches) {
                                            matches = false;
                                        }
                                    }
                                } else {
                                    matches = false;
                                }
                                // On a match, writing resumes at the saved position in stage 4. On
                                // a mismatch, the saved state is cleared and the transfer restarts
                                // with the init frame in stage 2.
                                if (matches) {
                                    ((Buffer) checkBuffer).clear();
                                    uiHandler.removeCallbacks(writePositionRunnable);
                                    writePosition = SharedPrefs.getInt("ota_write_position", 0);
                                    sendUiMessage(7);
                                    stage = 4;
                                    writeDataType = 1;
                                    transferActive = true;
                                    readCurrentRecord();
                                    uiHandler.postDelayed(retryWriteRunnable, 5000);
                                    sendFrame(OtaFrameCodec.mirrorPair(writeCmd));
                                    Log.e("dave", "write flash Data");
                                } else {
                                    uiHandler.removeCallbacks(writePositionRunnable);
                                    ((Buffer) checkBuffer).clear();
                                    writePosition = 0;
                                    baseAddress = ByteDecoder.decodeHex("0800");
                                    SharedPrefs.putInt("ota_write_position", 0);
                                    sendUiMessage(7);
                                    transferActive = true;
                                    writeAddress = OtaFrameCodec.readInt(OtaFrameCodec.getInstance().startAddresses(), 0);
                                    pageStep = (OtaFrameCodec.readInt(OtaFrameCodec.getInstance().endAddresses(), 0) - writeAddress) / 4;
                                    ackState = 0;
                                    stage = 2;
                                    uiHandler.postDelayed(resendRunnable, 5000);
                                    sendFrame(OtaFrameCodec.mirrorPair(initFrame));
                                    Log.e("dave", "check fail!");
                                }
                            }
                            // A reply longer than 257 bytes is discarded, and the read restarts
                            // from the command step.
                            if (checkByteCount > 257) {
                                Log.e("dave", "check length too long");
                                ((Buffer) checkBuffer).clear();
                                checkByteCount = 0;
                                opType = 1;
                                sendFrame(ByteDecoder.decodeHex(""));
                            }
                        }
                    } else {
                        opType = 1;
                        retryCount++;
                        sendFrame(ByteDecoder.decodeHex(""));
                    }
                    break;
            }
            // While fewer than four erased checks have passed, every reply pushes the stage 3
            // retry back by 5 s.
            if (positionCheckCount < 4) {
                uiHandler.removeCallbacks(writePositionRunnable);
                uiHandler.postDelayed(writePositionRunnable, 5000);
            }
        }
    }

    /**
     * Stage 6 reads 16 name bytes at 0x8002800 with the same three-step exchange as stage 3. The
     * reply either comes whole (17 bytes) or in parts gathered in versionBuffer.
     */
    private void handleVersionResponse(byte[] value) {
        if (transferActive) {
            switch (opType) {
                case 1:
                    if (value[0] == ackByte) {
                        opType = 2;
                        sendFrame(buildAddressFrame(0x8002800));
                    } else {
                        retryCount++;
                        if (value[0] == 0x1f && retryFlag) {
                            retryFlag = false;
                            sendFrame(buildAddressFrame(0x8002800));
                        } else {
                            retryFlag = true;
                            sendFrame(ByteDecoder.decodeHex(""));
                        }
                        if (retryCount > 10) {
                            transferActive = false;
                            sendUiMessage(6);
                        }
                    }
                    break;
                case 2:
                    if (value[0] == ackByte) {
                        opType = 3;
                        retryCount = 0;
                        verifyPending = true;
                        sendFrame(ByteDecoder.decodeHex(""));
                    } else {
                        retryCount++;
                        opType = 1;
                        sendFrame(ByteDecoder.decodeHex(""));
                    }
                    if (retryCount > 4) {
                        transferActive = false;
                        sendUiMessage(6);
                    }
                    break;
                case 3:
                    if (verifyPending) {
                        // A reply of exactly 17 bytes that starts with the acknowledgement is
                        // complete at once; shorter parts go to the branch below.
                        if (value[0] == ackByte && value.length == 17) {
                            ((Buffer) checkBuffer).clear();
                            writePosition = 0;
                            baseAddress = ByteDecoder.decodeHex("0800");
                            SharedPrefs.putInt("ota_write_position", 0);

                            byte[] productBytes = new byte[value.length - 1];
                            System.arraycopy(value, 1, productBytes, 0, value.length - 1);
                            // The name length is the count of nonzero bytes, and that many bytes
                            // are taken from the start. For example, three letters followed by
                            // thirteen zeros give a three-byte name.
                            int index = 0;
                            for (int i = 0; i < productBytes.length; i++) {
                                int hexDecimal = productBytes[i] & 0XFF;
                                if (hexDecimal > 0) {
                                    index++;
                                }
                            }
                            byte[] productBytes_ = new byte[index];
                            System.arraycopy(productBytes, 0, productBytes_, 0, index);
                            String subwoofer = OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(productBytes_));
                            // The name read from the device replaces the saved product name, the
                            // hex resume state is cleared, and message 9 re-enables the action
                            // button.
                            SharedPrefs.putString(AppConstants.bleProductNameKey, subwoofer);
                            uiHandler.removeCallbacks(versionReadRunnable);
                            Log.e("dave", "ota get version = " + subwoofer);

                            checkByteCount = 0;
                            verifyPending = false;

                            new FirmwareFiles().needsDownload(requireContext());

                            sendUiMessage(9);
                        } else {
                            versionBuffer.put(value);
                            checkByteCount += value.length;

                            if (versionBuffer.array()[0] == ackByte && checkByteCount == 17) {
                                ((Buffer) checkBuffer).clear();
                                writePosition = 0;
                                baseAddress = ByteDecoder.decodeHex("0800");
                                SharedPrefs.putInt("ota_write_position", 0);

                                byte[] productBytes = new byte[versionBuffer.array().length - 1];
                                System.arraycopy(versionBuffer.array(), 1, productBytes, 0, versionBuffer.array().length - 1);
                                int index = 0;
                                for (int i = 0; i < productBytes.length; i++) {
                                    int hexDecimal = productBytes[i] & 0XFF;
                                    if (hexDecimal > 0) {
                                        index++;
                                    }
                                }
                                byte[] productBytes_ = new byte[index];
                                System.arraycopy(productBytes, 0, productBytes_, 0, index);
                                String subwoofer = OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(productBytes_));
                                SharedPrefs.putString(AppConstants.bleProductNameKey, subwoofer);
                                uiHandler.removeCallbacks(versionReadRunnable);
                                uiHandler.removeCallbacks(versionReadRunnable);
                                Log.e("dave", "ota get version1 = " + subwoofer);

                                checkByteCount = 0;
                                verifyPending = false;

                                new FirmwareFiles().needsDownload(requireContext());

                                sendUiMessage(9);
                            }

                        }
                    } else {
                        opType = 1;
                        retryCount++;
                        sendFrame(ByteDecoder.decodeHex(""));
                    }
                    break;
            }
            // While the read is incomplete, each reply pushes the version retry back by 5 s.
            if (verifyPending) {
                uiHandler.removeCallbacks(versionReadRunnable);
                uiHandler.postDelayed(versionReadRunnable, 5000);
            }
        }
    }

    /**
     * With cacheFlagA, the device details come from the cached record and message 6 is shown
     * first. The new version then comes from the record when fromCache is set, and from a server
     * fetch otherwise. Without cacheFlagA, the version and product name are polled over the
     * signal-processing service.
     */
    private void startFirmwareCheck() {
        if (AppConstants.cacheFlagA) {
            Log.e("Frankie", "gets parameters from the cache");
            cachedDevice = findCachedDevice(getSystem().deviceAddress);
            sendUiMessage(6);
            if (cacheAllowed) {
                fromCache = true;
            }
            System.out.println(cachedDevice);
            if (cachedDevice == null) {
                tipMessage = requireContext().getString(R.string.tip_cannot_update);
                sendUiMessage(4);
            } else {
                mcuType = cachedDevice.getMcuType();
                AppConstants.startSession(productModel = cachedDevice.getFullProductName());
                productName = cachedDevice.getProductName();
                currentVersion = cachedDevice.getCurrentVersion();
                sendUiMessage(0);
                sendUiMessage(3);
                AppConstants.mcuTypeSt = mcuType;
                SharedPrefs.putString(AppConstants.bleProductNameKey, productName);
                SharedPrefs.putString(AppConstants.mcuTypeSt, mcuType);
                if (fromCache) {
                    newVersion = cachedDevice.getNewVersion();
                    sendUiMessage(1);
                } else {
                    uiHandler.post(fetchFirmwareRunnable);
                }
            }
        } else {
            PacketEncoder.enabled = false;
            uiHandler.post(otaVersionPoll);
            uiHandler.post(productNamePoll);
        }
    }
    /**
     * Acts only under cacheFlagC, showing the interrupted state with the action button disabled.
     */
    private void showRetryAfterInterrupt() {
        if (AppConstants.cacheFlagC) {
            actionEnabled = false;
            sendUiMessage(5);
            sendUiMessage(12);
        }
    }
    /**
     * Copies the cached record into the fields, the session and SharedPrefs. It does nothing
     * without cacheFlagB, an attached device or a record.
     */
    private void restoreCachedDevice() {
        if (AppConstants.cacheFlagB && getSystem() != null) {
            cachedDevice = findCachedDevice(getSystem().deviceAddress);
            if (cachedDevice == null) {
                return;
            }
            mcuType = cachedDevice.getMcuType();
            AppConstants.startSession(productModel = cachedDevice.getFullProductName());
            productName = cachedDevice.getProductName();
            currentVersion = cachedDevice.getCurrentVersion();
            newVersion = cachedDevice.getNewVersion();
            sendUiMessage(1);
            sendUiMessage(0);
            sendUiMessage(3);
            AppConstants.mcuTypeSt = mcuType;
            SharedPrefs.putString(AppConstants.bleProductNameKey, productName);
            SharedPrefs.putString(AppConstants.mcuTypeSt, mcuType);
        }
    }

    /**
     * Removes every named runnable this class posts on uiHandler. Anonymous delayed runnables
     * posted elsewhere are not removed, and a page thread already sending keeps running.
     */
    private void cancelAllRunnables() {
        uiHandler.removeCallbacks(frameSendRunnable);
        uiHandler.removeCallbacks(resendRunnable);
        uiHandler.removeCallbacks(writePositionRunnable);
        uiHandler.removeCallbacks(versionReadRunnable);
        uiHandler.removeCallbacks(goCommandRunnable);
        uiHandler.removeCallbacks(retryWriteRunnable);
        uiHandler.removeCallbacks(failRunnable);
        uiHandler.removeCallbacks(handshakeRunnable);
        uiHandler.removeCallbacks(fetchFirmwareRunnable);
        uiHandler.removeCallbacks(productNamePoll);
        uiHandler.removeCallbacks(otaVersionPoll);
        uiHandler.removeCallbacks(stv2ProductPoll);
        uiHandler.removeCallbacks(stv2VersionPoll);
        uiHandler.removeCallbacks(rebootRunnable);
        uiHandler.removeCallbacks(brightnessPollRunnable);
        uiHandler.removeCallbacks(downloadRunnable);
        uiHandler.removeCallbacks(redownloadRunnable);
    }

    /**
     * Walks the list from the end, so removing an entry does not shift the ones not yet checked.
     * Every record with this MAC is removed, and the list is written back even when nothing
     * matched.
     */
    private void removeCachedDevice(String mac) {
        String json = SharedPrefs.getString(AppConstants.otaDeviceListKey, "");
        if (!json.equals("")) {
            List<OtaDevice> devices = new Gson().fromJson(json, new TypeToken<List<OtaDevice>>() {
            }.getType());
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (devices.get(i).getMac().equals(mac)) {
                    devices.remove(i);
                }
            }
            String result = new Gson().toJson(devices);
            SharedPrefs.putString(AppConstants.otaDeviceListKey, result);
        }
    }
    /**
     * Stores the current device details, marked updating only for the byte-stream product group.
     * didConnectionStateChanged reads that flag on reconnect to decide whether to resume.
     */
    private void saveCachedDevice() {
        cachedDevice.setDeviceName(getSystem().deviceName);
        cachedDevice.setMac(getSystem().deviceAddress);
        cachedDevice.setMcuType(mcuType);
        cachedDevice.setCurrentVersion(currentVersion);
        cachedDevice.setNewVersion(newVersion);
        cachedDevice.setProductName(productName);
        cachedDevice.setFullProductName(productModel);
        if (productName.contains(getString(R.string.svs_17ultra)) || productName.contains(getString(R.string.svs_5000)) || AppConstants.brandName.contains(getString(R.string.svs_3000_Revolution))) {
            cachedDevice.setUpdating(true);
        } else {
            cachedDevice.setUpdating(false);
        }
        String json = SharedPrefs.getString(AppConstants.otaDeviceListKey, "");
        // 已有列表时替换同一设备的记录，否则新建列表
        if (!json.equals("")) {
            Gson gson = new Gson();
            List<OtaDevice> devices = gson.fromJson(json, new TypeToken<List<OtaDevice>>() {
            }.getType());
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (devices.get(i).getMac().equals(getSystem().deviceAddress)) {
                    devices.remove(i);
                }
            }
            // The updated record goes at the end of the list, after any old entries for this MAC
            // are removed.
            devices.add(cachedDevice);
            json = gson.toJson(devices);
            Log.e("Frankie", json);
            SharedPrefs.putString(AppConstants.otaDeviceListKey, json);
        } else {
            List<OtaDevice> devices = new ArrayList<>();
            devices.add(cachedDevice);
            String result = new Gson().toJson(devices);
            Log.e("Frankie", result);
            SharedPrefs.putString(AppConstants.otaDeviceListKey, result);
        }
    }
    /**
     * Posts one write on uiHandler, then waits up to 30 ms, checking ackReceived every
     * millisecond. The outer loop allows one round, so each call writes the frame once.
     */
    private void sendFrame(byte[] value) {
        ackReceived = true;
        uiHandler.post(new Runnable() {
            public void run() {
                int frameRetryTimes = 0;

                while (frameRetryTimes < 1) {
                    if (getSystem() != null) {
                        systemService.writeProperty(getSystem(), TAPropertyType.OtaWrite, value);
                    }

                    int k = 0;
                    while (k < 30 && ackReceived) {
                        k++;
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (ackReceived) {
                        frameRetryTimes++;
                    }
                    ackReceived = true;
                }
            }
        });
    }

    /**
     * fileLines is set, and writing begins, only when OtaFrameCodec.parseRecords accepts the
     * lines.
     */
    private void startWithFile(String[] lines) {
        OtaFrameCodec codec = new OtaFrameCodec();
        if (lines == null) {
            Log.e("Frankie", "fileArrayString为空");
        }

        if (codec.parseRecords(lines)) {
            fileLines = lines;
            startWriting();
        } else {
            Log.e("Frankie", "File is wrong, please check!");
        }
    }

    /**
     * Reads the first queued property 200 ms from now. didRead17UltraPresetProperty removes it on
     * reply and calls this again, so the queue drains one read per reply until only the reboot
     * remains, which sendReboot handles.
     */
    private void readNextPreset() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingPresetReads.contains(TAPropertyType.Preset1Config)) {
                    systemService.readProperty(getSystem(), TAPropertyType.Preset1Config);
                    uiHandler.postDelayed(brightnessPollRunnable, 2000);
                } else if (pendingPresetReads.contains(TAPropertyType.Preset2Config)) {
                    systemService.readProperty(getSystem(), TAPropertyType.Preset2Config);
                } else if (pendingPresetReads.contains(TAPropertyType.Preset3Config)) {
                    systemService.readProperty(getSystem(), TAPropertyType.Preset3Config);
                } else if (pendingPresetReads.contains(TAPropertyType.CurrentPresetConfig)) {
                    systemService.readProperty(getSystem(), TAPropertyType.CurrentPresetConfig);
                } else if (pendingPresetReads.contains(TAPropertyType.STV2OTAReboot)){
                    sendReboot();
                }
            }
        }, 200);
    }
    /**
     * Its acknowledgement in didSTV2WriteSuccess sends the first image slice, so this request
     * starts or restarts the byte stream.
     */
    private void sendBaseAddressRequest() {
        systemService.writeProperty(getSystem(), TAPropertyType.STV2OTABaseAddress, new byte[]{});
    }

    /**
     * Dispatches on the property key the reply carries. Version and product-name replies stop
     * their polls, and a product name also schedules a firmware fetch 1 s later.
     */
    @Override
    public void didUpdateEqualizer(TASystem system, HashMap data) {
        Log.e("Frankie", "didUpdateEqualizer有响应");
        if (data.containsKey(TAPropertyType.OtaVersion)) {
            byte[] value = (byte[]) data.get(TAPropertyType.OtaVersion);
            // Version text longer than 8 characters is ignored, and the poll keeps running.
            if (OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(value)).length() <= 8) {
                currentVersion = OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(value));
                sendUiMessage(0);
                uiHandler.removeCallbacks(otaVersionPoll);
            }
        } else if (data.containsKey(TAPropertyType.ProductName)) {
            byte[] value = (byte[]) data.get(TAPropertyType.ProductName);
            productModel = OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(value));
            // The mcuType and productName set here feed the download path, the session and
            // SharedPrefs. AppConstants.mcuTypeSt also decides initFrame and frameLength at the
            // next resetState.
            if (productModel.contains("")) {
                mcuType = "";
            } else if (productModel.contains("")) {
                mcuType = "";
            } else {
                mcuType = "";
            }
            productName = resolveProductType(productModel);
            AppConstants.startSession(productModel);
            AppConstants.mcuTypeSt = mcuType;
            SharedPrefs.putString(AppConstants.bleProductNameKey, productName);
            SharedPrefs.putString(AppConstants.mcuTypeSt, mcuType);
            sendUiMessage(3);
            uiHandler.removeCallbacks(productNamePoll);
            uiHandler.postDelayed(fetchFirmwareRunnable, 1000);
        } else if (data.containsKey(TAPropertyType.OtaDfu) || data.containsKey(TAPropertyType.Display)) {
            if (productModel.contains("")) {
                uiHandler.removeCallbacks(handshakeRunnable);
                requestOtaVersion();
            } else {
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        stage = 1;
                        uiHandler.post(handshakeRunnable);
                    }
                }, 1000);
            }
        } else if (data.containsKey(TAPropertyType.STV2OTAProductName)) {
            byte[] value = (byte[]) data.get(TAPropertyType.STV2OTAProductName);
            // STV2 answers have every question mark removed from the decoded text.
            productModel = OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(value)).replace("?", "");
            if (productModel.contains("")) {
                mcuType = "";
            } else if (productModel.contains("")) {
                mcuType = "";
            } else {
                mcuType = "";
            }
            productName = resolveProductType(productModel);
            AppConstants.mcuTypeSt = mcuType;
            AppConstants.startSession(productModel);
            SharedPrefs.putString(AppConstants.bleProductNameKey, productName);
            SharedPrefs.putString(AppConstants.mcuTypeSt, mcuType);
            sendUiMessage(3);
            uiHandler.removeCallbacks(stv2ProductPoll);
            uiHandler.postDelayed(fetchFirmwareRunnable, 1000);
        } else if (data.containsKey(TAPropertyType.STV2OTAVersion)) {
            byte[] value = (byte[]) data.get(TAPropertyType.STV2OTAVersion);
            currentVersion = OtaFrameCodec.hexToUtf8(ByteDecoder.encodeHex(value)).replace("?", "");
            sendUiMessage(0);
            uiHandler.removeCallbacks(stv2VersionPoll);
        }
    }

    @Override
    public void didSTM2OTAError(TASystem system, HashMap data) {

    }

    /**
     * After the finish write succeeds, the link is closed; 3 s later message 11 shows success and
     * the device is reconnected. cacheFlagB is cleared first, so this disconnection is not treated
     * as an interruption.
     */
    @Override
    public void didSTV2FinishSuccess(TASystem system, HashMap data) {
        PacketEncoder.enabled = false;
        AppConstants.cacheFlagB = false;
        systemService.closeSystem(getSystem());
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                sendUiMessage(11);
                systemService.connectToSystem(getSystem());
            }
        }, 3000);
    }

    @Override
    public void didSTV2WriteSuccess(TASystem system, HashMap data) {
        // Reboot acknowledged: retries stop, cacheFlagB marks the byte-stream update as under way,
        // and the link is closed and reopened after 8 s. didConnectionStateChanged then resumes
        // using the cached record.
        if (data.containsKey(TAPropertyType.STV2OTAReboot)) {
            if (!pendingPresetReads.isEmpty()) {
                pendingPresetReads.remove(TAPropertyType.STV2OTAReboot);
            }
            uiHandler.removeCallbacks(rebootRunnable);
            AppConstants.cacheFlagB = true;
            TASystem cacheDevice = new TASystem();
            cacheDevice.deviceAddress = getSystem().deviceAddress;
            systemService.closeSystem(getSystem());
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    systemService.connectToSystem(getSystem());
                }
            }, 8000);
        } else if (data.containsKey(TAPropertyType.STV2OTABaseAddress)) {
            sendNextChunk();
        } else if (data.containsKey(TAPropertyType.STV2OTARawData)) {
            sendUiMessage(10);
            sendNextChunk();
        }
    }

    /**
     * Routes each raw reply by stage; stage 0 and any other value drop it. A stage 1 reply also
     * cancels the pending handshake resend.
     */
    @Override
    public void didUpdateOtaData(TASystem system, byte[] value) {
        switch (stage) {
            case 1:
                uiHandler.removeCallbacks(handshakeRunnable);
                handleHandshakeReply(value);
                break;
            case 2:
                handleStartReply(value);
                break;
            case 3:
                handleVerifyResponse(value);
                break;
            case 4:
                handlePageWriteResponse(value);
                break;
            case 5:
                handleGoAck(value);
                break;
            case 6:
                handleVersionResponse(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void didUpdateBrightness(TASystem system, int value) {

    }

    @Override
    public void didUpdatePresetName(TASystem system, int value, String index) {

    }

    @Override
    public void didRead17UltraPresetProperty(TASystem device, HashMap data) {
        // Stores each preset reply under its key, and replies after the queue is empty are
        // ignored. Reading CurrentPresetConfig saves presetMap for this device's address.
        if (!pendingPresetReads.isEmpty()) {
            if (data.containsKey(TAPropertyType.Preset1Config)) {
                // The first preset reply also cancels its retry poll.
                pendingPresetReads.remove(TAPropertyType.Preset1Config);
                uiHandler.removeCallbacks(brightnessPollRunnable);
                byte[] value = (byte[]) data.get(TAPropertyType.Preset1Config);
                presetMap.put(TAPropertyType.Preset1Config, value);
            } else if (data.containsKey(TAPropertyType.Preset2Config)) {
                pendingPresetReads.remove(TAPropertyType.Preset2Config);
                byte[] value = (byte[]) data.get(TAPropertyType.Preset2Config);
                presetMap.put(TAPropertyType.Preset2Config, value);
            } else if (data.containsKey(TAPropertyType.Preset3Config)) {
                pendingPresetReads.remove(TAPropertyType.Preset3Config);
                byte[] value = (byte[]) data.get(TAPropertyType.Preset3Config);
                presetMap.put(TAPropertyType.Preset3Config, value);
            } else if (data.containsKey(TAPropertyType.CurrentPresetConfig)) {
                pendingPresetReads.remove(TAPropertyType.CurrentPresetConfig);
                byte[] value = (byte[]) data.get(TAPropertyType.CurrentPresetConfig);
                presetMap.put(TAPropertyType.CurrentPresetConfig, value);
                PresetConfigStore.savePreset(requireContext(),getSystem().deviceAddress,presetMap);
            }
            readNextPreset();
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * Unpacks the download 1.5 s later into the folder built from productName and mcuType;
     * extractHandler receives the extraction messages.
     */
    @Override
    public void onSuccess(String filePath) {
        uiHandler.removeCallbacks(downloadRunnable);
        String dirPath = requireContext().getDataDir().getAbsolutePath() + requireContext().getString(R.string.url_app_name) + productName + requireContext().getString(R.string.underline) + mcuType;
        File file = new File(dirPath, filePath);
        AppConstants.selectedDeviceName = String.valueOf(file);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // 解压到指定目录，进度通过extractHandler回调
                    ZipExtractor.extractZip(file, dirPath, extractHandler, false);
                } catch (ZipException e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    /**
     * Retries the download 2 s after each failure, with no limit on the number of tries.
     */
    @Override
    public void onFailure() {
        tipMessage = requireContext().getString(R.string.download_failed);
        sendUiMessage(4);
        uiHandler.postDelayed(downloadRunnable, 2000);
    }
}
