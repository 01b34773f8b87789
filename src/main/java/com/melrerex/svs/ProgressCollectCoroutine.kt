/*
 * Suspends while collecting the DFU service's shared progress flow, handing each value to a
 * ProgressCollector bound to this fragment.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.DFUForegroundService
import kotlinx.coroutines.CoroutineScope

class ProgressCollectCoroutine(
    private val fragment: AboutThisSubwooferFragment
) {
    suspend fun runOn(lifecycleScope: CoroutineScope) {
        DFUForegroundService.FlowHolder.progressFlow.collect(
           ProgressCollector(fragment)
        )
    }
}
