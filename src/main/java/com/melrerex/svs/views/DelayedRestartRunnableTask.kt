/*
 * Suspends for the given base delay plus five seconds, then runs the fragment's stop-volume task;
 * a base of 200 waits 5200 ms.
 */
package com.melrerex.svs.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedRestartRunnableTask(
    private val baseDelayMillis: Int,
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(baseDelayMillis + 5000L)
        fragment.getStopVolumeTask().run()
    }
}
