/*
 * Groups Android runtime permissions into fixed sets. It tells callers which set to request for a
 * given request code and whether a set is fully granted. getPermissionsForRequest maps codes 901
 * to 905 onto these sets.
 */
package app.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHelper {


    private val RECORD_AUDIO_PERMISSIONS = arrayOf(
        Manifest.permission.RECORD_AUDIO
    )

    private val STORAGE_PERMISSIONS = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    private val STORAGE_NOTIFICATION_PERMISSIONS = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * The older Bluetooth permissions together with both location permissions; this is also the
     * set returned for unknown request codes.
     */
    private val BLUETOOTH_PERMISSIONS = arrayOf(
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * Only the three newer runtime Bluetooth permissions, requested under code 902.
     */
    private val BLUETOOTH_SCAN_PERMISSIONS = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN ,
        Manifest.permission.BLUETOOTH_ADVERTISE ,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    fun getRecordAudioPermissions(): Array<String> = RECORD_AUDIO_PERMISSIONS

    /**
     * Each getter returns the stored array itself, so a caller that writes into it changes it for
     * every later call.
     */
    @JvmStatic
    fun getBluetoothPermissions(): Array<String> = BLUETOOTH_PERMISSIONS
    @JvmStatic
    fun getBluetoothScanPermissions(): Array<String> = BLUETOOTH_SCAN_PERMISSIONS


    @JvmStatic
    fun getStoragePermissions(): Array<String> = STORAGE_PERMISSIONS
    @JvmStatic
    fun getStorageNotificationPermissions(): Array<String> = STORAGE_NOTIFICATION_PERMISSIONS

    @JvmStatic
    fun getPermissionsForRequest(requestCode: Int): Array<String> {
        // Example: 903 yields the two storage permissions, while any code outside 901 to 905, such
        // as 0, falls back to the Bluetooth set.
        return when (requestCode) {
            901 -> getBluetoothPermissions()
            902 -> getBluetoothScanPermissions()
            903 -> getStoragePermissions()
            904 -> getRecordAudioPermissions()
            905 -> getStorageNotificationPermissions()
            else -> getBluetoothPermissions()
        }
    }

    fun hasRecordAudioPermission(context: Context): Boolean {
        // A set counts as granted only when every entry is granted; one denied entry makes the
        // filtered size smaller and the result false.
        return RECORD_AUDIO_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }.size == RECORD_AUDIO_PERMISSIONS.size
    }

    fun hasBluetoothPermissions(context: Context): Boolean {
        return BLUETOOTH_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }.size == BLUETOOTH_PERMISSIONS.size
    }
    fun hasStoragePermissions(context: Context): Boolean {
        return STORAGE_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }.size == STORAGE_PERMISSIONS.size
    }
    fun hasBluetoothScanPermissions(context: Context): Boolean {
        return BLUETOOTH_SCAN_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }.size == BLUETOOTH_SCAN_PERMISSIONS.size
    }
    /**
     * This set includes POST_NOTIFICATIONS, so the result is false whenever notifications are
     * denied, even if storage is granted.
     */
    fun hasStorageNotificationPermissions(context: Context): Boolean {
        return STORAGE_NOTIFICATION_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }.size == STORAGE_NOTIFICATION_PERMISSIONS.size
    }
}
