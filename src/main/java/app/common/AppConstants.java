/*
 * Holds the app's shared state as public static fields that any class reads and writes by name:
 * screen and button labels, page names, storage keys, measurement counters and thresholds, PEQ,
 * band and room EQ arrays, device setting values and visibility flags. No field is final and none
 * is synchronized, so a value set on one screen stays for the life of the process and every other
 * reader sees it. Behaviour is limited to three static methods: getPresetModeName maps the
 * presetMode number to a mode string, and the two start methods create or replace the shared
 * currentSession product info.
 */
package app.common;

import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.model.TAPSystemModelType;
import com.melrerex.svs.model.dorrelin.MicrophoneType;
import com.melrerex.svs.model.SystemFeatureSettings;
import com.melrerex.svs.model.TAPSystemProductInfo;
import app.audio.SigmaDSPResult;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppConstants {
    public static String tappedLabel = "Tapped";
    /**
     * Stays null until startSession or startSessionForType runs, so any reader that can run before
     * them must check for null.
     */
    public static TAPSystemProductInfo currentSession;
    /** The firmware-update server's getOtaInfo address (TAPSystemProductInfo); tests and the start point it at this machine. */
    public static String otaServerUrl = "https://www.ota-server.example/tomcat/ota/product/public/getOtaInfo";
    /** The licence server's base address (NetworkModule); tests and the start point it at this machine. */
    public static String licenseServerUrl = "https://dev1.backend.example/";
    public static String dorreLinLabel = "ACME AUTO EQ";
    public static String rerunLabel = "RERUN";
    public static String backLabel = "BACK";
    public static String microphoneTypeLabel = "MICROPHONE TYPE";
    public static String startMeasurementLabel = "START MEASUREMENT";
    public static String completedLabel = "COMPLETED";
    public static String finishLabel = "FINISH";
    public static String homeLabel = "HOME";
    public static String welcomeLabel = "Welcome";
    /**
     * Page names run from here to externalMicFarFieldMeasure; homePage has the same text as
     * homeLabel but is its own field, so reassigning one leaves the other as it was.
     */
    public static String homePage = "HOME";
    public static String preMeasurementPage = "Pre-Measurement";
    public static String micSelectionPage = "Mic-Selection";
    public static String extMicSetupPage1 = "Ext-Mic-Setup-1";
    public static String extMicSetupPage2 = "Ext-Mic-Setup-2";
    public static String internalMicNearFieldNotes = "Internal-Mic Near-Field Notes";
    public static String internalMicNearFieldMeasure = "Internal-Mic Near-Field Measure";
    public static String farFieldNotes = "Far-Field Notes";
    public static String internalMicFarFieldNotes1 = "Internal-Mic Far-Field Notes 1";
    public static String internalMicFarFieldNotes2 = "Internal-Mic Far-Field Notes 2";
    public static String internalMicFarFieldMeasure = "Internal-Mic Far-Field Measure";
    public static String externalMicFarFieldMeasure = "External-Mic Far-Field Measure";
    public static String resultLabel = "Result";
    public static String otaDeviceListKey = "ota_device_list";
    public static String bleProductNameKey = "ble_device_product_name";
    public static String dutAllDeviceKey = "DUT_ALL_DEVICE";
    /**
     * OtaFrameCodec.buildFrame compares this field with "ST": while it holds that text, frames use
     * two bytes per entry, and any other value selects the one-byte layout.
     */
    public static String mcuTypeSt = "ST";
    public static int volume = -10;
    public static String adjustLabel = "Adjust";
    public static int lpfSlope = 12;
    public static String nameLabel = "Name";
    public static String openLabel = "Open";
    public static int rgcSlope = 12;
    public static String selectLabel = "Select";
    public static int rgcFreq = 25;
    public static String addLabel = "Add";
    public static String connectLabel = "Connect";
    public static String disconnectLabel = "Disconnect";
    public static String saveLabel = "Save";
    /**
     * These flags are boxed Booleans that start false; if one is ever set to null, a read that
     * unboxes it, such as an if condition, throws NullPointerException.
     */
    public static Boolean cacheFlagA = false;
    public static Boolean cacheFlagB = false;
    public static Boolean cacheFlagC = false;
    public static Boolean btLockPairPending = false;
    public static Boolean cacheFlagE = false;
    public static double freqPoint16 = 16.0d;
    public static double freqPoint17 = 17.0d;
    public static double freqPoint1000 = 1000.0d;
    public static double freqPoint1100 = 1100.0d;
    public static String movieMode = "MOVIE";
    public static double freqPoint2000 = 2000.0d;
    public static String musicMode = "MUSIC";
    public static double freqPoint3000 = 3000.0d;
    public static String customMode = "CUSTOM";
    public static double freqPoint4000 = 4000.0d;
    public static boolean sessionActive = false;
    public static double freqPoint5000 = 5000.0d;
    /**
     * Raw List and ArrayList fields such as this one carry no element type, so nothing checks what
     * is added and each reader must cast the elements it takes out.
     */
    public static List pendingList = new ArrayList();
    public static boolean firstRun = true;
    /**
     * Counters and indexes start at 0 and this class never resets them, so the code that advances
     * them must also set them back between runs.
     */
    public static int dutCount = 0;
    public static int dutIndex = 0;
    public static int measureStep = 0;
    public static int retryIndex = 0;
    public static int passCount = 0;
    public static int errorCount = 0;
    public static int progressValue = 0;
    public static int timeoutCount = 0;
    public static int tabIndex = 0;
    public static int pageIndex = 0;
    public static boolean showPresets = true;
    public static boolean hasErrors = false;
    public static boolean isSaved = false;
    /**
     * Holds at most one value per TAPropertyType; putting the same type again replaces the earlier
     * value, and a type never put reads back as null.
     */
    public static Map<TAPropertyType, Object> deviceMap = new HashMap<>();
    public static ArrayList micList = new ArrayList();
    public static ArrayList presetList = new ArrayList();
    public static ArrayList eqBandList = new ArrayList();
    public static MicrophoneType microphoneType = MicrophoneType.BUILTIN_MIC;
    /**
     * Starts null, so readers must check it before use.
     */
    public static SigmaDSPResult measurementResult = null;
    /**
     * With these defaults targetDb (-40) lies 9 above minDbThreshold (-49).
     */
    public static int minDbThreshold = -49;
    public static int targetDb = -40;
    public static int smoothingFactor = 10;
    public static int timeoutMs = 300;
    public static int fadeSeconds = 30;
    public static int maxSamples = 200;
    public static int sweepCount = 2;
    public static int maxOutputLevel = 250;
    public static boolean waitingForMic = false;
    public static boolean allowSkip = true;
    public static boolean showHelp = true;
    public static String lastMessage = "";
    public static ArrayList logEntries = new ArrayList();
    public static String appVersion = "0.0.0";
    public static String firmwareVersion = "0.0.0";
    public static boolean upgradeRequired = false;
    /**
     * PEQ arrays have 6 entries and band arrays 16;
     * indexes must stay below the array length.
     */
    public static boolean[] peqOn = new boolean[]{false, false, false, false, false, false};
    /**
     * PEQ frequencies are ints while bandFreq and roomEQFreq hold floats, so copying between them
     * needs a conversion.
     */
    public static int[] peqFreq = new int[]{50, 50, 50, 50, 50, 50};
    public static float[] peqBoost = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    public static float[] peqQFactor = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    public static boolean[] bandOn = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public static float[] bandFreq = new float[]{50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f};
    public static float[] bandBoost = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    public static float[] bandQFactor = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    public static String selectedDeviceName = "";
    public static boolean btLock = false;
    /**
     * A single SystemFeatureSettings object created when the class loads; every holder of this
     * reference sees changes made through any other.
     */
    public static SystemFeatureSettings dorreLinSettings = new SystemFeatureSettings();
    public static String nextLabel = "Next";
    /**
     * With these defaults the room-fix range spans 180, from 20 up to 200.
     */
    public static int roomFixFreqStart = 20;
    public static int roomFixFreqStop = 200;
    public static int roomFixToneCycle = 5;
    public static int roomFixToneSteps = 250;
    public static boolean roomFixToneTypeOff = true;
    public static int filterOrder = 16;
    public static int standby = 2;
    public static int display = 0;
    public static int timeout = 10;
    public static int brightness = 2;
    public static int presetMode = 0;
    public static int tuning = 20;
    public static boolean calibrationStep = false;
    public static boolean screenOn = false;
    public static String screenNameKey = "SCREEN_NAME";
    public static String lastSavedName = "";
    public static boolean micReady = false;
    /**
     * Computed once, when AppConstants is first initialised: 0 when
     * AppBuildConfigType.getCurrent().shouldDisplayRoomFix() is true, otherwise 8. getCurrent()
     * must already return a usable value at that moment, and a later change in build configuration
     * does not update this field.
     */
    public static int roomFixVisibility = (AppBuildConfigType.getCurrent().shouldDisplayRoomFix() ? 0 : 8);
    public static int micIndex = 0;
    public static int deviceIndex = 0;
    public static int presetIndex = 0;
    public static String brandName = "ACME";
    public static String displayTimeLabel = "Display Time";
    public static String standbyLabel = "Standby";
    public static String slopeLabel = "Slope";
    public static String frequencyLabel = "Frequency";
    public static String loadLabel = "Load";
    public static String factoryResetLabel = "Factory Reset";
    public static String setupLabel = "Setup";
    public static String brightnessLabel = "Brightness";
    public static String displayLabel = "Display";
    public static String resetLabel = "Reset";
    public static String helpLabel = "Help";
    public static int volumeLimit = 80;
    /**
     * lpfOn, rgcOn and polarityPositive have no initialiser and so start false.
     */
    public static boolean lpfOn;
    public static boolean rgcOn;
    public static boolean promptEnabled = true;
    public static String switchLabel = "Switch";
    public static boolean polarityPositive;

    public static int lpfFreq = 80;
    public static int phase = 0;
    /**
     * Room EQ arrays have 16 entries like the band arrays; roomEQBoost and isRoomEQOn rely on
     * Java's defaults, 0.0f and false, which equal the values spelled out for bandBoost and
     * bandOn.
     */
    public static float[] roomEQFreq = new float[]{50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f};
    public static float[] roomEQQFactor = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    public static float[] roomEQBoost = new float[16];
    public static boolean[] isRoomEQOn = new boolean[16];
    public static ArrayList mExMicCurve = new ArrayList();
    public static ArrayList mHouseCurve = new ArrayList();
    public static ArrayList mLimitCurve = new ArrayList();
    public static int currentVolume = 0;
    public static String latestFirmwareVersion = "";
    public static String preset1Name = "";
    public static String preset2Name = "";
    public static String preset3Name = "";
    /**
     * These copy the reference held by movieMode, musicMode and customMode when the class
     * initialises; assigning a new string to movieMode later leaves DEFAULT_SVS_MODE_MOVIE
     * unchanged.
     */
    public static String DEFAULT_SVS_MODE_MOVIE = movieMode;
    public static String DEFAULT_SVS_MODE_MUSIC = musicMode;
    public static String DEFAULT_SVS_MODE_CUSTOM = customMode;
    public static boolean brightnessSynced = false;
    /**
     * Visibility fields start at 0 except otaVisibility, which starts at 8, the same pair of
     * values roomFixVisibility chooses between.
     */
    public static int brightnessVisibility = 0;
    public static int displayVisibility = 0;
    public static int timeoutVisibility = 0;
    public static int lockVisibility = 0;
    public static int displayOnVisibility = 0;
    public static int systemSettingsVisibility = 0;
    public static int tuningExtVisibility = 0;
    public static int btLockVisibility = 0;
    public static int btLockPairVisibility = 0;
    public static int otaVisibility = 8;
    public static boolean powerModeAutoDefault = false;
    public static boolean tuningEnabled = true;
    public static boolean isStmOrGdv1Dfu = false;
    public static boolean isStm2DfuReconnected = false;
    public static boolean isStm2DfuNewConnection = false;

    /**
     * Reads presetMode at call time and returns the current value of the matching mode field: 1
     * gives movieMode, 2 musicMode, 3 customMode and 4 the literal DEFAULT, while 0, 5 or any
     * other number gives NONE. With the defaults, presetMode 2 returns MUSIC.
     */
    public static String getPresetModeName() {
        return presetMode == 1 ? movieMode : presetMode == 2 ? musicMode : presetMode == 3 ? customMode : presetMode == 4 ? "DEFAULT" : "NONE";
    }

    /**
     * Builds a new TAPSystemProductInfo only when no session exists or the current one's
     * matchesFirmware(str) returns false; otherwise the existing object and whatever it holds is
     * kept. For example, two calls with the same str where matchesFirmware returns true leave the
     * first object in place.
     */
    public static void startSession(String str) {
        if (currentSession == null) {
            currentSession = new TAPSystemProductInfo(str);
        } else if (!currentSession.matchesFirmware(str)) {
            currentSession = new TAPSystemProductInfo(str);
        }
    }

    /**
     * Same replace-or-keep rule as startSession, but the existing session is kept only when
     * matchesProduct(str, tAPSystemModelType) returns true, and a new one is built from both
     * arguments.
     */
    public static void startSessionForType(String str, TAPSystemModelType tAPSystemModelType) {
        if (currentSession == null) {
            currentSession = new TAPSystemProductInfo(str, tAPSystemModelType);
        } else if (!currentSession.matchesProduct(str, tAPSystemModelType)) {
            currentSession = new TAPSystemProductInfo(str, tAPSystemModelType);
        }
    }
}
