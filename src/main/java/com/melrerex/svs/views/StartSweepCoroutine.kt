package com.melrerex.svs.views

/** Starts the sweep after a short delay. */
internal suspend fun startSweepCoroutine(fragment: DorreLinMainFragment) {
    kotlinx.coroutines.delay(1000)
    // Same write as the sweep in stopSweepCoroutine, but no countdown follows; nothing happens
    // when the service is null.
    fragment.getTaSystemService()?.writeProperty(fragment.getSystem(), com.tellefen.tymappplatform.utils.TAPropertyType.StartSweep,
        null)
}
