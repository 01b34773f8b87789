/*
 * Adapts the platform string callback to a lambda; a failure reaches the lambda as null, so
 * callers check one nullable value.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.TAPlatformManager

class FirmwareNameInDfuModeCallback(private val callback: (String?) -> Unit) : TAPlatformManager.Callback<String> {

    override fun onResult(result: String) {
        callback.invoke(result)
    }

    override fun onFailure() {
        callback.invoke(null)
    }
}
