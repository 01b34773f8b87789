/*
 * Shows a fixed list of named audio devices in a RecyclerView, one row per pair.
 * onCreateViewHolder inflates an item_device row, DeviceViewHolder looks up its two TextViews
 * once, and onBindViewHolder fills them from the pair at the bound position.
 */
package com.melrerex.svs.views

import android.media.AudioDeviceInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.svs.R
import com.melrerex.svs.model.isBuiltinMic

class DeviceListAdapter(private val devices: List<Pair<String, AudioDeviceInfo>>) : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // The first element of the pair becomes the row label. The AudioDeviceInfo is used only to
        // get the isBuiltinMic() result, which is shown as its toString() text.
        val (deviceName, audioDeviceInfo) = devices[position]
        holder.deviceNameView.text = deviceName
        holder.audioInfoView.text = audioDeviceInfo.isBuiltinMic().toString()
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceNameView: TextView = itemView.findViewById(R.id.device_name)
        val audioInfoView: TextView = itemView.findViewById(R.id.audio_info)
    }
}
