/*
 * Suspends one second, then, only if the fragment's system service is present, writes the
 * start-sweep property with a null value for the fragment's system.
 */
package com.melrerex.svs.views

import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class StartSweepTask(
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
