/*
 * Holds one audio effect's display name, status and type for a list row.
 */
package app.audio3

import com.evdatix.roomfixprosdk.model.EffectStatus
import com.evdatix.roomfixprosdk.model.EffectType

data class AudioEffectItem(
    val name: String,
    val status: EffectStatus,
    val type: EffectType
)
