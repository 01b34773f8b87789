package com.melrerex.svs.views

import androidx.lifecycle.lifecycleScope
import app.audio.RecordSetting
import com.melrerex.svs.AppRuntime
import com.melrerex.svs.R
import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DorreLinMainFragment {

    /**
     * Fires onMeasurementComplete after the sweep time plus 5000 ms, the same length as the sweep
     * countdown, so a 10000 ms sweep completes after 15000 ms. lifecycleScope cancels the wait if
     * the lifecycle is destroyed first, and the callback then never runs.
     */
    fun delayedCompletion() {
        lifecycleScope.launch {
            delay(sweepDurationMs + 5000L)
            onMeasurementComplete.run()
        }
    }

    private fun applyStep(curve: RecordSetting) {
        lifecycleScope.launch {
            vm.applyCurve(curve)
        }
    }

    private fun startSweep() {
        lifecycleScope.launch {
            // The StartSweep write comes 1000 ms after this call. If taSystemService is null
            // nothing is written, yet the countdown still starts.
            delay(1000L)
            taSystemService?.writeProperty(system, TAPropertyType.StartSweep, null)
            if (currentStep == 2) {
                startCountdown(
                    durationMs = sweepDurationMs + 5000L,
                    startButton = btnSeventhMicListeningNextText,
                    indicator = btnSeventhMicBackText,
                    endLabel = getString(R.string.auto_eq_completed),
                    intervalMs = 1000,
                    timeoutMs = 10000
                )
            } else {
                startCountdown(
                    durationMs = 5000L + sweepDurationMs,
                    startButton = btnSeventhMicListeningNextText,
                    indicator = btnSeventhMicBackText,
                    endLabel = getString(R.string.auto_eq_completed),
                    intervalMs = 1000,
                    timeoutMs = 10000
                )
            }
        }
    }

    /**
     * Singleton with no state: each invoke forwards menu id 12 to the AppRuntime instance.
     */
    object SendCommand12Action : () -> Unit {
        override fun invoke() {
            sendCancel()
        }

        private fun sendCancel() {
            AppRuntime.getInstance().onMenuSelected(12)
        }
    }

    /**
     * Waits the same sweep-plus-5000 ms window before onCleanupComplete runs, and is cancelled
     * with the lifecycle.
     */
    private fun cleanupAfterDelay() {
        lifecycleScope.launch {
            delay(sweepDurationMs + 5000L)
            onCleanupComplete.run()
        }
    }

    private fun applyPhoneStep(curve: RecordSetting) {
        lifecycleScope.launch {
            vm.applyCurve(curve)
        }
    }

    private fun phoneDelayedCompletion() {
        lifecycleScope.launch {
            delay(sweepDurationMs + 5000L)
            onMeasurementComplete.run()
        }
    }

    private fun phoneStartSweep() {
        lifecycleScope.launch {
            delay(1000L)
            taSystemService?.writeProperty(system, TAPropertyType.StartSweep, null)
            // On step 2 the phone countdown ticks every 3000 ms, while other steps tick every 1000
            // ms.
            if (currentStep == 2) {
                startSecondCountdown(
                    durationMs = sweepDurationMs + 5000L,
                    startButton = btnNinthPhoneListeningNextText,
                    indicator = btnNinthPhoneBackText,
                    endLabel = getString(R.string.auto_eq_completed),
                    intervalMs = 3000,
                    timeoutMs = 10000
                )
            } else {
                startSecondCountdown(
                    durationMs = 5000L + sweepDurationMs,
                    startButton = btnNinthPhoneListeningNextText,
                    indicator = btnNinthPhoneBackText,
                    endLabel = getString(R.string.auto_eq_completed),
                    intervalMs = 1000,
                    timeoutMs = 10000
                )
            }
        }
    }

    private fun phoneCleanupAfterDelay() {
        lifecycleScope.launch {
            delay(sweepDurationMs + 5000L)
            onCleanupComplete.run()
        }
    }
}
