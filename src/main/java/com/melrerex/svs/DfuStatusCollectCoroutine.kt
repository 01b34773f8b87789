/*
 * Suspends while collecting the DFU service's shared status flow, handing each status to a
 * DfuStatusCollector bound to this fragment.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.DFUForegroundService
import kotlinx.coroutines.CoroutineScope

class DfuStatusCollectCoroutine(
    private val fragment: AboutThisSubwooferFragment
) {
    suspend fun runOn(lifecycleScope: CoroutineScope) {
        DFUForegroundService.FlowHolder.statusFlow.collect(
           DfuStatusCollector(fragment)
        )
    }
}
