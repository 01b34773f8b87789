/*
 * Waits the fragment's volume check count plus five seconds, in milliseconds, then runs its
 * dismiss-dialog task.
 */
package com.melrerex.svs.views

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedRunnableTask(
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(fragment.getVolumeCheckCount() + 5000L)
        fragment.getDismissDialogTask().run()
    }
}
