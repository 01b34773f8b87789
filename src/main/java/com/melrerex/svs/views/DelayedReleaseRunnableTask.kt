/*
 * Waits the fragment's volume check count, taken as milliseconds, plus five seconds, then runs its
 * stop-room-fix task.
 */
package com.melrerex.svs.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedReleaseRunnableTask(
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(fragment.getVolumeCheckCount() + 5000L)
        fragment.getStopRoomFixTask().run()
    }
}
