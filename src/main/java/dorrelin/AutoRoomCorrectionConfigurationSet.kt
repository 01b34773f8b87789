package dorrelin

import android.content.Context
import com.melrerex.svs.model.TAPSystemProductInfo

/**
 * Auto EQ configuration per product: the room-EQ filter order the device takes (its 16 bands).
 */
class AutoRoomCorrectionConfigurationSet private constructor(private val filterOrder: Int) {

    fun forSession(session: TAPSystemProductInfo?): Configuration = Configuration(filterOrder)

    class Configuration(private val filterOrder: Int) {
        fun value(): Int = filterOrder
    }

    companion object {
        @JvmStatic
        fun load(context: Context): AutoRoomCorrectionConfigurationSet = AutoRoomCorrectionConfigurationSet(16)
    }
}
