/*
 * Waits the fragment's progress value plus 5000 ms, then runs its delayed-start runnable.
 */
package com.melrerex.svs.views

internal suspend fun delayedStartCoroutine(fragment: DorreLinMainFragment) {
    kotlinx.coroutines.delay(fragment.getProgress() + 5000L)
    fragment.getDelayedStartRunnable().run()
}
