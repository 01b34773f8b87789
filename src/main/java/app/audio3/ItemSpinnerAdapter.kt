/*
 * Spinner adapter that shows each item as text in the item_spinner layout, using the same view for
 * the closed spinner and its dropdown rows.
 */
package app.audio3

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.melrerex.svs.R

internal class ItemSpinnerAdapter : ArrayAdapter<Any> {

  constructor(context: Context, objects: List<Any>) : super(context, R.layout.item_spinner, objects)

  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    return getView(position, convertView, parent)
  }

  override fun getView(
    position: Int,
    convertView: View?,
    parent: ViewGroup,
  ): View {
    val recycledView = convertView
    // Reuses the recycled row when one is given. Otherwise it inflates a row without attaching it,
    // since the spinner adds it itself.
    var v = recycledView ?: LayoutInflater
      .from(context)
      .inflate(R.layout.item_spinner, parent, false)
    val tv: TextView = v.findViewById(R.id.tvItemName)
    // Items must be a CharSequence or null; any other type throws ClassCastException here.
    val item = getItem(position) as CharSequence?
    tv.text = item
    return v
  }
}
