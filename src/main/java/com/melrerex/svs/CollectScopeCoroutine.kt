/*
 * Launches three concurrent child coroutines in the receiver scope that feed DFU status, progress
 * and service results to the fragment; it returns once all three are launched.
 */
package com.melrerex.svs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.CollectScopeCoroutine(fragment: AboutThisSubwooferFragment) {
    launch { DfuStatusCollectCoroutine(fragment).runOn(this) }
    launch { ProgressCollectCoroutine(fragment).runOn(this) }
    launch { PropertiesCollectCoroutine(fragment) }
}
