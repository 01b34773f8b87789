/*
 * Forwards a platform string result to a lambda, passing null when the platform reports failure.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.TAPlatformManager

class FirmwareVersionCallback(private val callback: (String?) -> Unit) : TAPlatformManager.Callback<String> {

    override fun onResult(result: String) {
        callback.invoke(result)
    }

    override fun onFailure() {
        callback.invoke(null)
    }
}
