/*
 * Waits one second, then writes the start-sweep property with a null value to the fragment's
 * system through its service, skipping the write if the service is null.
 */
package com.melrerex.svs.views

import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class StartSweepRetryTask(
    private val fragment: MeasureFragment
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(1000L)
        val service = fragment.getSystemService2()
        if (service != null) {
            service.writeProperty(fragment.getSystem(), TAPropertyType.StartSweep, null)
        }
    }
}
