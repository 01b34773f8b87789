/*
 * Reports whether Bluetooth LE can be used right now. It requires a context, a default adapter
 * that is switched on, a package manager and the system's BLE feature flag, and returns false on
 * the first missing condition or on any exception.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks whether Bluetooth is enabled and the device supports Bluetooth LE.
 */
public abstract class BluetoothLeSupport {

    public static boolean isBluetoothLeSupported(Context context) {
        if (null == context) {
            return false;
        }
        boolean hasFeature = true;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null == bluetoothAdapter) {
                return false;
            }
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
            PackageManager packageManager = context.getPackageManager();
            if (null == packageManager) {
                return false;
            }
            // This is the only hardware check; the earlier ones reflect current state, so the
            // result changes when Bluetooth is switched off.
            hasFeature &= packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            return false;
        }
        if (!hasFeature) {
            return false;
        }
        return true;
    }
}
