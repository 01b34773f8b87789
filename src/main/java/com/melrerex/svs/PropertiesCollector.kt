/*
 * Saves a device's preset properties: each non-null map from the flow is merged over the model
 * number and the three preset names, then stored under the device address.
 */
package com.melrerex.svs

import app.common.AppConstants
import app.common.PresetConfigStore
import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.flow.FlowCollector

class PropertiesCollector(
    private val fragment: AboutThisSubwooferFragment
) : FlowCollector<Map<*, *>?> {
    override suspend fun emit(value: Map<*, *>?) = onPropertiesChanged(value)

    private fun onPropertiesChanged(properties: Map<*, *>?) {
        properties?.let { input ->
            val data: MutableMap<TAPropertyType, Any> = mutableMapOf()
            data[TAPropertyType.ModelNumber] = fragment.system.deviceName
            data[TAPropertyType.PresetName1] = AppConstants.preset1Name
            data[TAPropertyType.PresetName2] = AppConstants.preset2Name
            data[TAPropertyType.PresetName3] = AppConstants.preset3Name
            // Input entries overwrite the defaults above on matching keys; the casts throw if a
            // key is not a TAPropertyType or a value is not a ByteArray.
            input.forEach { (key, value) ->
                data[key as TAPropertyType] = value as ByteArray
            }
            PresetConfigStore.savePreset(fragment.requireContext(), fragment.system.deviceAddress, data)
        }
    }
}
