/*
 * Waits one second and writes StartSweep when the fragment has a system service. It then replaces
 * any running countdown with a completion countdown, which starts even when the service is null.
 */
package com.melrerex.svs.views

import com.melrerex.svs.R

/** Starts the sweep, then shows the completion progress. */
internal suspend fun stopSweepCoroutine(fragment: DorreLinMainFragment) {
    kotlinx.coroutines.delay(1000)
    android.util.Log.e("Robin", "StartSweep===》")
    fragment.getTaSystemService()?.writeProperty(fragment.getSystem(), com.tellefen.tymappplatform.utils.TAPropertyType.StartSweep,
        null)
    // Cancelling and clearing first stops an earlier timer from ticking alongside the new one.
    fragment.getCountDownTimer()?.cancel()
    fragment.setCountDownTimer(null)
    fragment.startProgressCountdown(
        fragment.getProgress()+5000L, fragment.btnFifthPhoneNextText, fragment.btnFifthPhoneBackText, fragment.getString(
            R.string.auto_eq_completed),
        3000, 10000
    )
}
