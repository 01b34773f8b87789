/*
 * Shows audio effects in a RecyclerView, one row per AudioEffectItem with its name, status text
 * and a colored status indicator. setItems replaces the whole list and triggers a full redraw.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the item at that position to the
 * holder. The holder picks a color resource from the status and tints the indicator's background.
 */
package app.audio3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.svs.R
import com.evdatix.roomfixprosdk.model.EffectStatus

class AudioEffectAdapter : RecyclerView.Adapter<AudioEffectAdapter.AudioEffectViewHolder>() {
    /**
     * The list starts empty, so getItemCount returns 0 and no rows appear until setItems is
     * called.
     */
    private var items: List<AudioEffectItem> = emptyList()

    class AudioEffectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tvEffectName)
        private val statusView: TextView = itemView.findViewById(R.id.tvEffectStatus)
        private val indicatorView: View = itemView.findViewById(R.id.vStatusIndicator)

        fun bindEffect(effect: AudioEffectItem) {
            nameView.text = effect.name
            statusView.text = effect.status.name
            // The when has no else branch and is used as a value, so it must cover every
            // EffectStatus case.
            @ColorRes val colorRes = when (effect.status) {
                EffectStatus.ENABLED -> R.color.effect_enable
                EffectStatus.DISABLED -> R.color.effect_disable
                EffectStatus.NOT_SUPPORTED -> R.color.effect_nonsupport
            }
            val tintColor = ContextCompat.getColor(itemView.context, colorRes)
            // setTint is called on the background directly, so the row layout must give the
            // indicator a background.
            indicatorView.background.setTint(tintColor)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioEffectViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_audio_effect, parent, false)
        return AudioEffectViewHolder(view)
    }

    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: AudioEffectViewHolder, position: Int) = holder.bindEffect(items[position])
    fun setItems(newEffects: List<AudioEffectItem>) {
        items = newEffects
        // The new list is not diffed against the old one; every visible row is rebound.
        notifyDataSetChanged()
    }
}
