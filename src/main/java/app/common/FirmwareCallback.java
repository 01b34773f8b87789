package app.common;

import app.audio3.FirmwarePackageInfo;

/**
 * Answer of a firmware package-info request. FirmwareUpdateManager delivers onProductData and
 * onError; listeners override the pair they name (onPackageInfo or onSuccess, onFailure), to which
 * these defaults hand the answer on.
 */
public interface FirmwareCallback {
    default void onProductData(FirmwarePackageInfo packageInfo) {
        onPackageInfo(packageInfo);
    }

    default void onPackageInfo(FirmwarePackageInfo packageInfo) {
        onSuccess(packageInfo);
    }

    default void onSuccess(FirmwarePackageInfo packageInfo) {
    }

    default void onError(String msg) {
        onFailure(msg);
    }

    default void onFailure(String msg) {
    }
}
