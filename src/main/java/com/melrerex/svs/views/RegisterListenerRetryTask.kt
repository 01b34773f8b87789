/*
 * Passes the given record setting to the fragment view model's applyCurve at once, with no delay.
 */
package com.melrerex.svs.views

import app.audio.RecordSetting
import kotlinx.coroutines.CoroutineScope

class RegisterListenerRetryTask(
    private val fragment: MeasureFragment,
    private val setting: RecordSetting
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        fragment.getViewModel().applyCurve(setting)
    }
}
