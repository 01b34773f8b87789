package com.melrerex.svs.views

/** Runs the timeout callback after a delay. */
internal suspend fun delayedCallbackCoroutine(delayMillis: Int, fragment: DorreLinMainFragment) {
    // The Int delay is widened to Long with a five-second pad, so 1000 waits 6000 ms.
    kotlinx.coroutines.delay(delayMillis + 5000L)
    fragment.getTimeoutRunnable().run()
}
