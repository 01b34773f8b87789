/*
 * Runs two nearly identical measurement steps, a microphone step and a phone step, each started by
 * its own button. A tap disables the button, snapshots the current user settings into
 * AppConstants.deviceMap and applies the 44100 Hz recording setting to the view model. One second
 * later it tells the device over BLE to start its sweep and starts a progress countdown. Two more
 * coroutines wait sweepDurationMs plus 5000 ms from the tap, then stop the engine and navigate to
 * the results screen. The view model is created in onCreate, while the service, views and
 * callbacks are set up in onViewCreated before any button can be tapped.
 */
package com.melrerex.svs.views

import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.audio.RecordSetting
import app.audio4.AudioDeviceViewModel
import app.common.AppConstants
import app.common.FileStorage
import com.melrerex.svs.BaseSystemFragment
import com.melrerex.svs.MenuManager
import com.melrerex.svs.R
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService
import com.tellefen.tymappplatform.utils.TAPropertyType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The SVS AUTO EQ screen (menu id 1): the sweep steps of the measurement wizard. */
class DorreLinMainFragment : BaseSystemFragment() {
    /**
     * Created in onCreate, before any view exists; the cleanup callback later stops the engine
     * that onCreate started.
     */
    lateinit var vm: AudioDeviceViewModel
    /**
     * Read by every delay and countdown below; with the default of 10000 ms, each of those waits
     * is 15000 ms.
     */
    var sweepDurationMs = 10000L
    /**
     * Both callbacks default to doing nothing and are replaced in onViewCreated, so the delayed
     * coroutines never need a null check.
     */
    var onMeasurementComplete = Runnable {}
    var onCleanupComplete = Runnable {}
    var taSystemService: TASystemService? = null
    /**
     * Set to 7 or 9 by the buttons, before the sweep coroutine reads it to choose a countdown
     * branch.
     */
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dorre_lin_main, container, false)

    /**
     * Each step starts from its own button: the recording, the sweep and its countdown, then the
     * recording's stop and the results screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getSystem()
        // The service must exist before any tap; because the sweep write uses ?., it is silently
        // skipped if the service is null.
        taSystemService = TASystemService(context, TAProtocol.ProtocolType.BLE)
        // The curves folder that the results screen exports to.
        FileStorage.copyBundledCurves(requireContext())
        btnSeventhMicListeningNextText = view.findViewById(R.id.btnSeventhMicListeningNextText)
        btnSeventhMicBackText = view.findViewById(R.id.btnSeventhMicBackText)
        btnNinthPhoneListeningNextText = view.findViewById(R.id.btnNinthPhoneListeningNextText)
        btnNinthPhoneBackText = view.findViewById(R.id.btnNinthPhoneBackText)
        micListeningDetailText = view.findViewById(R.id.micListeningDetailText)
        phoneListeningDetailText = view.findViewById(R.id.phoneListeningDetailText)
        // Assigned before the listeners are attached, so the delayed coroutines run these actions
        // rather than the empty defaults.
        onCleanupComplete = Runnable { vm.stopEngine() }
        onMeasurementComplete = Runnable { findNavController().navigate(R.id.action_dorreLinMainFragment_to_measureResultFragment) }
        // 44100 Hz stereo 16-bit, the rate and channels that the results screen analyses.
        val recording = RecordSetting(null, 44100, AudioFormat.ENCODING_PCM_16BIT, 2, MediaRecorder.AudioSource.UNPROCESSED)
        btnSeventhMicListeningNextText.setOnClickListener {
            // Disabling the button first keeps a second tap from launching a second set of sweep,
            // cleanup and navigation coroutines.
            it.isEnabled = false
            currentStep = 7
            keepUserSettings()
            // These calls only launch coroutines and return at once; their timing comes from their
            // own delays, all measured from this tap.
            applyStep(recording)
            startSweep()
            cleanupAfterDelay()
            delayedCompletion()
        }
        btnNinthPhoneListeningNextText.setOnClickListener {
            it.isEnabled = false
            currentStep = 9
            keepUserSettings()
            applyPhoneStep(recording)
            phoneStartSweep()
            phoneCleanupAfterDelay()
            phoneDelayedCompletion()
        }
    }

    /** The user's settings as the app has read them from the subwoofer, kept to be put back after the measurement. */
    private fun keepUserSettings() {
        // peqOn must hold at least six entries, indices 0 to 5, or building the map throws.
        val peqOn = AppConstants.peqOn
        // Replaces the whole map each time a step starts, so a later step's snapshot overwrites an
        // earlier one.
        AppConstants.deviceMap = hashMapOf<TAPropertyType, Any>(
            TAPropertyType.Volume to AppConstants.volume, TAPropertyType.LPOnOff to AppConstants.lpfOn,
            TAPropertyType.RGCOnOff to AppConstants.rgcOn, TAPropertyType.PEQ1OnOff to peqOn[0],
            TAPropertyType.PEQ2OnOff to peqOn[1], TAPropertyType.PEQ3OnOff to peqOn[2], TAPropertyType.PEQ4OnOff to peqOn[3],
            TAPropertyType.PEQ5OnOff to peqOn[4], TAPropertyType.PEQ6OnOff to peqOn[5])
    }

    /** Fills startButton's progress layer over durationMs, ticking every intervalMs, up to level timeoutMs (10000 = full). */
    private fun startCountdown(durationMs: Long, startButton: TextView, indicator: TextView, endLabel: String, intervalMs: Int, timeoutMs: Int) {
        MicListeningTimer(durationMs, intervalMs.toLong(), 0, timeoutMs, startButton, indicator, this, endLabel).start()
    }

    /**
     * Same as startCountdown, but drives the phone step's timer class.
     */
    private fun startSecondCountdown(durationMs: Long, startButton: TextView, indicator: TextView, endLabel: String, intervalMs: Int, timeoutMs: Int) {
        PhoneListeningTimer(durationMs, intervalMs.toLong(), 0, timeoutMs, startButton, indicator, this, endLabel).start()
    }

    fun delayedCompletion() {
        lifecycleScope.launch {
            // Waits from the tap, not from the sweep start. With the default 10000 ms sweep,
            // navigation comes at 15 s, while the countdown, which begins after the 1 s wait, runs
            // until about 16 s.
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
            // The sweep command goes out 1000 ms after the tap, and the countdown starts as soon
            // as the write call returns.
            delay(1000L)
            taSystemService?.writeProperty(system, TAPropertyType.StartSweep, null)
            // Both branches pass the same values: durationMs of 15000 with the default sweep, a
            // 1000 ms tick and level 10000.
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
     * Stops the engine at the same 15 s mark as navigation by default. Both coroutines belong to
     * lifecycleScope, so they are cancelled if the fragment is destroyed first.
     */
    private fun cleanupAfterDelay() {
        lifecycleScope.launch {
            delay(sweepDurationMs + 5000L)
            onCleanupComplete.run()
        }
    }

    /**
     * Identical to applyStep; the phone step applies the same recording setting.
     */
    private fun applyPhoneStep(curve: RecordSetting) {
        lifecycleScope.launch {
            vm.applyCurve(curve)
        }
    }

    /**
     * Same timing as delayedCompletion, measured from the phone button's tap.
     */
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
            // Here the branches differ only in their tick, 3000 ms in the first and 1000 ms in the
            // second; both last 15000 ms with the default sweep.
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

    /**
     * Same as cleanupAfterDelay; if both steps are tapped, stopEngine runs once for each.
     */
    private fun phoneCleanupAfterDelay() {
        lifecycleScope.launch {
            delay(sweepDurationMs + 5000L)
            onCleanupComplete.run()
        }
    }
}
