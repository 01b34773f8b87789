/*
 * RecyclerView adapter listing parametric EQ curves. addCurves rounds each curve's influence
 * values to one decimal and stores the curve. bindItem then shows a numbered dot icon with gain,
 * frequency and bandwidth. Each bound row carries its curve as its container tag, and a click
 * hands that tag to the listener when one is set. Context is set only by the secondary
 * constructor, so that constructor must be used before rows are created.
 */
package app.audio3

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.FloatFormatter
import app.common.MeasureCurve
import app.viewholder.PeqParamViewHolder
import com.bumptech.glide.Glide
import com.melrerex.svs.R

class PeqParamAdapter() : RecyclerView.Adapter<PeqParamViewHolder>() {

  /**
   * The no-argument constructor leaves this uninitialized, so onCreateViewHolder and bindItem
   * would then throw UninitializedPropertyAccessException.
   */
  private lateinit var context: Context

  constructor(c: Context) : this() {
    context = c
  }

  private var listener: ((Any?) -> Unit)? = null

  private val itemClickListener = View.OnClickListener { view ->
    dispatchClick(view)
  }

  private fun dispatchClick(view: View) {
    listener?.invoke(view.tag)
  }

  private fun dispatchHolderClick(holder: PeqParamViewHolder, view: View) {
    listener?.invoke(holder.container.tag)
  }

  private val items = ArrayList<MeasureCurve>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeqParamViewHolder {
    val inflater = LayoutInflater.from(context)
    val itemView = inflater.inflate(R.layout.item_peq_param, parent, false)
    return PeqParamViewHolder(itemView)
  }

  override fun onBindViewHolder(holder: PeqParamViewHolder, position: Int) {
    bindItem(holder, position)
  }

  override fun getItemCount(): Int = items.size

  fun bindItem(holder: PeqParamViewHolder, i: Int) {
    val influence = items[i].influence
    // Rows whose curve has no influence are not bound; addCurves adds only curves whose influence
    // was non-null.
    if (null != influence) {

      Log.e("Robin", "position======>$i")

      // 前 15 项各有编号图标，其余统一用 ic_dot_peq16
      var iconId = R.drawable.ic_dot_peq16
      when (i) {

        0 -> iconId = R.drawable.ic_dot_peq1
        1 -> iconId = R.drawable.ic_dot_peq2
        2 -> iconId = R.drawable.ic_dot_peq3
        3 -> iconId = R.drawable.ic_dot_peq4
        4 -> iconId = R.drawable.ic_dot_peq5
        5 -> iconId = R.drawable.ic_dot_peq6
        6 -> iconId = R.drawable.ic_dot_peq7
        7 -> iconId = R.drawable.ic_dot_peq8
        8 -> iconId = R.drawable.ic_dot_peq9
        9 -> iconId = R.drawable.ic_dot_peq10
        10 -> iconId = R.drawable.ic_dot_peq11
        11 -> iconId = R.drawable.ic_dot_peq12
        12 -> iconId = R.drawable.ic_dot_peq13
        13 -> iconId = R.drawable.ic_dot_peq14
        14 -> iconId = R.drawable.ic_dot_peq15
      }
      // Using the icon as its own placeholder shows it while Glide loads, and dontAnimate skips
      // the transition when a row is rebound.
      Glide
        .with(context)
        .load(iconId)
        .placeholder(iconId)
        .dontAnimate().into(holder.dotImage)

      holder
        .gainText
        .text = FloatFormatter.formatFloat(influence.gain)

      holder
        .frequencyText
        .text = influence.frequency.toString()

      holder
        .bandwidthText
        .text = FloatFormatter.formatFloat(influence.bandwidth)

      // The tag links the row to its curve so the click handler can pass that curve to the
      // listener.
      holder.container.tag = items[i]
      holder.container
        .setOnClickListener { view ->

          dispatchHolderClick(holder, view)
        }
    }
  }

  fun roundToOneDecimal(value: Float): Float {
    // Example: 1.25 becomes 12.5, which rounds to 13, giving 1.3. For -1.25, Math.round takes
    // -12.5 up to -12, giving -1.2.
    return Math.round(value * 10.0f) / 10.0f
  }

  /**
   * Rounded values are written back through each curve's influence before the curve is stored.
   * Curves whose influence is null are skipped and never added.
   */
  fun addCurves(measureCurveList: List<MeasureCurve>) {
    // 将 frequency、gain、bandwidth 四舍五入到一位小数，再把曲线加入列表
    measureCurveList.forEach { measureCurve ->
      measureCurve.influence?.apply {
        frequency = roundToOneDecimal(frequency)
        gain = roundToOneDecimal(gain)
        bandwidth = roundToOneDecimal(bandwidth)
        items.add(measureCurve)
      }
    }
  }

  fun clearItems() {
    items.clear()
  }
}
