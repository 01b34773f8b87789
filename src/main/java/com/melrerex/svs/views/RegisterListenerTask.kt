/*
 * Hands the given record setting to the fragment view model's applyCurve immediately, without
 * waiting first.
 */
package com.melrerex.svs.views

import app.audio.RecordSetting
import kotlinx.coroutines.CoroutineScope

class RegisterListenerTask(
    private val fragment: MeasureFragment,
    private val setting: RecordSetting
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        fragment.getViewModel().applyCurve(setting)
    }
}
