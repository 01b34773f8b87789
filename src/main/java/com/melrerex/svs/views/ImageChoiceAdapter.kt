/*
 * Shows a single-choice list of images with captions, where at most one item uses its selected
 * image, caption and text color. The shared state is selectedPosition: the click listener set in
 * onBindViewHolder moves it and redraws the old and new rows, and clearSelection resets it. The
 * four image and text lists are all indexed by the same position. Only defaultImages sets the item
 * count, so the other three lists must be at least as long.
 */
package com.melrerex.svs.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.svs.R

class ImageChoiceAdapter(
        private val defaultImages: List<Int>,
        private val selectedImages: List<Int>,
        private val defaultTexts: List<String>,
        private val selectedTexts: List<String>,
        private val defaultTextColor: Int,
        private val selectedTextColor: Int,
        private val onItemSelected: (Int) -> Unit
) : RecyclerView.Adapter<ImageChoiceAdapter.ImageViewHolder>() {

    /**
     * NO_POSITION means nothing is selected, which is the starting state.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    fun clearSelection() {
        val prev = selectedPosition
        selectedPosition = RecyclerView.NO_POSITION
        // Only the previously selected row was drawn with selected resources, so it is the only
        // row that needs a rebind.
        notifyItemChanged(prev)
    }

    override fun getItemCount(): Int = defaultImages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        if (position == selectedPosition) {
            // Selected state
            holder.imageView.setImageResource(selectedImages[position])
            holder.textView.setTextColor(selectedTextColor)
            holder.textView.text = selectedTexts[position]
        } else {
            // Default state
            holder.imageView.setImageResource(defaultImages[position])
            holder.textView.setTextColor(defaultTextColor)
            holder.textView.text = defaultTexts[position]
        }

        holder.itemView.setOnClickListener {
            val prev = selectedPosition
            // Redrawing both rows moves the selected look from the old row to the new one.
            // onItemSelected is then called with the newly selected index.
            selectedPosition = position
            notifyItemChanged(prev)
            notifyItemChanged(selectedPosition)
            onItemSelected(selectedPosition)
        }
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val textView: TextView = itemView.findViewById(R.id.text_view)
    }
}
