/*
 * Waits the fragment's progress value plus 1000 ms, then runs its delayed-hide runnable.
 */
package com.melrerex.svs.views

internal suspend fun delayedHideCoroutine(fragment: DorreLinMainFragment) {
    kotlinx.coroutines.delay(fragment.getProgress() + 1000L)
    fragment.getDelayedHideRunnable().run()
}
