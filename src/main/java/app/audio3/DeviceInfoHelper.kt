package app.audio3

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import com.melrerex.svs.model.TAPSystemProductInfo

/**
 * Phone and subwoofer facts that go with the firmware-update analytics events.
 */
object DeviceInfoHelper {
    /** "<product>_<model>", or "Unknown_Unknown" without product info. */
    @JvmStatic
    fun getProductInfo(productInfo: TAPSystemProductInfo?): String {
        if (productInfo == null) return "Unknown_Unknown"
        return "${productInfo.productName}_${productInfo.modelType.modelName}"
    }

    /** "<firmware> to <package>", or "Unknown" without product info. */
    @JvmStatic
    fun getUpgradeVersion(productInfo: TAPSystemProductInfo?): String {
        if (productInfo == null) return "Unknown"
        return "${productInfo.firmwareVersionOrUnknown} to ${productInfo.packageVersion}"
    }

    /** Battery charge in percent, or -1 when the phone does not report it. */
    @JvmStatic
    fun getBatteryLevel(context: Context): Int {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return -1
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return if (level == Int.MIN_VALUE) -1 else level
    }

    /** "WIFI", "CELLULAR", "ETHERNET", "OTHER" or "NONE" for the active network. */
    @JvmStatic
    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NONE"
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "NONE"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }
}
