/*
 * Waits the fragment's volume check count plus one second, in milliseconds, then runs its
 * stop-sweep task once.
 */
package com.melrerex.svs.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedStopRunnableRetryTask(
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(fragment.getVolumeCheckCount() + 1000L)
        fragment.getStopSweepTask().run()
    }
}
