/*
 * Shows the results of a room-correction measurement, turns them into room EQ filters and sends
 * those filters to the connected device. Sliders, spinners and switches fill the fields that
 * submitDorreLin packs, together with the sweep and the global curves, into a request for
 * EqViewModel. The view model's live data then drives the flow: the first license success starts a
 * calculation, the filter list is split into two band blocks, the curves are drawn on two
 * LineCharts, and the file result calls sendUserSetting. That method writes the volume and LP
 * state, then the first band block. didUpdateEqualizer answers each device acknowledgement with
 * the next step and finally enables room EQ, but only while AppConstants.isSaved is true.
 */
package com.melrerex.svs.views

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.SigmaDSPSetting
import app.audio.generate
import app.audio4.EqViewModel
import app.audio3.PeqParamAdapter
import app.audio3.ItemSpinnerAdapter
import app.dorrelin.databinding.RoomEqBinding
import app.common.AppConstants
import app.common.FileStorage
import app.common.MeasureCurve
import app.common.RoomFixCache
import app.common.fromFilter
import app.common.fromFilterPair
import dorrelin.DorreLinInputModel
import dorrelin.DorreLinRequestMapper
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.melrerex.svs.BaseSystemFragment
import com.melrerex.svs.R
import com.melrerex.svs.model.AppBuildConfigType
import com.melrerex.svs.model.OctaveSmoothOption
import com.melrerex.svs.model.dorrelin.MicrophoneType
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver
import com.tellefen.tymappplatform.utils.TACommonDefinitions
import com.tellefen.tymappplatform.utils.TAPropertyType
import com.evdatix.roomfixprosdk.model.EQFilterType
import com.evdatix.roomfixprosdk.model.ErrorCurveSlopeType
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus
import com.evdatix.roomfixprosdk.model.SweepType
import com.github.mikephil.charting.animation.Easing
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode

class MeasureResultFragment : BaseSystemFragment(), TADigitalSignalProcessingServiceObserver,
    TASystemServiceObserver {
    /**
     * Registered in onViewCreated and unregistered in onDestroyView. Only the change to STATE_OFF
     * acts; turning the adapter on, or any other state, is ignored.
     */
    private val bluetoothDisconnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                Log.e("Morgan", "蓝牙断开了==>${action}")
                // ERROR is the default for a missing extra, and it never equals STATE_OFF, so a
                // broadcast without a state does nothing.
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                if (state == BluetoothAdapter.STATE_OFF) {
                    // Leaves this screen the same way the restart path does: it closes the dialog,
                    // clears isSaved and cancels any pending band write before navigating.
                    finishAndNavigate()
                }
            }
        }
    }
    /**
     * Set on the first SUCCESS status so that repeated SUCCESS events do not start the measurement
     * again. FAILURE, EXPIRED, LOCAL_SETUP_PENDING and NO_SUPPORTED_DEVICE clear it, so a later
     * success starts a measurement again.
     */
    private var licensed = false
    private var progressStep = 0
    /**
     * Set to 1.0 whenever the view model reports files, together with the label that shows it.
     */
    private var hgValue = 0f
    /**
     * Follows the tail correction switch. While it is false, submitDorreLin sends 0 in place of
     * errorCurveFreq.
     */
    private var errorCurveOn = false
    /**
     * Copied from AppConstants.microphoneType in initServices and passed unchanged into the
     * request.
     */
    private var isExternalMic = false
    /**
     * Looked up again from the dialog window each time showSendingDialog builds a new dialog.
     */
    private var dialogDescription: TextView? = null

    /**
     * At most one sending dialog exists, because showSendingDialog closes the old one first. It
     * closes after 5 s, on the last band acknowledgement, on any connection change, and when the
     * screen is left.
     */
    private var sendingDialog: android.app.AlertDialog? = null


    /**
     * Both services are created for BLE in initServices, with this fragment registered as
     * observer. onDestroyView unregisters both.
     */
    private var systemService: TASystemService? = null
    private var dspService: TADigitalSignalProcessingService? = null
    /**
     * Assigned in initServices only when a context is present. setupViews, the observers and the
     * button handlers all use it, so initServices must run before setupViews.
     */
    private lateinit var vm: EqViewModel

    private var peqAdapter: PeqParamAdapter? = null

    /**
     * Analysis range and level reference range in Hz. initServices overwrites these defaults from
     * AppConstants and onDestroyView writes them back. validateInputs accepts, for example, 10 to
     * 300 with a reference of 50 to 200, but rejects a reference of 50 to 350 because 350 lies
     * past the end frequency.
     */
    private var startFreq = 10
    private var endFreq = 300
    private var minRefFreq = 50
    private var maxRefFreq = 200

    /**
     * Boost limits in dB. They go into the request unchanged, and no control on this screen edits
     * them.
     */
    private var minBoost = -12.0f
    private var maxBoost = 12.0f

    /**
     * Snapshot of the range taken by loadSavedSettings. The range texts show these values, not the
     * live slider values, and onDestroyView restores these to AppConstants.
     */
    private var savedStartFreq = 10
    private var savedEndFreq = 300

    /**
     * Changed by the biquad slider within 1 to 16.
     */
    private var biquadNum = 16
    /**
     * Both Q values are rounded to one decimal by their slider listeners before they are stored.
     */
    private var qValue = 0.1f
    private var qLimit = 7.0f

    private var defaultScale = 50

    /**
     * Keyed by curve name. drawChart marks every curve it draws as visible, so two curves with the
     * same name share one entry.
     */
    private var curveVisible = HashMap<String, Boolean>()
    /**
     * Cleared each time a new filter list arrives.
     */
    private var seenCurves = ArrayList<Any>()

    private var channelCount = 2

    /**
     * Near and far smoothing. When a spinner reports no selection, its field falls back to these
     * defaults, ONE_HALF and ONE_SIXTH.
     */
    private var octaveSmoothing = OctaveSmoothOption.ONE_HALF
    private var octaveSmoothingFar = OctaveSmoothOption.ONE_SIXTH

    /**
     * Tail correction settings. The slope comes from the slope spinner, and the frequency from the
     * ecf slider, which only counts while errorCurveOn is true.
     */
    private var errorSlope = ErrorCurveSlopeType.FLAT
    private var errorCurveFreq = 25
    private var errorCurveList = ArrayList<Any>()
    private var filterType = EQFilterType.PEAK

    private var sampleLimit = 300

    /**
     * The house, microphone and limit curves are taken from AppConstants by loadSavedSettings. The
     * restart measurement button replaces the global lists with empty ones before it leaves.
     */
    private var houseCurve = ArrayList<Any>()
    private var micCurve = ArrayList<Any>()
    private var limitCurve = ArrayList<Any>()
    /**
     * Generated in initServices, then replaced by the stored measurement result's sweep when there
     * is one.
     */
    private var sweepList: List<Any> = ArrayList<Any>()

    /**
     * Starts at the global filter order, and the band slider changes it within 1 to 16.
     * loadSavedSettings copies it back to AppConstants.filterOrder, which the enable commands
     * send. It also caps how many imported filters are shown.
     */
    private var roomEqBandNum = AppConstants.filterOrder
    /**
     * The first and second band blocks, built by PeqConverter from the filter list. They are sent
     * as SetRoomEQ1To8AndGainData and SetRoomEQ9To16Data, in that order.
     */
    private var roomEqLow = ArrayList<Any>()
    private var roomEqHigh = ArrayList<Any>()

    /**
     * Bound to requireView, so it and every view delegate below may only be touched after
     * onCreateView has returned a view. setupViews makes the first access, from onViewCreated.
     */
    private val roomEqBinding by lazy { RoomEqBinding.bind(requireView()) }


    private val filterLimitBinding by lazy {
        roomEqBinding.measurementBinding
    }

    private val buttonBarBinding by lazy {
        roomEqBinding.customPanelBinding
    }

    /**
     * crCurve shows the measured FFcal and FFcor curves, and crPEQ shows the per-filter curves.
     */
    private val crCurve: LineChart by lazy {
        roomEqBinding.curveChart
    }

    private val crPEQ: LineChart by lazy {
        roomEqBinding.peqChart
    }

    private val peqList: RecyclerView by lazy {
        roomEqBinding.peqList
    }


    /**
     * Runs a recalculation after validation. It stays greyed out until the last band block is
     * acknowledged or the screen navigates away.
     */
    private val btnCalculated: TextView by lazy {
        roomEqBinding.btnCalculated
    }

    private val btnRestartMeasurement: TextView by lazy {
        roomEqBinding.btnRestartMeasurement
    }

    /**
     * These two texts show the saved range from loadSavedSettings, not the slider values.
     */
    private val startText: TextView by lazy {
        roomEqBinding.startText
    }

    private val endText: TextView by lazy {
        roomEqBinding.endText
    }

    /**
     * Mirrors the room EQ OLED state. Toggling it writes the Enable or Disable command.
     */
    private val onOffSwitch: SwitchView by lazy {
        roomEqBinding.onOffSwitch
    }
    private val peqLayout: LinearLayout by lazy {
        roomEqBinding.peqLayout
    }
    private val testLayout: LinearLayout by lazy {
        roomEqBinding.testLayout
    }
    private val restartLayout: LinearLayout by lazy {
        roomEqBinding.restartLayout
    }
    private val contentLayout: ConstraintLayout by lazy {
        roomEqBinding.contentLayout
    }

    private val btnCalculate: Button by lazy {
        buttonBarBinding.btnCalculate
    }

    private val limitMinSlider: FilterSlider by lazy {
        filterLimitBinding.limitMinSlider
    }

    private val limitMaxSlider: FilterSlider by lazy {
        filterLimitBinding.limitMaxSlider
    }

    private val levelMinLimitSlider: FilterSlider by lazy {
        filterLimitBinding.levelMinLimitSlider
    }
    private val levelMaxLimitSlider: FilterSlider by lazy {
        filterLimitBinding.levelMaxLimitSlider
    }
    private val biquadSlider: FilterSlider by lazy {
        filterLimitBinding.biquadSlider
    }
    private val qValueSlider: FilterSlider by lazy {
        filterLimitBinding.qValueSlider
    }
    private val qLimitSlider: FilterSlider by lazy {
        filterLimitBinding.qLimitSlider
    }

    private val qLimitText: TextView by lazy {
        filterLimitBinding.qLimitText
    }

    private val bandNumberLimitSlider: FilterSlider by lazy {
        filterLimitBinding.bandNumberLimitSlider
    }
    private val bandNumberLimitText: TextView by lazy {
        filterLimitBinding.bandNumberLimitText
    }
    private val slopeSpinner: Spinner by lazy {
        filterLimitBinding.slopeSpinner
    }

    private val smoothSpinner: Spinner by lazy {
        filterLimitBinding.smoothSpinner
    }

    private val smooth2Spinner: Spinner by lazy {
        filterLimitBinding.smooth2Spinner
    }

    private val tailCorrectionSwitch: SwitchView by lazy {
        filterLimitBinding.tailCorrectionSwitch
    }

    private val hgValueText: TextView by lazy {
        filterLimitBinding.hgValueText
    }

    private val levelStartFqLimitText: TextView by lazy {
        filterLimitBinding.levelStartFqLimitText
    }

    /**
     * Despite its name, this field shows the maximum level reference frequency.
     */
    private val levelRefFreqMaxText: TextView by lazy {
        filterLimitBinding.levelStopFqLimitText
    }

    private val biquadLimitText: TextView by lazy {
        filterLimitBinding.biquadLimitText
    }

    private val qValueLimitText: TextView by lazy {
        filterLimitBinding.qValueLimitText
    }

    private val ecfText: TextView by lazy {
        filterLimitBinding.ecfText
    }

    private val limitText: TextView by lazy {
        filterLimitBinding.limitText
    }

    private val limit2Text: TextView by lazy {
        filterLimitBinding.limit2Text
    }

    /**
     * Hidden when an external microphone is in use.
     */
    private val smoothLayout: ConstraintLayout by lazy {
        filterLimitBinding.smoothLayout
    }


    /**
     * Kept as a field so that finishAndNavigate can cancel a first-block write that is still
     * pending, using removeCallbacks.
     */
    private val syncRunnable = Runnable {
        writeRoomEq1To8()
    }

    /**
     * Changes the enabled state, the frame and the text colour together, so the look always
     * matches whether the button can be pressed; enableButton below restores the white style.
     */
    private fun disableButton(button: TextView) {
        button.isEnabled = false
        button.setBackgroundResource(R.drawable.light_grey_frame)
        button.setTextColor(resources.getColor(R.color.LightGrey))
    }

    private fun enableButton(button: TextView) {
        button.isEnabled = true
        button.setBackgroundResource(R.drawable.white_frame)
        button.setTextColor(resources.getColor(R.color.White))
    }


    /**
     * Toasts are shown directly on the main looper. Calls from other threads are posted to a new
     * Handler on the main looper.
     */
    fun showToast(
        context: Context,
        message: CharSequence,
        duration: Int
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, message, duration).show()
            }
        }
    }


    /**
     * Only curves named exactly FFcal or FFcor are drawn, while the CSV export gets the whole
     * list. For example, input FFcal, FFcor and X draws two curves but exports three. Two colours
     * are supplied, in the order FFcal then FFcor.
     */
    private fun drawCurves(data: List<MeasureCurve>) {
        val colorList = ArrayList<Int>()
        val ffcalCurveList = ArrayList<MeasureCurve>()
        val ffcorCurveList = ArrayList<MeasureCurve>()
        val ffCurves = ArrayList<MeasureCurve>()

        for (measureCurve in data) {
            Log.e("Morgan", "measureCurve===>${measureCurve.name}")
            if (measureCurve.name == "FFcal" || measureCurve.name == "FFcor") {
                ffCurves.add(measureCurve)

                if (measureCurve.name == "FFcal")
                    ffcalCurveList.add(measureCurve)

                if (measureCurve.name == "FFcor")
                    ffcorCurveList.add(measureCurve)

            }
        }

        try {
            // An empty list skips the export. An IOException is only printed, so the chart is
            // still drawn.
            if (data.size != 0) FileStorage.exportCurveCsv(data)
        } catch (e: IOException) {
            e.printStackTrace()
        }


        colorList.add(ContextCompat.getColor(requireContext(), R.color.curve_ffcal))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.curve_ffcor))

        Log.e("Morgan", "drawCurveVie===》${data.size}")

        drawChart(crCurve, ffCurves, colorList)
    }

    /**
     * Replaces the list contents completely rather than appending to them.
     */
    private fun refreshCurveList(data: List<MeasureCurve>) {
        peqAdapter?.clearItems()
        peqAdapter?.addCurves(data)
        peqAdapter?.notifyDataSetChanged()
    }

    /**
     * Sixteen colours are supplied, one for each possible band, since the band count goes up to
     * 16.
     */
    private fun drawPeqCurves(data: List<MeasureCurve>) {
        val colorList = ArrayList<Int>()
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq1))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq2))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq3))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq4))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq5))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq6))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq7))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq8))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq9))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq10))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq11))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq12))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq13))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq14))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq15))
        colorList.add(ContextCompat.getColor(requireContext(), R.color.line_peq16))

        drawChart(crPEQ, data, colorList)
    }

    /**
     * Fits the left axis to the data with 10 % padding. For values from -30 to 10 dB the span is
     * 40, the padding 4, and the axis runs from -34 to 14. The starting maxY and minY are
     * inverted, so the first point sets both.
     */
    private fun drawChart(chart: LineChart, data: List<MeasureCurve>, colorList: List<Int>) {
        // The old data's values are cleared before new chart data replaces it.
        val chartData = chart.data
        chartData?.clearValues()

        var maxY = -100f
        var minY = 100f
        for (measureCurve in data) {
            for (point in measureCurve.curve) {
                val value = point.value
                if (value > maxY) maxY = value
                if (value < minY) minY = value
            }
        }
        val leftAxis = chart.axisLeft
        val padding = (maxY - minY) / 10
        leftAxis.setAxisMaximum(maxY + padding)
        leftAxis.setAxisMinimum(minY - padding)

        for (measureCurve in data) {
            // Every drawn curve is marked visible, even one that a previous draw had hidden.
            curveVisible[measureCurve.name] = true
        }

        // The view model builds the chart data sets from the curves and the colour list.
        chart.data = vm.buildChartData(data, colorList)

        chart.axisLeft.setTextColor(ContextCompat.getColor(requireContext(), R.color.White))
        val xAxis = chart.xAxis
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)


        // The marker gets the same curve list. It is skipped if the fragment has no context.
        context?.let {
            chart.marker =
                FrequencyMarkerView(it, R.layout.item_marker, data)
        }
        // A 100 ms X animation, followed by a redraw.
        chart.animateX(100, Easing.EaseInOutQuad)
        chart.invalidate()
    }


    /**
     * Builds the request from the current field values. The skip flag becomes 1 or 2, the two
     * sample rates are fixed at 44100 and 16000, and the error curve frequency is 0 while tail
     * correction is off. AppConstants.logEntries must be non-null, or the !! throws.
     */
    private fun submitDorreLin() {
        val model = DorreLinInputModel(
            AppConstants.lastMessage,
            AppConstants.logEntries!!,
            startFreq,
            endFreq,
            roomEqBandNum,
            qValue,
            qLimit,
            if (AppConstants.allowSkip) 1 else 2,
            channelCount,
            octaveSmoothing,
            octaveSmoothingFar,
            sampleLimit,
            isExternalMic,
            micCurve,
            houseCurve,
            sweepList,
            44100,
            16000,
            minBoost,
            maxBoost,
            minRefFreq,
            maxRefFreq,
            limitCurve,
            errorSlope,
            if (errorCurveOn) errorCurveFreq else 0,
            errorCurveList,
            filterType
        )
        // The mapper turns the input model into the request that the view model applies.
        vm.applySettings(DorreLinRequestMapper.toDorreLinRequest(model))
    }


    /**
     * Skipped while no bands exist yet. It normally runs through syncRunnable 200 ms after
     * sendUserSetting, and the device's acknowledgement in didUpdateEqualizer then triggers the
     * second block.
     */
    private fun writeRoomEq1To8() {
        if (roomEqLow.size != 0)
            systemService?.writeProperty(system, TAPropertyType.SetRoomEQ1To8AndGainData, roomEqLow)
    }

    /**
     * Order matters: loadSavedSettings copies the band count and the microphone, house and limit
     * curves before submitDorreLin builds the request from them.
     */
    private fun startMeasurement() {
        // Both charts are cleared so that old curves don't stay on screen while the new
        // calculation runs.
        crCurve.clear()
        crPEQ.clear()
        onSetupStart()
        loadSavedSettings()

        submitDorreLin()
        // These run after the request has been applied, so the view model already holds the new
        // settings when it reloads.
        vm.clearAll()
        vm.loadPoints()
    }


    /**
     * Sends the second band block. It is called only from didUpdateEqualizer, after the first
     * block has been acknowledged.
     */
    private fun writeRoomEq9To16() {
        if (roomEqLow.size != 0)
            systemService?.writeProperty(system, TAPropertyType.SetRoomEQ9To16Data, roomEqHigh)
    }

    /**
     * The device's echo of this command reaches didUpdateEqualizer, which unchecks the switch.
     */
    private fun disableRoomEqOled() {
        val data = byteArrayOf(1, 10)
        systemService?.writeProperty(system, TAPropertyType.DisableRoomEQOLED, data)
    }

    private fun enableRoomEqOled() {
        // The second byte is the current filter order. With 16 bands it is 16, which fits in a
        // byte.
        val data = byteArrayOf(1, AppConstants.filterOrder.toByte())
        systemService?.writeProperty(system, TAPropertyType.EnableRoomEQOLED, data)
    }

    /**
     * Sent once the second block has been acknowledged. It uses AppConstants.filterOrder, so
     * loadSavedSettings must have stored the current band count before this runs.
     */
    private fun enableRoomEq() {
        val data = byteArrayOf(1, AppConstants.filterOrder.toByte())
        systemService?.writeProperty(system, TAPropertyType.EnableRoomEQ, data)
    }

    /**
     * Sends the user settings and the band blocks as one chain. The volume is written at once, the
     * LP state after 100 ms, and the first band block after 200 ms, so the writes are spaced out.
     * isSaved is set first so that didUpdateEqualizer continues the chain, and the dialog closes
     * itself after 5 s even if no acknowledgement arrives.
     */
    private fun sendUserSetting() {

        Log.e("morgan", "sendUserSetting()")
        LinkedHashMap<TAPropertyType, Any>()
        val settings = AppConstants.deviceMap


        // Both casts throw if deviceMap lacks the key or holds another type.
        val volume = settings[TAPropertyType.Volume] as Int
        val isLpOnOff = settings[TAPropertyType.LPOnOff] as Boolean


        AppConstants.isSaved = true
        showSendingDialog()
        handler.postDelayed({
            dismissSendingDialog()
        }, 5000L)
        // set volume
        systemService?.writeProperty(system, TAPropertyType.Volume, volume * 10)

        AppConstants.currentVolume = volume

        // set lpOnOff
        handler.postDelayed({
            if (isLpOnOff) {
                systemService?.writeProperty(system, TAPropertyType.LPOnOff, TACommonDefinitions.kSettingOn)
            } else {
                systemService?.writeProperty(system, TAPropertyType.LPOnOff, TACommonDefinitions.kSettingOff)
            }
        }, 100L)

        // 延迟200ms同步发送 Room Eq 数据
        handler.postDelayed(syncRunnable, 200L)
    }

    /**
     * Copies the band count to the global filter order, snapshots the range and takes the global
     * curves. startMeasurement and setupViews both call it.
     */
    private fun loadSavedSettings() {

        AppConstants.filterOrder = roomEqBandNum


        savedStartFreq = startFreq
        savedEndFreq = endFreq
        micCurve = AppConstants.mExMicCurve
        houseCurve = AppConstants.mHouseCurve
        limitCurve = AppConstants.mLimitCurve

        updateRangeTexts()
    }

    /**
     * Starts at index 3 of the descriptions. The selected text is mapped back to an option, and
     * text that matches no option falls back to ONE_SIXTH.
     */
    private fun setupOctaveSpinner() {
        context?.let {
            val adapter =
                ItemSpinnerAdapter(it, OctaveSmoothOption.descriptions)
            smooth2Spinner.adapter = adapter
            smooth2Spinner.setSelection(3)
        }

        smooth2Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                octaveSmoothingFar = OctaveSmoothOption.fromDescription(parent?.getItemAtPosition(position).toString(), OctaveSmoothOption.ONE_SIXTH)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                octaveSmoothingFar = OctaveSmoothOption.ONE_SIXTH
            }
        }
    }

    /**
     * Starts at index 1. Unmatched text or no selection falls back to ONE_HALF.
     */
    private fun setupSmoothSpinner() {
        context?.let {
            val adapter =
                ItemSpinnerAdapter(it, OctaveSmoothOption.descriptions)
            smoothSpinner.adapter = adapter
            smoothSpinner.setSelection(1)
        }

        smoothSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val option = parent?.getItemAtPosition(position).toString()
                octaveSmoothing = OctaveSmoothOption.fromDescription(option, OctaveSmoothOption.ONE_HALF)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                octaveSmoothing = OctaveSmoothOption.ONE_HALF
            }
        }

    }

    /**
     * Wires the result chain. A license status starts the calculation, a filter list becomes band
     * blocks and entries, responses become curves, entries and data are drawn, and the file result
     * sends everything to the device.
     */
    private fun observeViewModel() {

        vm.statusLive.observe(viewLifecycleOwner)  {
            when (it) {
                LicenseCheckStatus.SUCCESS -> {
                    if (!licensed) {
                        licensed = true
                        startMeasurement()
                    }
                }


                LicenseCheckStatus.FAILURE,
                LicenseCheckStatus.EXPIRED,
                LicenseCheckStatus.LOCAL_SETUP_PENDING,
                LicenseCheckStatus.NO_SUPPORTED_DEVICE -> {
                    licensed = false
                }


                else -> {}
            }
        }

        vm.filterLive.observe(viewLifecycleOwner) { fileList ->
            val importedEntries = ArrayList<MeasureCurve>()
            var importIndex = 0
            seenCurves.clear()
            roomEqLow.clear()
            roomEqHigh.clear()

            for (filterData in fileList) {
                val importSlotIndex = importIndex
                importIndex += 1
                // The index is read before it is incremented, so slots 0 to roomEqBandNum - 1 are
                // kept. With 20 filters and 8 bands, 8 entries are shown.
                if (importSlotIndex < roomEqBandNum) {
                    importedEntries.add(filterData.fromFilterPair())
                }
            }

            // The band blocks are built from the full filter list, not only from the entries kept
            // for display.
            val roomEqBands = PeqConverter.buildEqLists(fileList, 1f)
            // Unchecked casts of the pair that PeqConverter returns.
            roomEqLow = roomEqBands.first as ArrayList<Any>
            roomEqHigh = roomEqBands.second as ArrayList<Any>
            PeqConverter.applyPeqBands(fileList)
            vm.loadFiles()
            vm.updateEntries(importedEntries)
        }

        vm.responseLive.observe(viewLifecycleOwner) { entryData ->
            val mappedEntries = ArrayList<MeasureCurve>()
            var entryIndex = 0

            for (filterItem in entryData) {
                val entrySlotIndex = entryIndex
                entryIndex += 1
                // At most the first 40 responses become curves.
                if (entrySlotIndex < 40) {
                    mappedEntries.add(filterItem.fromFilter())
                }
            }

            vm.updateData(mappedEntries)
            vm.refreshFileList()
        }

        vm.entriesLive.observe(viewLifecycleOwner) { measureCurves ->
            drawPeqCurves(measureCurves)
            refreshCurveList(measureCurves)
            // The filter panel is shown only in builds that support room-fix development.
            if (AppBuildConfigType.current.shouldSupportRoomFixDevelopment()) {
                peqLayout.visibility = View.VISIBLE
            } else {
                peqLayout.visibility = View.GONE
            }
            // Re-enables the calculate button that its click handler disabled.
            btnCalculate.isEnabled = true
        }

        vm.dataLive.observe(viewLifecycleOwner) { measureCurves ->
            drawCurves(measureCurves)
            Log.e("Morgan", "vm.curveDrawData==>${measureCurves.size}")
            if (AppBuildConfigType.current.shouldSupportRoomFixDevelopment()) {
                peqLayout.visibility = View.VISIBLE
            } else {
                peqLayout.visibility = View.GONE
            }
        }
        vm.fileLive.observe(viewLifecycleOwner)  { _ ->
            hgValue = 1.0f
            hgValueText.setText(
                getString(
                    R.string.measureResult_hg_value,
                    "1.0"
                )
            )
            sendUserSetting()
            // The config is cached per device address. didUpdateEqualizer removes it once the
            // second block is acknowledged, so the cache remains if the chain never completes.
            RoomFixCache.saveRoomFixConfig(context, system.deviceAddress, AppConstants.deviceMap)
            RoomFixCache.saveRoomEQBandNumber(context, system.deviceAddress, AppConstants.filterOrder)
        }
    }

    /**
     * The names come from the slope_array resource and are mapped back to a slope type. It starts
     * at index 0 and falls back to FLAT.
     */
    private fun setupSlopeSpinner() {
        context?.let {
            val adapter = ItemSpinnerAdapter(
                it, it.resources.getStringArray(R.array.slope_array).toMutableList()
            )
            slopeSpinner.adapter = adapter
            slopeSpinner.setSelection(0)
        }

        slopeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val displayName = parent?.getItemAtPosition(position).toString()
                errorSlope =
                    DorreLinInputModel.slopeTypeFromName(resources, displayName)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                errorSlope = ErrorCurveSlopeType.FLAT
            }
        }
    }

    /**
     * Shows the snapshot values, so the texts change only when loadSavedSettings runs.
     */
    private fun updateRangeTexts() {
        startText.text = savedStartFreq.toString()
        endText.text = savedEndFreq.toString()
    }

    /**
     * show() comes before the content is set, because the AlertDialog installs its own layout when
     * first shown and would replace earlier content. The dialog cannot be cancelled and has no
     * buttons, so only code closes it.
     */
    private fun showSendingDialog() {
        dismissSendingDialog()
        sendingDialog = AlertDialog.Builder(activity).create()


        sendingDialog?.show()

        // 获取 dialog 和 自定义布局
        val window = sendingDialog?.window

        window?.let {
            // 这里明确使用上面代码创建的Dialog
            // 关联布局文件
            it.setContentView(R.layout.alert_dialog)
            // 设置窗口大小
            it.setLayout(resources.getDimension(R.dimen.dialog_window_width).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            val subwooferConnectSureOrNot = it.findViewById<LinearLayout>(R.id.subwoofer_connect_sure_or_not)
            val layoutDialog = it.findViewById<LinearLayout>(R.id.layout_dialog)
            val subwooferConnectHead = it.findViewById<RelativeLayout>(R.id.subwoofer_connect_head)

            val subwooferFinishLayout = it.findViewById<LinearLayout>(R.id.subwoofer_finish_layout)
            subwooferFinishLayout.visibility = View.GONE

            subwooferConnectHead.visibility = View.GONE
            subwooferConnectSureOrNot.visibility = View.VISIBLE
            dialogDescription = it.findViewById<TextView>(R.id.textView_dialog_description)
        }
        dialogDescription?.visibility = View.VISIBLE
        dialogDescription?.text = "Setting......"

        sendingDialog!!.setCancelable(false)


        val dialogName = window?.findViewById<View>(R.id.textView_dialog_title) as TextView
        dialogName.text = "AUTO ROOM CORRECTION"

        val yesButton = window!!.findViewById<TextView>(R.id.tv_yes)
        val noButton = window.findViewById<TextView>(R.id.tv_no)
        yesButton.visibility = View.GONE
        noButton.visibility = View.GONE
    }

    /**
     * isSaved is cleared so that late acknowledgements are ignored, and the pending first-block
     * write is cancelled. popUpTo with inclusive true removes this screen from the back stack.
     */
    private fun finishAndNavigate() {

        dismissSendingDialog()
        AppConstants.isSaved = false
        handler.removeCallbacks(syncRunnable)
        // The button reset is posted so that it runs after the current work.
        handler.post {
            resetButtonAfterNavigate()
        }


        findNavController().navigate(
            R.id.action_measureResultFragment_to_measureFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(
                    R.id.measureResultFragment,
                    true
                ).build()
        )
    }

    private fun resetButtonAfterNavigate() {
        buttonBarBinding.btnRestart.isEnabled = true
        enableButton(btnCalculated)
    }

    /**
     * Does nothing when no dialog has been created. The field is not cleared, so later calls
     * cancel the same dialog again.
     */
    private fun dismissSendingDialog() {
        Log.e("Morgan", "cancelSendingProcessAlert===>")
        sendingDialog?.let {
            it.cancel()
            it.dismiss()
            Log.e("Morgan", "cancelSendingProcessAlert===>cancel()")
        }
    }

    /**
     * Runs the checks in order, and the first one that fails shows a toast and returns false. For
     * example, a start of 10, an end of 300, a minimum of 50 and a maximum of 200 pass. A maximum
     * of 350 fails only at the last check, because 350 lies outside 10 to 300.
     */
    private fun validateInputs(): Boolean {
        Log.e(
            "Morgan",
            "checktext==>${startFreq}==>${endFreq}===>${minRefFreq}===>${maxRefFreq}"
        )
        if (startFreq < 10 || endFreq > 400) {
            context?.let { ctx ->
                showToast(ctx, "Please enter the correct start freq value.", Toast.LENGTH_LONG)
            }
            return false
        }

        if (endFreq < 10 || endFreq > 400) {
            context?.let { ctx ->
                showToast(ctx, "Please enter the correct end freq value.", Toast.LENGTH_LONG)
            }
            return false
        }

        if (minRefFreq < 10 || minRefFreq > 400) {
            context?.let { ctx ->
                showToast(ctx, "Please enter the correct level ref freq min value.", Toast.LENGTH_LONG)
            }
            return false
        }

        if (maxRefFreq < 10 || maxRefFreq > 400) {
            context?.let { ctx ->
                showToast(ctx, "Please enter the correct level ref freq max value.", Toast.LENGTH_LONG)
            }
            return false
        }

        if (endFreq <= startFreq) {
            context?.let { ctx ->
                showToast(ctx, "The end freq cannot be less than or equal to the start freq", Toast.LENGTH_LONG)
            }
            return false
        }

        if (maxRefFreq <= minRefFreq) {
            context?.let { ctx ->
                showToast(ctx, "The max level ref freq cannot be less than or equal to the min level ref freq", Toast.LENGTH_LONG)
            }
            return false
        }

        if (minRefFreq < startFreq || minRefFreq > endFreq) {
            context?.let { ctx ->
                showToast(ctx, "The min level ref freq cannot out of freq range", Toast.LENGTH_LONG)
            }
            return false
        }

        if (maxRefFreq < startFreq || maxRefFreq > endFreq) {
            context?.let { ctx ->
                showToast(ctx, "The max level ref freq cannot out of freq range", Toast.LENGTH_LONG)
            }
            return false
        }

        return true
    }

    /**
     * Sets up every control from the current fields and attaches listeners that write back to
     * those fields. Then it wires the buttons and switches and calls observeViewModel.
     * initServices must already have run.
     */
    private fun setupViews(context: Context) {

        // 滤波器数量
        filterLimitBinding.bandNumberLimitSlider.setRange(1f, 16f, 1f)
        bandNumberLimitSlider.setValue(roomEqBandNum.toFloat())
        // Progress counts from 0 for one band, so it is the band count minus 1.
        bandNumberLimitSlider.slider.progress = roomEqBandNum - 1
        bandNumberLimitText.setText(
            getString(
                R.string.measureResult_ROOM_EQ_Number_limit,
                roomEqBandNum.toString()
            )
        )
        bandNumberLimitSlider.setOnValueChangeListener { value, fromUser ->
            roomEqBandNum  = value.toInt()
            bandNumberLimitText.setText(
                getString(
                    R.string.measureResult_ROOM_EQ_Number_limit,
                    roomEqBandNum.toString()
                )
            )
        }

        // Runs before any calculation, so the filter order and the range texts match the fields.
        loadSavedSettings()
        startText.text = savedStartFreq.toString()
        endText.text = savedEndFreq.toString()


        // 开始频率
        limitMinSlider.setRange(AppConstants.smoothingFactor.toFloat(), AppConstants.timeoutMs.toFloat(), 5f)
        limitMinSlider.setValue(startFreq.toFloat())
        // Progress is set as an offset from the lower bound, AppConstants.smoothingFactor, and
        // every frequency slider below does the same.
        limitMinSlider.slider.setProgress(startFreq - AppConstants.smoothingFactor, false)
        limitText.setText(
            getString(
                R.string.measureResult_Start,
                startFreq.toString()
            )
        )
        limitMinSlider.setOnValueChangeListener { value, _ ->
            startFreq = value.toInt()
            limitText.setText(
                getString(
                    R.string.measureResult_Start,
                    startFreq.toString()
                )
            )
        }
// 结束频率
        limitMaxSlider.setRange(AppConstants.smoothingFactor.toFloat(), AppConstants.timeoutMs.toFloat(), 5f)
        limitMaxSlider.setValue(endFreq.toFloat())
        limitMaxSlider.slider.setProgress(endFreq - AppConstants.smoothingFactor, false)
        limit2Text.setText(
            getString(
                R.string.measureResult_End,
                endFreq.toString()
            )
        )
        limitMaxSlider.setOnValueChangeListener { value, _ ->
            endFreq = value.toInt()
            limit2Text.setText(
                getString(
                    R.string.measureResult_End,
                    endFreq.toString()
                )
            )
        }
        levelMinLimitSlider.setRange(AppConstants.smoothingFactor.toFloat(), AppConstants.timeoutMs.toFloat(), 5f)
        levelMinLimitSlider.setValue(minRefFreq.toFloat())
        levelMinLimitSlider.slider.setProgress(minRefFreq - AppConstants.smoothingFactor, false)
        levelStartFqLimitText.setText(
            getString(
                R.string.measureResult_Level_Ref_Freq_Min,
                minRefFreq.toString()
            )
        )
        levelMinLimitSlider.setOnValueChangeListener { value, _ ->
            minRefFreq = value.toInt()
            levelStartFqLimitText.setText(
                getString(
                    R.string.measureResult_Level_Ref_Freq_Min,
                    minRefFreq.toString()
                )
            )
        }
        levelMaxLimitSlider.setRange(AppConstants.smoothingFactor.toFloat(), AppConstants.timeoutMs.toFloat(), 5f)
        levelMaxLimitSlider.setValue(maxRefFreq.toFloat())
        levelMaxLimitSlider.slider.setProgress(maxRefFreq - AppConstants.smoothingFactor, false)
        levelRefFreqMaxText.setText(
            getString(
                R.string.measureResult_Level_Ref_Freq_Max,
                maxRefFreq.toString()
            )
        )
        levelMaxLimitSlider.setOnValueChangeListener { value, _ ->
            maxRefFreq = value.toInt()
            levelRefFreqMaxText.setText(
                getString(
                    R.string.measureResult_Level_Ref_Freq_Max,
                    maxRefFreq.toString()
                )
            )
        }
// 双二阶/部滤波器
        filterLimitBinding.biquadSlider.setRange(1f, 16f, 1f)
        biquadSlider.setValue(biquadNum.toFloat())
        biquadSlider.slider.setProgress(biquadNum, false)
        biquadLimitText.setText(
            getString(
                R.string.measureResult_Biquad,
                biquadNum.toString()
            )
        )
        biquadSlider.setOnValueChangeListener { value, _ ->
            biquadNum = value.toInt()
            biquadLimitText.setText(
                getString(
                    R.string.measureResult_Biquad,
                    biquadNum.toString()
                )
            )
        }
        qValueSlider.setRange(0.1f, 16f, 0.1f)
        qValueSlider.setValue(qValue)
        qValueSlider.slider.setProgress(
            (qValue - qValue).toInt(),
            false
        )
        qValueLimitText.setText(
            getString(
                R.string.measureResult_Q,
                qValue.toString()
            )
        )
        // Rounds HALF_UP to one decimal, so 2.46 becomes 2.5.
        qValueSlider.setOnValueChangeListener { value, _ ->
            qValue =
                BigDecimal(value.toDouble()).setScale(1, RoundingMode.HALF_UP).toFloat()
            qValueLimitText.setText(
                getString(
                    R.string.measureResult_Q,
                    qValue.toString()
                )
            )
        }

        qLimitSlider.setRange(1f, 20f, 0.1f)
        qLimitSlider.setValue(qLimit)
        qLimitSlider.slider.setProgress((qLimit - 1f).toInt(), false)
        qLimitText.setText(
            getString(
                R.string.measureResult_Q_limit,
                qLimit.toString()
            )
        )
        qLimitSlider.setOnValueChangeListener { value, _ ->
            qLimit =
                BigDecimal(value.toDouble()).setScale(1, RoundingMode.HALF_UP).toFloat()
            qLimitText.setText(
                getString(
                    R.string.measureResult_Q_limit,
                    qLimit.toString()
                )
            )
        }

        filterLimitBinding.ecfSlider.setRange(AppConstants.smoothingFactor.toFloat(), AppConstants.timeoutMs.toFloat(), 1f)
        filterLimitBinding.ecfSlider.setValue(errorCurveFreq.toFloat())
        filterLimitBinding.ecfSlider.slider.setProgress(errorCurveFreq - AppConstants.smoothingFactor, false)
        ecfText.text =
            getString(R.string.measureResult_ERROR_CURVE_FB, errorCurveFreq.toString())
        filterLimitBinding.ecfSlider.setOnValueChangeListener { value, fromUser ->
            errorCurveFreq = value.toInt()
            ecfText.setText(
                getString(
                    R.string.measureResult_ERROR_CURVE_FB,
                    errorCurveFreq.toString()
                )
            )
        }


        // peqAdapter is created in initServices, which must run first.
        peqList.layoutManager = LinearLayoutManager(context)
        peqList.adapter = peqAdapter

        crCurve.description.isEnabled = false
        crCurve.isClickable = false
        crCurve.legend.isEnabled = false
        crCurve.setScaleEnabled(false)

        // These axis limits hold only until drawChart fits the axis to real data.
        val leftAxis = crCurve.axisLeft
        leftAxis.setAxisMaximum(20f)
        leftAxis.setAxisMinimum(-150f)
        crCurve.axisRight.isEnabled = false
        val xAxis = crCurve.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM


        crPEQ.description.isEnabled = false
        crPEQ.isClickable = false
        crPEQ.legend.isEnabled = false
        crPEQ.setScaleEnabled(false)

        val peqLeftAxis = crPEQ.axisLeft
        peqLeftAxis.setAxisMaximum(20f)
        peqLeftAxis.setAxisMinimum(-150f)
        crPEQ.axisRight.isEnabled = false
        crPEQ.xAxis.position = XAxis.XAxisPosition.BOTTOM

        // Runs without validateInputs. The button stays disabled until entriesLive re-enables it.
        buttonBarBinding.btnCalculate.setOnClickListener {
            disableButton(btnCalculate)
            startMeasurement()
            disableRoomEqOled()
        }

        // Sends the last result again. The button comes back after the second block is
        // acknowledged, or after navigating.
        buttonBarBinding.btnRestart.setOnClickListener {
            progressStep = 0
            buttonBarBinding.btnRestart.isEnabled = false
            sendUserSetting()
            RoomFixCache.saveRoomFixConfig(context, system.deviceAddress, AppConstants.deviceMap)
        }


        // Validates first, then stops the engine before recalculating and caches the config for
        // this device.
        btnCalculated.setOnClickListener {
            if (validateInputs()) {
                disableButton(btnCalculated)
                progressStep = 0
                vm.stopEngine()
                startMeasurement()
                RoomFixCache.saveRoomFixConfig(context, system.deviceAddress, AppConstants.deviceMap)
            }
        }

        // The global curves are emptied so that the next measurement doesn't reuse them.
        btnRestartMeasurement.setOnClickListener {
            AppConstants.mExMicCurve = ArrayList<Any>()
            AppConstants.mLimitCurve = ArrayList<Any>()
            AppConstants.mHouseCurve = ArrayList<Any>()
            findNavController().navigate(
                R.id.action_measureResultFragment_to_measureFragment,
                null,
                NavOptions.Builder()
                    .setPopUpTo(
                        R.id.measureResultFragment,
                        true
                    ).build()
            )
        }

        // Setting isChecked from code also fires this listener when the state changes. The updates
        // from checkRoomEqEnabled and didUpdateEqualizer therefore write the matching command as
        // well.
        onOffSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
                if (onOffSwitch.isChecked) {
                    enableRoomEqOled()
                } else {
                    disableRoomEqOled()
                }
            }

        })

        // While tail correction is off, the slider is disabled and the label shows 0, the same
        // value submitDorreLin sends.
        if (!errorCurveOn) {
            ecfText.text =
                getString(R.string.measureResult_ERROR_CURVE_FB, "0")
            filterLimitBinding.ecfSlider.isEnabled = false
        } else {
            ecfText.text =
                getString(
                    R.string.measureResult_ERROR_CURVE_FB,
                    errorCurveFreq.toString()
                )
            filterLimitBinding.ecfSlider.isEnabled = true
        }

        tailCorrectionSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Turning tail correction on restores the stored frequency on the label and unlocks
            // the slider. Turning it off shows 0 and locks the slider.
            override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
                if (tailCorrectionSwitch.isChecked) {
                    errorCurveOn = true
                    ecfText.text =
                        getString(
                            R.string.measureResult_ERROR_CURVE_FB,
                            errorCurveFreq.toString()
                        )
                    filterLimitBinding.ecfSlider.isEnabled = true
                } else {
                    errorCurveOn = false
                    ecfText.text =
                        getString(R.string.measureResult_ERROR_CURVE_FB, "0")
                    filterLimitBinding.ecfSlider.isEnabled = false
                }
            }
        })

        setupSmoothSpinner()
        setupOctaveSpinner()

        // The smoothing controls are hidden for an external microphone, but their fields still go
        // into the request.
        if (AppConstants.microphoneType == MicrophoneType.EXTERNAL_MIC) {
            smoothLayout.visibility = View.GONE
        }


        setupSlopeSpinner()

        // The observers are attached only after every view and adapter is ready.
        observeViewModel()

        // 检测EQ启用状态
        checkRoomEqEnabled()


        // Development builds show the test panel and place the restart layout below it. Other
        // builds hide the test and filter panels.
        if (AppBuildConfigType.current.shouldSupportRoomFixDevelopment()) {
            testLayout.visibility = View.VISIBLE
            restartLayout.visibility = View.VISIBLE
            filterLimitBinding.root.visibility = View.VISIBLE

            val set = ConstraintSet()
            set.clone(contentLayout)
            set.connect(restartLayout.id, ConstraintSet.TOP, testLayout.id, ConstraintSet.BOTTOM)
            set.applyTo(contentLayout)

        } else {
            testLayout.visibility = View.GONE
            restartLayout.visibility = View.VISIBLE
            filterLimitBinding.root.visibility = View.GONE
        }
    }

    /**
     * True if any entry in isRoomEQOn is true, and false for an empty array. The switch update is
     * posted to handler.
     */
    private fun checkRoomEqEnabled() {
        var isEnabled = false
        for (i in AppConstants.isRoomEQOn.indices) {
            if (AppConstants.isRoomEQOn[i]) {
                isEnabled = true
            }
        }

        handler.post {
            onOffSwitch.isChecked = isEnabled
        }
    }


    /**
     * Creates the view model, the services, the sweep and the frequency fields in the order that
     * setupViews relies on.
     */
    private fun initServices() {

        context?.let {
            vm = EqViewModel(it, "YOUR_LICENSE_KEY").apply {
                startEngine()
            }
        }

        AppConstants.showHelp = true
        // The screen shown is the one the nav graph creates: its system is the connected one.
        getSystem()

        FooterView.instance.updateResetState()
        FooterView.instance.updateAboutButton()
        val protocolType = TAProtocol.ProtocolType.BLE
        systemService = TASystemService(context, protocolType)
        systemService!!.registerObserver(this)
        dspService = TADigitalSignalProcessingService(context, protocolType)
        dspService!!.registerObserver(this)


        // The sweep extends one step past the range at each end. With a range of 10 to 300 it runs
        // from 9 to 301 at 44100.
        val sweepGenerator = SigmaDSPSetting(
                AppConstants.smoothingFactor - 1,
                AppConstants.timeoutMs + 1,
                44100,
                AppConstants.maxOutputLevel,
                AppConstants.sweepCount,
                if (AppConstants.waitingForMic) SweepType.LINEAR else SweepType.LOG
            ).generate()
        sweepList = sweepGenerator.sweep


        // The range comes from AppConstants.smoothingFactor and timeoutMs, and the reference from
        // fadeSeconds and maxSamples. onDestroyView writes back to the same fields, so the values
        // carry over to the next visit.
        startFreq = AppConstants.smoothingFactor
        endFreq = AppConstants.timeoutMs
        savedStartFreq = AppConstants.smoothingFactor
        savedEndFreq = AppConstants.timeoutMs
        minRefFreq = AppConstants.fadeSeconds
        maxRefFreq = AppConstants.maxSamples

        context?.let { ctx ->
            peqAdapter = PeqParamAdapter(ctx)
        }

        vm.setStartFreq(savedStartFreq)
        vm.setEndFreq(savedEndFreq)
        isExternalMic = AppConstants.microphoneType.isExternalMic

        // A stored measurement result replaces the generated sweep.
        val result = AppConstants.measurementResult
        if (result != null) {
            sweepList = result.sweep
        }
    }


    private fun onSetupStart() {

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.measure_result_fragment, container, false)
    }

    /**
     * Stops the engine and unregisters the receiver and observers. It saves the range to
     * AppConstants and removes every pending handler task, so no delayed write runs after the view
     * is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        vm.stopEngine()
        requireContext().unregisterReceiver(bluetoothDisconnectedReceiver)
        AppConstants.smoothingFactor = savedStartFreq
        AppConstants.timeoutMs = savedEndFreq
        AppConstants.fadeSeconds = minRefFreq
        AppConstants.maxSamples = maxRefFreq
        dspService!!.unregisterObserver(this)
        systemService?.unregisterObserver(this)
        handler.removeCallbacksAndMessages(null)
        dismissSendingDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Any connection change closes the sending dialog.
     */
    override fun didConnectionStateChanged(taSystem: TASystem?, state: Int) {
        dismissSendingDialog()
    }

    override fun didDiscoverSystem(taSystem: TASystem?, index: Int) {
    }

    override fun didUpdateBrightness(taSystem: TASystem?, brightness: Int) {
    }

    /**
     * Continues the send chain only while isSaved is true, so acknowledgements outside
     * sendUserSetting are ignored. An acknowledgement of the first block posts the second. An
     * acknowledgement of the second closes the dialog, clears isSaved, drops the cache, enables
     * room EQ, restores the buttons and sends StopRoomFix.
     */
    override fun didUpdateEqualizer(taSystem: TASystem?, hashMap: HashMap<TAPropertyType, Any>?) {
        if (hashMap != null) {
            if (AppConstants.isSaved) {
                val keySet = hashMap.keys
                for (key in keySet) {
                    if (key == TAPropertyType.SetRoomEQ1To8AndGainData) {
                        handler.post {
                            writeRoomEq9To16()
                        }
                    } else if (key == TAPropertyType.SetRoomEQ9To16Data) {
                        handler.post {
                            dismissSendingDialog()
                        }
                        checkRoomEqEnabled()
                        AppConstants.isSaved = false
                        RoomFixCache.removeRoomFixConfig(context, system.deviceAddress)
                        // 启用 Room EQ
                        enableRoomEq()
                        handler.post {
                            buttonBarBinding.btnRestart.isEnabled = true
                            enableButton(btnCalculated)
                            systemService?.writeProperty(system, TAPropertyType.StopRoomFix, null)
                        }
                    }
                }
            }
        }

        // Echoes of the OLED commands update the switch, whether or not a send is in progress.
        if (hashMap != null) {
            if (hashMap.containsKey(TAPropertyType.DisableRoomEQOLED)) {
                handler.post {
                    onOffSwitch.isChecked = false
                }
            } else if (hashMap.containsKey(TAPropertyType.EnableRoomEQOLED)) {
                handler.post {
                    onOffSwitch.isChecked = true
                }
            }
        }
    }

    override fun didUpdatePresetName(taSystem: TASystem?, index: Int, name: String?) {

    }

    override fun didUpdateRssi(taSystem: TASystem?, rssi: Int) {
    }

    /**
     * initServices runs before setupViews because the views need the view model, the adapter and
     * the frequency fields. The Bluetooth receiver is registered last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Morgan", "进入Measure result" + System.currentTimeMillis())
        initServices()

        val context = view.context
        setupViews(context)

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        requireContext().registerReceiver(bluetoothDisconnectedReceiver, filter)
    }
}
