/*
 * Suspends for the caller's base delay plus one second, then runs the fragment's stop-sweep task.
 */
package com.melrerex.svs.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedFallbackRunnableTask(
    private val baseDelayMillis: Int,
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The Int is widened when added to the Long, so a base of 500 waits 1500 ms.
        delay(baseDelayMillis + 1000L)
        fragment.getStopSweepTask().run()
    }
}
