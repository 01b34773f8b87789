package com.melrerex.svs.views

/** Runs the hide callback after a delay. */
internal suspend fun delayedDismissCoroutine(delayMillis: Int, fragment: DorreLinMainFragment) {
    // One-second pad: 500 waits 1500 ms before the hide runnable runs.
    kotlinx.coroutines.delay(delayMillis + 1000L)
    fragment.getDelayedHideRunnable().run()
}
