package app.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.svs.R

/**
 * One row of the PEQ band list (layout item_peq_param): the band's dot icon and its gain,
 * frequency and bandwidth; the whole row is the click target.
 */
class PeqParamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val container: View = itemView
    val dotImage: ImageView = itemView.findViewById(R.id.ivPeqDot)
    val gainText: TextView = itemView.findViewById(R.id.tvPeqGain)
    val frequencyText: TextView = itemView.findViewById(R.id.tvPeqFrequency)
    val bandwidthText: TextView = itemView.findViewById(R.id.tvPeqBandwidth)
}
