/*
 * Passes the given record setting to the fragment view model's applyPeq at once, with no delay.
 */
package com.melrerex.svs.views

import app.audio.RecordSetting
import kotlinx.coroutines.CoroutineScope

class RemoveListenerTask(
    private val fragment: MeasureFragment,
    private val setting: RecordSetting
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        fragment.getViewModel().applyPeq(setting)
    }
}
