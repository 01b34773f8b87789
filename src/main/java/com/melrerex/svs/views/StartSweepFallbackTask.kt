/*
 * After a one-second wait, asks the fragment's system service to write the start-sweep property
 * for the fragment's system with a null value; when the service is null nothing is written.
 */
package com.melrerex.svs.views

import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class StartSweepFallbackTask(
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
