/*
 * Shows the room EQ screen for the connected system and keeps it in step with the device over BLE.
 * onViewCreated wires the switch, title and chart, creates the system and DSP services, reads the
 * room EQ properties in timed batches, then observes the view model's curve LiveData. When
 * didUpdateEqualizer reports the last batch or a 9-to-16 data update, recomputeCurves rebuilds one
 * curve per band from the shared AppConstants arrays, and the LiveData observer redraws the chart
 * and list. The syncing flag is shared by the switch listener and every code path that sets the
 * switch.
 */
package com.melrerex.svs.views

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.melrerex.svs.BaseSystemFragment
import com.melrerex.svs.MainActivity
import com.melrerex.svs.R
import com.melrerex.svs.model.AppBuildConfigType
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver
import com.tellefen.tymappplatform.utils.TAPropertyType
import app.audio3.PeqParamAdapter
import audio.FilterParams
import app.common.AppConstants
import app.common.FileStorage
import app.common.MeasureCurve
import app.common.RoomFixCache
import databinding.AutoEqViewModel
import app.audio4.ResponseModel

/**
 * Observes both services as the registered observer, so device callbacks arrive on this fragment
 * until onDestroyView unregisters it.
 */
class MeasureMainFragment : BaseSystemFragment(), TADigitalSignalProcessingServiceObserver,TASystemServiceObserver {
    private var systemService: TASystemService? = null
    private var digitalService: TADigitalSignalProcessingService? = null
    private lateinit var viewModel: ResponseModel
    private val requestCode: Int = 1001
    private val defaultName: String = "Unknown"
    private var curveList: ArrayList<MeasureCurve> = ArrayList()
    /**
     * While false, the switch listener ignores changes, so a switch moved in code to mirror device
     * state is not sent back to the device as a write.
     */
    private var syncing = false
    private var seenMap: HashMap<String, Boolean> = hashMapOf()
    /**
     * Binds lazily from requireView(), so it and the views below may be touched only once
     * onCreateView has returned, that is from onViewCreated on.
     */
    private val binding by lazy { AutoEqViewModel.bind(requireView()) }
    private val switchView by lazy { binding.switchView }
    private val titleText by lazy { binding.titleText }
    private val chartView by lazy { binding.chartView }
    private val gainText by lazy { binding.gainText }
    private val freqText by lazy { binding.freqText }
    private val eqLayout by lazy { binding.eqLayout }
    private val recyclerView by lazy { binding.recyclerView }
    private var adapter: PeqParamAdapter? = null
    /**
     * Both defaults are replaced in initSystemServices by AppConstants values before any curve is
     * computed.
     */
    private var startHz: Int = 20
    private var pointCount: Int = 1000

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_measure_main, container, false)
    }

    /**
     * Call order matters: initSystemServices assigns the lateinit viewModel, which observeCurves
     * reads, so observeCurves must stay after it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = view.context
        val activity = activity as MainActivity
        bindListeners()
        initSystemServices()
        observeCurves()
        initPowerSettings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops service callbacks from reaching views that no longer exist.
        digitalService?.unregisterObserver(this)
        systemService?.unregisterObserver(this)
    }


    /**
     * Creates both services on the BLE protocol, builds the view model, restores the switch and
     * the two number fields, attaches the parameter list and starts reading the room EQ properties
     * from the device.
     */
    private fun initSystemServices() {
        AppConstants.showHelp = true
        // The screen shown is the one the nav graph creates: its system is the connected one.
        getSystem()
        FooterView.instance.updateResetState()
        FooterView.instance.updateAboutButton()
        systemService = TASystemService(
            context,
            TAProtocol.ProtocolType.BLE
        )
        systemService!!.registerObserver(this)

        digitalService = TADigitalSignalProcessingService(
            context,
            TAProtocol.ProtocolType.BLE
        )
        digitalService!!.registerObserver(this)

        // viewModel is assigned only when a context exists; with none, the lateinit field stays
        // unset and observeCurves would throw.
        context?.let { viewModel = ResponseModel(it, "YOUR_SECRET_KEY_") }
        refreshRoomEqState()
        startHz = AppConstants.smoothingFactor
        pointCount = AppConstants.timeoutMs
        gainText.setText(startHz.toString())
        freqText.setText(pointCount.toString())
        adapter = context?.let { PeqParamAdapter(it) }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // Each batch asks for a pair of property types at 0, 100, 200 and 300 ms on the handler;
        // the last pair includes ROOMEQ16QFactor, whose arrival in didUpdateEqualizer triggers the
        // curve rebuild.
        var listTA = ArrayList<TAPropertyType>()
        listTA.add(TAPropertyType.Turning)
        listTA.add(TAPropertyType.ROOMEQ3QFactor)
        systemService?.readProperty(system, listTA)
        // The remaining room EQ properties are read in staggered batches
        handler.postDelayed({
            var listTA = ArrayList<TAPropertyType>()
            listTA.add(TAPropertyType.ROOMEQ4OnOff)
            listTA.add(TAPropertyType.ROOMEQ_Gain)
            systemService?.readProperty(system, listTA)
        }, 100)
        handler.postDelayed({
            var listTA = ArrayList<TAPropertyType>()
            listTA.add(TAPropertyType.ROOMEQ9OnOff)
            listTA.add(TAPropertyType.ROOMEQ12QFactor)
            systemService?.readProperty(system, listTA)
            Log.e("Robin","拿data")
        }, 200)
        handler.postDelayed({
            var listTA = ArrayList<TAPropertyType>()
            listTA.add(TAPropertyType.ROOMEQ13OnOff)
            listTA.add(TAPropertyType.ROOMEQ16QFactor)
            systemService!!.readProperty(system, listTA)
        }, 300)
        // Runs only when the system has a device address; filterOrder is taken from the activity's
        // service holder for the current session and sets how many bands recomputeCurves draws and
        // sendEnableRoomEq sends.
        system?.deviceAddress?.let {
            RoomFixCache.getRoomEQBandNumber(context, it)
            val session = AppConstants.currentSession
            AppConstants.filterOrder = (activity as MainActivity).serviceHolder
                .forSession(session)
                .value()
        }
    }
    /**
     * Turns the switch on if any entry of AppConstants.isRoomEQOn is true, for example one true
     * among sixteen false. syncing is cleared at once and set again only inside the posted block,
     * after setChecked, so the change is not echoed to the device.
     */
    private fun refreshRoomEqState() {
        syncing =false
        var state = false
        for (n in AppConstants.isRoomEQOn){
            Log.e("robin","is"+n)
            if (n){
                state=true
            }
        }
        handler.post {
            switchView.setChecked(state)
            syncing =true
        }
    }
    override fun didConnectionStateChanged(system: TASystem?, state: Int) {

    }

    override fun didDiscoverSystem(system: TASystem?, value: Int) {

    }

    override fun didUpdateRssi(system: TASystem?, rssi: Int) {

    }

    override fun didUpdateBrightness(system: TASystem?, brightness: Int) {

    }

    override fun didUpdatePresetName(system: TASystem?, presetIndex: Int, name: String?) {

    }

    /**
     * Equalizer updates drive two things: a curve rebuild when the final room EQ property or the
     * 9-to-16 band data arrives, and, when a system is given, the switch and the on/off array when
     * an enable or disable of room EQ is reported.
     */
    override fun didUpdateEqualizer(system: TASystem?, equalizerSettings: HashMap<TAPropertyType, Any>?) {
        if(equalizerSettings!=null){
            if (equalizerSettings.containsKey(TAPropertyType.ROOMEQ16QFactor)) {
                recomputeCurves()
            }
            if (equalizerSettings.containsKey(TAPropertyType.SetRoomEQ9To16Data) ) {
                recomputeCurves()
            }
            syncPresetIndex()
        }


        if (system != null) {
            if (equalizerSettings!=null) {
                if (equalizerSettings.containsKey(TAPropertyType.DisableRoomEQOLED) ||equalizerSettings.containsKey(TAPropertyType.DisableRoomEQ)
                ) {
                    // The switch is set on the handler with syncing off, and syncing is turned
                    // back on 500 ms later so the listener stays quiet until the posted change has
                    // run.
                    handler.post {
                        syncing =false

                        switchView?.setChecked(false)
                    }
                    handler.postDelayed({syncing =true}, 500)
                    // Sixteen false entries mark every band off; refreshRoomEqState and
                    // checkRoomEqDefaults read this array later.
                    var boolean = booleanArrayOf(
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false
                    )
                    AppConstants.isRoomEQOn = boolean
                } else if (equalizerSettings.containsKey(TAPropertyType.EnableRoomEQOLED) || equalizerSettings.containsKey(TAPropertyType.EnableRoomEQ)
                ) {
                    handler.post {
                        syncing =false
                        switchView?.setChecked(true)

                    }
                    handler.postDelayed({syncing =true}, 500)
                    // Sixteen true entries mark every band on.
                    var boolean = booleanArrayOf(
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true
                    )
                    AppConstants.isRoomEQOn = boolean
                }
            }
        }
    }
    /**
     * Copies the bundled curve files through FileStorage; any exception is printed and swallowed,
     * so the screen still opens when the copy fails.
     */
    private fun initPowerSettings() {
        try {
            context?.let { FileStorage.copyBundledCurves(it) }
        }
        catch (exception : Exception){
            exception.printStackTrace()
        }

    }

    /**
     * Builds one MeasureCurve per band for indexes 0 until filterOrder, taking frequency, Q and
     * boost from the same index of the AppConstants arrays, with 16000.0 and the startHz and
     * pointCount fields as the remaining computeResponse arguments. The list is cleared first, so
     * add(i, ...) puts each band at its own index, then the view model's entries are replaced and
     * the switch and chart state are refreshed.
     */
    private fun recomputeCurves() {
        var count = AppConstants.filterOrder
        curveList.clear()
        for (i in 0 until count){

            val responseValue = viewModel.computeResponse(
                AppConstants.roomEQFreq[i].toDouble(),
                AppConstants.roomEQQFactor[i].toDouble(),
                AppConstants.roomEQBoost[i].toDouble(),
                16000.0,
                startHz,
                pointCount
            )

            val filterParams = FilterParams(

                AppConstants.roomEQQFactor[i],
                AppConstants.roomEQFreq[i],
                AppConstants.roomEQBoost[i]

            )
            val measureCurve = MeasureCurve(
                defaultName,
                responseValue,
                filterParams
            )
            curveList.add(i, measureCurve)
        }
        viewModel.clearAll()
        viewModel.addEntries(curveList)
        checkRoomEqDefaults()
        refreshRoomEqState()
    }

    // The chart is hidden and the switch disabled only while every band is still
    // at its default (off, 50 Hz, boost 0, Q 1).
    private fun checkRoomEqDefaults() {
        // Each loop below sets needVisible as soon as an element differs from its array's last
        // element or from the default value written in its condition; a later loop runs only while
        // needVisible is still false.
        var needVisible = false

        for (i in AppConstants.isRoomEQOn){
            if(i!=AppConstants.isRoomEQOn.last()|| i != false){
                needVisible  =true
                break
            }
        }
        if (needVisible==false){
            for (i in AppConstants.roomEQFreq){
                if(i!=AppConstants.roomEQFreq.last()|| i != (50.00f)){
                    needVisible  =true
                    break
                }
            }
        }
        if (needVisible==false){
            for (i in AppConstants.roomEQBoost){
                if(i!=AppConstants.roomEQBoost.last()|| i != (0.00f)){
                    needVisible  =true
                    break
                }
            }
        }
        if (needVisible==false){
            for (i in AppConstants.roomEQQFactor){
                if(i!=AppConstants.roomEQQFactor.last()|| i != (1.0f)){
                    needVisible  =true
                    break
                }
            }
        }

        // Visibility and enablement are posted to the handler so the view changes run on the
        // handler's thread.
        if (needVisible) {
            handler.post {
                chartView?.setVisibility(View.VISIBLE)
                switchView?.setWidgetEnable(true)
            }
        } else {
            handler.post {
                chartView?.setVisibility(View.GONE)
                switchView?.setWidgetEnable(false)
            }
        }
    }
    /**
     * Replaces the list contents and then notifies the adapter, so the RecyclerView shows exactly
     * the given curves.
     */
    private fun updateAdapter(data: List<MeasureCurve>) {
        adapter?.clearItems()
        adapter?.addCurves(data)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds sixteen colours, line_peq1 to line_peq16 in that order, and hands them to plotChart
     * together with the curves.
     */
    private fun renderCurves(data: List<MeasureCurve>) {
        val colors = ArrayList<Int>()
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq1))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq2))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq3))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq4))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq5))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq6))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq7))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq8))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq9))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq10))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq11))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq12))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq13))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq14))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq15))
        colors.add(ContextCompat.getColor(requireContext(), R.color.line_peq16))
        plotChart(chartView,data,colors)
    }

    /**
     * Scales the left axis to the curves' values with a tenth of the range as margin on each side:
     * for values from -12 to 6 the range is 18, the margin 1.8, and the axis runs from -13.8 to
     * 7.8. The chart data itself comes from the view model's buildChartData.
     */
    private fun plotChart(chart: LineChart, curves: List<MeasureCurve>, eqColors: List<Int>) {
        val data = chart.data
        data?.clearValues()

        var yMax = -100f
        var yMin = 100f


        for (curve in curves) {
            for (point in curve.curve) {
                if (point.value > yMax) yMax = point.value
                if (point.value < yMin) yMin = point.value
            }
        }

        val leftAxis = chart.axisLeft
        val padding = (yMax - yMin) / 10
        leftAxis.setAxisMaximum(yMax + padding)
        leftAxis.setAxisMinimum(yMin - padding)


        // Every drawn curve name is recorded as seen; equal names share one key.
        curves.forEach { seenMap.put(it.name, true) }


        chart.data = viewModel.buildChartData(curves, eqColors)


        chart.axisLeft.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.White)
        )
        chart.xAxis.apply {
            setDrawGridLines(false)
            setDrawAxisLine(false)
        }


        context?.let {
            // The marker is given the same curve list that is drawn, and it is set only when a
            // context exists.
            chart.marker = FrequencyMarkerView(it, R.layout.item_marker, curves)
        }


        // A 100 ms animation along X, then invalidate to redraw with the new data and axis limits.
        chart.animateX(100, Easing.EaseInOutQuad)
        chart.invalidate()
    }

    /**
     * Sets up the switch, the title and the chart's fixed look; the axis range from -150 to 20 set
     * here holds until plotChart replaces it with one fitted to the data.
     */
    private fun bindListeners() {
        switchView.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                buttonView: CompoundButton,
                isChecked: Boolean
            ) {

                // Changes made while syncing is false come from code mirroring the device and are
                // dropped.
                if(!syncing)
                    return

                if (isChecked) {
                   sendEnableRoomEq()
                } else {
                    sendDisableRoomEq()
                }
            }
        })
        titleText.setOnClickListener {
            // The three AppConstants lists are replaced with empty ones before the measure screen
            // opens.
            AppConstants.micList = ArrayList<Any?>()
            AppConstants.presetList = ArrayList<Any?>()
            AppConstants.eqBandList = ArrayList<Any?>()
            // popUpTo this destination with inclusive true removes this screen from the back
            // stack, so Back from the measure screen does not return here.
            findNavController().navigate(R.id.action_measureMainFragment_to_measureFragment, null,
                NavOptions.Builder()
                    .setPopUpTo(R.id.measureMainFragment, true)
                    .build())
        }

        chartView.apply {
            description.isEnabled = false
            isClickable = false
            legend.isEnabled = false
            setScaleEnabled(false)
            axisLeft.setAxisMaximum(20f)
            axisLeft.setAxisMinimum(-150f)
            axisRight.isEnabled = false
            xAxis.position = XAxis.XAxisPosition.BOTTOM
        }
    }

    /**
     * Writes DisableRoomEQOLED with the two bytes 1 and 16.
     */
    private fun sendDisableRoomEq() {
        var byteArray = byteArrayOf(1,16)
        systemService?.writeProperty(
            system,
            TAPropertyType.DisableRoomEQOLED,
            byteArray
        )
    }


    /**
     * Writes EnableRoomEQOLED with 1 followed by filterOrder as a byte; toByte keeps only the low
     * eight bits, so values above 127 come out negative.
     */
    private fun sendEnableRoomEq() {
        var filterOrder = AppConstants.filterOrder
        val byteArray = byteArrayOf(1,filterOrder.toByte())
         systemService?.writeProperty(
            system,
            TAPropertyType.EnableRoomEQOLED,
            byteArray
        )
    }

    /**
     * Tied to viewLifecycleOwner, so updates stop when the view is destroyed. Each emission
     * redraws the chart, refills the list and shows eqLayout only when the current build config
     * supports room fix development.
     */
    private fun observeCurves() {
        val liveCurves = (viewModel).curveLive
        liveCurves.observe(viewLifecycleOwner) { curves ->
            renderCurves(curves)
            updateAdapter(curves)
            val buildConfigType = AppBuildConfigType.current

            if (buildConfigType.shouldSupportRoomFixDevelopment()

            ) {
                eqLayout.visibility = View.VISIBLE
            } else {
                eqLayout.visibility = View.GONE
            }
        }
    }
}
