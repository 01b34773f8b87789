/*
 * Suspends while collecting the DFU service result flow into a PropertiesCollector for the
 * fragment.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.DFUForegroundService

suspend fun PropertiesCollectCoroutine(fragment: AboutThisSubwooferFragment) {
    DFUForegroundService.FlowHolder.resultFlow.collect(PropertiesCollector(fragment))
}
