package com.melrerex.svs.views

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.audio.RecordSetting
import app.audio4.AudioDeviceViewModel
import com.melrerex.svs.BaseSystemFragment
import com.melrerex.svs.MenuManager
import com.melrerex.svs.R
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService
import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The SVS AUTO EQ screen (menu id 1): the sweep steps of the measurement wizard. */
class DorreLinMainFragment : BaseSystemFragment() {
    lateinit var vm: AudioDeviceViewModel
    var sweepDurationMs = 10000L
    var onMeasurementComplete = Runnable {}
    var onCleanupComplete = Runnable {}
    var taSystemService: TASystemService? = null
    var currentStep = 0
    lateinit var btnSeventhMicListeningNextText: TextView
    lateinit var btnSeventhMicBackText: TextView
    lateinit var btnNinthPhoneListeningNextText: TextView
    lateinit var btnNinthPhoneBackText: TextView
    lateinit var micListeningDetailText: TextView
    lateinit var phoneListeningDetailText: TextView

    /** The wizard's view model; starting it runs the licence check that recording and analysis wait on. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = AudioDeviceViewModel(requireContext(), "YOUR_LICENSE_KEY").apply { startEngine() }
    }

    /** Fills startButton's progress layer over durationMs, ticking every intervalMs, up to level timeoutMs (10000 = full). */
    private fun startCountdown(durationMs: Long, startButton: TextView, indicator: TextView, endLabel: String, intervalMs: Int, timeoutMs: Int) {
        MicListeningTimer(durationMs, intervalMs.toLong(), 0, timeoutMs, startButton, indicator, this, endLabel).start()
    }

    private fun startSecondCountdown(durationMs: Long, startButton: TextView, indicator: TextView, endLabel: String, intervalMs: Int, timeoutMs: Int) {
        PhoneListeningTimer(durationMs, intervalMs.toLong(), 0, timeoutMs, startButton, indicator, this, endLabel).start()
    }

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
     * Singleton with no state: each invoke forwards menu id 12 to the MenuManager instance.
     */
    object SendCommand12Action : () -> Unit {
        override fun invoke() {
            sendCancel()
        }

        private fun sendCancel() {
            MenuManager.getInstance().onMenuSelected(12)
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
