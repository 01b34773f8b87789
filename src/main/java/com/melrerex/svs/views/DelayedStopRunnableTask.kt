/*
 * Waits the volume check count plus five seconds, in milliseconds, before running the fragment's
 * stop-sweep task.
 */
package com.melrerex.svs.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedStopRunnableTask(
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(fragment.getVolumeCheckCount() + 5000L)
        fragment.getStopSweepTask().run()
    }
}
