/*
 * Sends analytics events to Firebase Analytics through static methods that all share one
 * FirebaseAnalytics instance, which only the constructor assigns, so an instance must be
 * constructed before any logging call. Only logAction and logActionWithStep check that instance
 * for null. Screen-view events build their bundles directly, using product helpers that fall back
 * to "Unknown" when product info is null. The DFU, OTA and app-state events hand bundle building
 * to AnalyticsPayload and append "_v2" to the event name for AppStore builds. logAction can also
 * reset AppConstants.presetMode to 0, depending on the category, action and label.
 */
package analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melrerex.svs.DeviceSyncController;
import com.melrerex.svs.model.AnalyticsDFUFailureCode;
import com.melrerex.svs.model.AnalyticsDFUStatusCode;
import com.melrerex.svs.model.AnalyticsPayload;
import com.melrerex.svs.model.AppBuildConfigType;
import com.melrerex.svs.model.TAPSystemProductInfo;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import app.common.AppConstants;

public class AnalyticsTracker {

    /**
     * Shared by every static method. Each construction replaces it, so the last constructed
     * tracker's context wins.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Public and assigned from outside this class. Until it is set, the screen-size getters return
     * 0.
     */
    public static Application application;


    public interface Callback {
    }

    /**
     * Its only effect is to assign the shared static instance.
     */
    public AnalyticsTracker(Context mContext) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Joins the product name and model name with an underscore, so product "A" with model "B"
     * gives "A_B". Null info gives "Unknown_Unknown".
     */
    private static String productKey(TAPSystemProductInfo systemProductInfo) {
        return productName(systemProductInfo) + "_" + modelName(systemProductInfo);
    }

    private static String productName(TAPSystemProductInfo systemProductInfo) {
        if (systemProductInfo == null) {
            return "Unknown";
        }
        return systemProductInfo.getProductName();
    }

    private static String modelName(TAPSystemProductInfo productInfo) {
        if (productInfo == null) {
            return "Unknown";
        }

        return productInfo.getModelType().getModelName();
    }

    /**
     * Returns the default display's height from the window manager. It returns 0 when no
     * application is set or the service lookup yields null.
     */
    public static int getScreenHeight() {
        if (application == null) return 0;
        WindowManager wm = (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth() {
        if (application == null) return 0;
        WindowManager wm = (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Formats the current firmware version and the package version as a range, so "1.0" and "1.2"
     * give "1.0 to 1.2". Null info gives "Unknown".
     */
    private static String versionRange(TAPSystemProductInfo systemProductInfo) {
        if (systemProductInfo == null) {
            return "Unknown";
        }
        return systemProductInfo.getFirmwareVersionOrUnknown() + " to " + systemProductInfo.getPackageVersion();
    }

    /**
     * Both Boolean flags are unboxed for the YES/NO values, so passing null for either throws a
     * NullPointerException.
     */
    public static void logAboutScreen(final TAPSystemProductInfo productInfo,
                                      Boolean isOTAAvailable,
                                      Boolean isDFUMode) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "fragment");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ABOUT THIS SUBWOOFER");
        bundle.putString("update_available", isOTAAvailable ? "YES" : "NO");
        bundle.putString("in_dfu_mode", isDFUMode ? "YES" : "NO");
        bundle.putString("product_info", productKey(productInfo));
        bundle.putString("upgrade_version", versionRange(productInfo));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * When context is null, this only writes an error log and sends nothing. Otherwise the payload
     * built from system, product info and RSSI supplies the whole bundle.
     */
    public static void logEnterDfu(Context context, TASystem system, TAPSystemProductInfo productInfo, int rssi) {
        if (context == null) {
            Log.e("TYMFragmentUtils", "Context is null. Cannot log DFU successful event.");
            return;
        }
        AnalyticsPayload payload = new AnalyticsPayload(context, system, productInfo, rssi);

        String eventName = "enter_dfu_info";

        // For AppStore builds the event is sent as "enter_dfu_info_v2". Every other build type
        // keeps the base name.
        if (AppBuildConfigType.getCurrent() == AppBuildConfigType.AppStore) {
            eventName += "_v2";
        }

        firebaseAnalytics.logEvent(eventName, payload.toBundle());
    }

    /**
     * Follows the same null-context guard and "_v2" naming rule as logEnterDfu. The status code
     * goes only into the status bundle.
     */
    public static void logDfuStatusInfo(Context context, TASystem system, TAPSystemProductInfo productInfo, AnalyticsDFUStatusCode statusCode, int rssi) {
        if (context == null) {
            Log.e("TYMFragmentUtils", "Context is null. Cannot log DFU successful event.");
            return;
        }
        AnalyticsPayload payload = new AnalyticsPayload(context, system, productInfo, rssi);

        String eventName = "ota_status_info_android";

        if (AppBuildConfigType.getCurrent() == AppBuildConfigType.AppStore) {
            eventName += "_v2";
        }
        firebaseAnalytics.logEvent(eventName, payload.toDfuStatusBundle(statusCode));
    }

    /**
     * The failure class, function and line are passed through unchanged into the failure bundle,
     * alongside the failure code.
     */
    public static void logDfuFailureDetail(Context context, TASystem system, TAPSystemProductInfo productInfo, AnalyticsDFUFailureCode statusCode, int rssi, String failureClass, String failureFunc, int failureLine) {
        if (context == null) {
            Log.e("TYMFragmentUtils", "Context is null. Cannot log DFU successful event.");
            return;
        }
        AnalyticsPayload payload = new AnalyticsPayload(context, system, productInfo, rssi);
        String eventName = "ota_fail_detail_android";

        if (AppBuildConfigType.getCurrent() == AppBuildConfigType.AppStore) {
            eventName += "_v2";
        }
        firebaseAnalytics.logEvent(eventName, payload.toDfuFailureBundle(statusCode, failureClass, failureFunc, failureLine));
    }

    /**
     * Uses the payload constructor that also takes updateTime, and sends the OTA usage bundle.
     */
    public static void logDfuSuccess(Context context, TASystem system, TAPSystemProductInfo productInfo, String updateTime, int rssi) {
        if (context == null) {
            Log.e("TYMFragmentUtils", "Context is null. Cannot log DFU successful event.");
            return;
        }
        AnalyticsPayload payload = new AnalyticsPayload(context, system, productInfo, updateTime, rssi);

        String eventName = "ota_success_info";

        if (AppBuildConfigType.getCurrent() == AppBuildConfigType.AppStore) {
            eventName += "_v2";
        }

        firebaseAnalytics.logEvent(eventName, payload.toOtaUsageBundle());
    }

    /**
     * lastConnectionTime is consumed only by toBackgroundBundle. The guard and "_v2" suffix match
     * the other payload events.
     */
    public static void logAppStateChanged(Context context, TASystem system, TAPSystemProductInfo productInfo, int rssi, long lastConnectionTime) {
        if (context == null) {
            Log.e("TYMFragmentUtils", "Context is null. Cannot log DFU successful event.");
            return;
        }
        AnalyticsPayload payload = new AnalyticsPayload(context, system, productInfo, rssi);

        String eventName = "android_app_state_changed";

        if (AppBuildConfigType.getCurrent() == AppBuildConfigType.AppStore) {
            eventName += "_v2";
        }

        firebaseAnalytics.logEvent(eventName, payload.toBackgroundBundle(lastConnectionTime));
    }

    /**
     * The screen name sent is fixed. isResultScreen goes through String.valueOf(Object), so null
     * is sent as the text "null".
     */
    public static void logDorreLinScreen(String screenName, Long isResultScreen) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "fragment");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Acme Auto EQ");
        bundle.putString("is_result", String.valueOf(isResultScreen));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public static void logScreenView(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "fragment");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * A null label becomes "" and a null value becomes -1, which is sent as the string "-1".
     * category and action must be non-null because methods are called on them.
     */
    public static void logAction(String category, String action, String label, Long value) {
        if (firebaseAnalytics == null) {
            Log.e("TYMFragmentUtils", "FirebaseAnalytics instance is null. Event not sent.");
            return;
        }
        if (label == null) label = "";
        if (value == null) value = Long.valueOf(-1);

        // Some actions clear the active preset mode
        if ((!category.equalsIgnoreCase("Lock") && !category.equalsIgnoreCase("Display") && !category.equalsIgnoreCase("BLE") &&
                !category.equalsIgnoreCase("Error") && !action.equals(AppConstants.helpLabel) && (!category.equalsIgnoreCase("Volume") || (!action.equals(AppConstants.loadLabel) && !label.startsWith("Preset") && !label.startsWith("Default"))) &&
                !action.equals(AppConstants.resetLabel) && !category.equalsIgnoreCase("Contact SVS") && !category.equalsIgnoreCase("Tutorial") && !category.equalsIgnoreCase("Settings") &&
                !action.equals(AppConstants.nameLabel) && !category.equalsIgnoreCase("Presets")) ||
                action.equals(AppConstants.saveLabel) ||
                (category.equalsIgnoreCase("Volume") && action.equals(AppConstants.resetLabel))) {
            // The outer test passes in three cases: the category is outside the excluded set and
            // the action is not help, reset or name (and for Volume it is not a load, nor is the
            // label "Preset…" or "Default…"); or the action is save; or it is a Volume reset. The
            // inner test then clears the preset mode when DeviceSyncController.notifyAllowed is
            // true, or unconditionally for a Volume reset. For example, category "EQ" with a save
            // action clears the mode only if notifications are allowed.
            if (DeviceSyncController.notifyAllowed || (category.equalsIgnoreCase("Volume") && action.equals(AppConstants.resetLabel))) {
                AppConstants.presetMode = 0;
            }
        }
        // Every value, including the numeric one, is sent as a string under the shared
        // "ActionEvent" name.
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putString("value", String.valueOf(value));
        firebaseAnalytics.logEvent("ActionEvent", bundle);
    }



    /**
     * The argument order does not match the bundle keys: the label argument is stored as "step"
     * and screenName is stored as "label". Null values are replaced with "" or -1 as in logAction,
     * and category and action are sent unchanged.
     */
    public static void logActionWithStep(String category, String label, String action, String screenName, Long value) {
        String step = label;
        if (firebaseAnalytics == null) {
            Log.e("TYMFragmentUtils", "FirebaseAnalytics instance is null. Event not sent.");
            return;
        }
        if (screenName == null) screenName = "";
        if (value == null) value = Long.valueOf(-1);
        if (step == null) step = "";
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("step", step);
        bundle.putString("action", action);
        bundle.putString("label", screenName);
        bundle.putString("value", String.valueOf(value));
        firebaseAnalytics.logEvent("ActionEvent", bundle);
    }

}
