/*
 * Shows the connected subwoofer's installed and available firmware versions and runs the firmware
 * update flow from this screen. That flow covers a signal check, release notes, package download,
 * upload through DFUForegroundService, and recovery when the device drops or reconnects
 * mid-update. Connection events from NotificationCenter feed interruptConnected and
 * interruptDisconnect, which read and advance updateStep on the shared FirmwareUpdateManager
 * instance. Dialogs live in the single dialog field, and popup and UI changes travel as Message
 * objects through handler, while productInfo is kept in step with AppConstants.currentSession.
 * onCreateView must create mTAPlatformManager and the views before onViewCreated starts the
 * once-per-second signal poll, and onDestroyView undoes both.
 */
package com.melrerex.svs

import analytics.AnalyticsTracker
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.melrerex.svs.model.AnalyticsDFUFailureCode
import com.melrerex.svs.model.AnalyticsDFUStatusCode
import com.melrerex.svs.model.AppBuildConfigType
import com.melrerex.svs.model.ComparedRSSI
import com.melrerex.svs.model.FirmwareUpdateReleaseNotes
import com.melrerex.svs.model.NotificationCenter
import com.melrerex.svs.model.TAPSystemModelType
import com.melrerex.svs.model.TAPSystemProductInfo
import com.melrerex.svs.utils.DFUForegroundService
import com.melrerex.svs.utils.FirmwareUpdateManager
import com.melrerex.svs.utils.TAPlatformManager
import com.melrerex.svs.views.AlertDialogView
import app.common.AppConstants
import app.audio3.FirmwarePackage
import app.audio3.FirmwarePackageDirectory
import app.audio3.FirmwareUpdateReleaseNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Also observes the process lifecycle (added in onViewCreated), so onStart and onStop below fire
 * when the whole app moves between foreground and background, not when this fragment does.
 */
class AboutThisSubwooferFragment : BaseSystemFragment(), DefaultLifecycleObserver {
    /**
     * Set in onCreateView from the session or the unknown string, then replaced by the ensure
     * helpers, setFirmwareVersionInfo or a DFU record's package version; the ready-to-update
     * message and the successful-update UI event read it, so it must be set before either runs.
     */
    private lateinit var mDeviceVersion: String
    /**
     * Latest version named by the package info, or the unknown string; shown beside mDeviceVersion
     * in the ready-to-update message.
     */
    private lateinit var mAvailableVersion: String
    /**
     * The one dialog on screen. Every show method dismisses and nulls it before building the next,
     * so at most one AlertDialogView is referenced at a time; it stays null when the fragment has
     * no context.
     */
    private var dialog: AlertDialogView? = null
    internal lateinit var mTAPlatformManager: TAPlatformManager
    /**
     * Set together when auto-testing reloads the stored package: the package, its chunk list and a
     * progress counter reset to zero. Being internal, they can be read and changed by other code
     * in the module.
     */
    internal var firmwarePackage: FirmwarePackage? = null
    internal var downloadProgress = 0
    /**
     * Epoch seconds at which the latest upload started from this screen; subtracted from the
     * current time for the success duration logged in interruptConnected, e.g. a start at 1000 and
     * success at 1180 logs "180".
     */
    private var uploadStartSeconds = 0L
    /**
     * Counts quick taps on the available-version row; it resets when more than 1500 ms pass
     * between taps or when it reaches ten.
     */
    private var tapCount: Int = 0
    private var lastTapMillis: Long = 0
    /**
     * Handle to the polling coroutine started in onViewCreated; cancelling it in onDestroyView is
     * what ends the loop.
     */
    private var pollJob: Job? = null
    /**
     * False until the first onStart, so that first start logs no app-state change, since no stop
     * time has been recorded yet.
     */
    private var resumed = false
    /**
     * Epoch seconds stored in onStop and subtracted in onStart to give how long the app stayed in
     * the background.
     */
    private var stopTimeSeconds = 0L
    /**
     * When true, updateProgressMessage shows the warning text instead of the normal updating
     * message.
     */
    internal var weakSignal = false
    private lateinit var tvCurrentVersion: TextView
    private lateinit var tvAvailableVersion: TextView
    private lateinit var layoutAvailableVersion: LinearLayout
    private lateinit var layoutUpdateTips: LinearLayout
    private lateinit var imageUpdateGuideGif: ImageView
    private lateinit var layoutUpdateButton: LinearLayout
    private lateinit var btnUpdateButton: TextView
    /**
     * Local copy of the product being viewed. It starts as AppConstants.currentSession, and the
     * ensure and set helpers keep the two in agreement; null means no product is known yet.
     */
    private var productInfo: TAPSystemProductInfo? = null
    internal var packageFiles: List<*> = emptyList<Any>()
    /**
     * Latest signal reading attached to every analytics event; holds UNKNOWN_RSSI until a reading
     * is assigned.
     */
    internal var rssi = UNKNOWN_RSSI
    /**
     * Decides from signal samples whether an update may run. isAllowedStrong gates a fresh update
     * and isAllowedWeak gates resuming one; each answers ALLOWED, NOT_ALLOWED or
     * INSUFFICIENT_SAMPLES.
     */
    internal var comparedRssi: ComparedRSSI = ComparedRSSI()

    /**
     * Update button handler. When isFirmwareUpdateSupported(system, false) holds, the button goes
     * to resumeUpdateCheck; otherwise it starts a fresh update only when productInfo reports one
     * available. Nothing happens without a connected system.
     */
    private val updateClickListener =
        View.OnClickListener {
            if (getSystem() != null) {
                if (FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), false)) {
                    resumeUpdateCheck()
                } else {
                    val info = productInfo
                    if (info != null && info.isUpdateAvailable()) {
                        // Too few samples still opens the release notes, because the confirm path
                        // in showReadyToUpdateDialog waits for the missing samples before
                        // deciding; a signal judged too weak asks the user to move closer straight
                        // away.
                        when (comparedRssi.isAllowedStrong()) {
                            ComparedRSSI.FirmwareUpdateResult.ALLOWED,
                            ComparedRSSI.FirmwareUpdateResult.INSUFFICIENT_SAMPLES -> showReadyToUpdateDialog()
                            ComparedRSSI.FirmwareUpdateResult.NOT_ALLOWED -> showGetCloserDialog()
                            else -> {}
                        }
                    }
                }
            }
        }

    /**
     * Reacts only to the adapter turning fully off; other states and intents are ignored. It
     * checks the system FirmwareUpdateManager holds as connected rather than getSystem(), then
     * shows the interrupt popup and logs a BT_OFF failure.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED == intent.action &&
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF
            ) {
                if (FirmwareUpdateManager.isFirmwareUpdateSupported(FirmwareUpdateManager.getInstance().connectedSystem, false)) {
                    sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                    AnalyticsTracker.logDfuFailureDetail(
                        this@AboutThisSubwooferFragment.context, getSystem(), getAnalyticsProduct(),
                        AnalyticsDFUFailureCode.BT_OFF,
                        rssi,
                        "AboutThisSubwooferFragment",
                        "bluetoothReceiver",
                        318
                    )
                }
            }
        }
    }

    /**
     * If it runs, it logs a no-response failure and shows the matching error. interruptConnected
     * and onDestroyView remove it from handler with removeCallbacks so it cannot fire after the
     * update has moved on.
     */
    internal val finishTimeoutTask = Runnable {
        AnalyticsTracker.logDfuFailureDetail(
            context, getSystem(), getAnalyticsProduct(),
            AnalyticsDFUFailureCode.SUBWOOFER_NO_RESPONSE,
            rssi,
            "AboutThisSubwooferFragment",
            "finishTimeoutTask",
            706
        )
        sendPopupMessage(
            PopupMessage.POPUP_UPDATE_ERROR_MSG,
            R.string.about_this_subwoofer_fragment_error_msg_subwoofer_no_response
        )
    }

    /**
     * Decodes messages by ordinal: what picks the UiMessage, arg1 picks a UiUpdateEvent or
     * PopupMessage, and arg2 carries the extra value (a progress percent, a resume id or a string
     * resource id). It is bound to the main looper, which matters for postDelayed and
     * removeCallbacks; sendPopupMessage and updateUi call handleMessage directly.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (UiMessage.fromOrdinal(msg.what)) {
                UiMessage.UI_MSG -> when (UiUpdateEvent.fromOrdinal(msg.arg1)) {
                    UiUpdateEvent.UI_UPDATE_AVAILABLE -> {
                        updateWidgetState(true)
                        // The version labels are refreshed from the session, falling back to
                        // productInfo, on both the available and unavailable events.
                        setAvailableVersionText(getAnalyticsProduct())
                    }

                    UiUpdateEvent.UI_UPDATE_UNAVAILABLE -> {
                        updateWidgetState(false)
                        setAvailableVersionText(getAnalyticsProduct())
                    }

                    UiUpdateEvent.UI_UPDATE_SUCCESSFUL -> {
                        updateWidgetState(false)
                        // Shows mDeviceVersion, which interruptConnected and the post-update
                        // version observer set just before sending this event.
                        setCurrentVersionText(mDeviceVersion)
                    }

                    UiUpdateEvent.UI_UPDATE_BUTTON_ENABLE -> btnUpdateButton.isEnabled = true
                    UiUpdateEvent.UI_UPDATE_BUTTON_DISABLE -> btnUpdateButton.isEnabled = false
                    else -> { /* ignore */ }
                }
                UiMessage.POPUP_MSG -> when (PopupMessage.fromOrdinal(msg.arg1)) {
                    PopupMessage.POPUP_PREPARE_UPDATE -> {
                        // -1 selects the preparing text instead of a percentage in showProgress.
                        showProgress(-1)
                    }

                    PopupMessage.POPUP_UPDATING -> {
                        updateProgressMessage(msg.arg2)
                    }

                    PopupMessage.POPUP_UPDATE_INTERRUPT -> {
                        showInterruptMessage()
                    }

                    PopupMessage.POPUP_RESUME_UPDATE -> {
                        showResumeDialog(msg.arg2)
                    }

                    PopupMessage.POPUP_UPDATE_FINISH -> {
                        // Shows the second release note of the pending firmware, which
                        // startResumeFirmwareUpdate sets before uploading; no notes give a plain
                        // success message.
                        showFinishNote(
                            FirmwareUpdateManager
                                .getInstance()
                                .pendingFirmware?.notes?.second
                        )
                    }

                    PopupMessage.POPUP_UPDATE_ERROR_MSG -> {
                        showErrorMessage(msg.arg2)
                    }

                    PopupMessage.POPUP_GET_CLOSER -> {
                        showGetCloserDialog()
                    }

                    PopupMessage.POPUP_DISMISS -> {
                        dismissDialog()
                    }
                    else -> {
                        // other popup messages not handled here
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Wraps a popup id and optional argument in a Message and hands it straight to
     * handler.handleMessage, so the dialog change happens synchronously on the calling thread, not
     * later from the main queue. Without arg, arg2 stays 0.
     */
    internal fun sendPopupMessage(messageId: PopupMessage, arg: Int? = null) {
        val message = Message()
        message.what = UiMessage.POPUP_MSG.ordinal
        message.arg1 = messageId.ordinal
        if (arg != null) {
            message.arg2 = arg
        }
        handler.handleMessage(message)
    }

    /**
     * Replaces any dialog with a non-cancelable progress dialog. Negative progress shows the
     * preparing text, as with -1 from POPUP_PREPARE_UPDATE; 0 and above show the formatted
     * percentage.
     */
    private fun showProgress(progress: Int) {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return

        val mes = if (progress < 0) getString(R.string.about_this_subwoofer_fragment_prepare_update)
        else getString(R.string.about_this_subwoofer_fragment_progress, progress)
        // In auto-testing mode the title carries the running success and failure counts, e.g. 3
        // successes and 1 failure append " (3-1)".
        val title = if (FirmwareUpdateManager.getInstance().isUpdateAllowed) {
            getString(R.string.about_this_subwoofer_fragment_firmware_update_title) + " (${FirmwareUpdateManager.getInstance().successCount}-${FirmwareUpdateManager.getInstance().failureCount})"
        } else {
            getString(R.string.about_this_subwoofer_fragment_firmware_update_title)
        }
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = AlertDialogView.LabelStyle(getString(R.string.about_this_subwoofer_fragment_updating_message)),
            noteLabel = AlertDialogView.LabelStyle(mes, Gravity.CENTER),
            nonCancelable = true
        )
    }

    /**
     * Builds the progress dialog when none is shown, then refreshes its text. The warning message
     * is used while weakSignal is true.
     */
    private fun updateProgressMessage(progress: Int) {
        if (dialog == null) {
            showProgress(progress)
        }
        if (weakSignal) {
            dialog!!.setMessage(getString(R.string.about_this_subwoofer_fragment_updating_warning_message))
        } else {
            dialog!!.setMessage(getString(R.string.about_this_subwoofer_fragment_updating_message))
        }
        dialog!!.setNote(getString(R.string.about_this_subwoofer_fragment_progress, progress))
    }

    /**
     * Looks up release notes for productInfo and shows the first note in the confirm dialog; only
     * a confirm leads to another signal check, while cancel just closes it.
     */
    private fun showReadyToUpdateDialog() {
        val releaseNote = FirmwareUpdateReleaseNotes.findReleaseNotes(productInfo)?.notes?.first
        showFirmwareUpdateReleaseNotes(releaseNote) { buttonAction ->
            if (buttonAction == DialogChoice.CONFIRM) {
                // The signal is checked again on confirm because it may have changed while the
                // dialog was open.
                when (comparedRssi.isAllowedStrong()) {
                    ComparedRSSI.FirmwareUpdateResult.ALLOWED -> {
                        // PackageInfoCallback downloads the package and puts the device in update
                        // mode (DownloadSuccessCallback); no package info shows the download error.
                        FirmwareUpdateUtils.requestPackageInfoByVersion(this, productInfo!!, PackageInfoCallback(this))
                    }
                    ComparedRSSI.FirmwareUpdateResult.NOT_ALLOWED -> showGetCloserDialog()
                    ComparedRSSI.FirmwareUpdateResult.INSUFFICIENT_SAMPLES -> {
                        // countMissing gives how many samples are still needed; with 3 missing,
                        // the recheck runs after 3000 ms while the preparing dialog is on screen.
                        val missingCount = comparedRssi.countMissing()
                        sendPopupMessage(PopupMessage.POPUP_PREPARE_UPDATE)
                        // wait for the missing signal samples (one per second) before checking again
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(missingCount * 1000L)
                            when (comparedRssi.isAllowedStrong()) {
                                // A good signal after the wait reopens the confirm dialog, so the
                                // user confirms again; anything else, including still too few
                                // samples, asks them to move closer.
                                ComparedRSSI.FirmwareUpdateResult.ALLOWED -> showReadyToUpdateDialog()
                                else -> showGetCloserDialog()
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Builds the confirm dialog with Update on the left and Cancel on the right. Each button
     * dismisses through POPUP_DISMISS before calling onResult, so a dialog that onResult opens is
     * not dismissed right after it appears.
     */
    private fun showFirmwareUpdateReleaseNotes(
        releaseNote: FirmwareUpdateReleaseNote?,
        onResult: (DialogChoice) -> Unit
    ) {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        // Without a release note the dialog gets no extension body.
        val extension = if (releaseNote != null) {
            AlertDialogView.ExtensionBody(
                AlertDialogView.LabelStyle(releaseNote.title),
                AlertDialogView.LabelStyle(releaseNote.description)
            )
        } else {
            null
        }
        val title = getString(R.string.about_this_subwoofer_fragment_firmware_update_title)
        val message = AlertDialogView.LabelStyle(
            getString(R.string.about_this_subwoofer_fragment_ready_to_update_message, mDeviceVersion, mAvailableVersion)
        )
        val updateAction = AlertDialogView.ButtonAction(getString(R.string.update)) {
            sendPopupMessage(PopupMessage.POPUP_DISMISS)
            onResult(DialogChoice.CONFIRM)
        }
        val cancelAction = AlertDialogView.ButtonAction(getString(R.string.cancel)) {
            sendPopupMessage(PopupMessage.POPUP_DISMISS)
            onResult(DialogChoice.CANCEL)
        }
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = message,
            extension = extension,
            nonCancelable = false,
            leftButtonAction = updateAction,
            rightButtonAction = cancelAction
        )
    }

    /**
     * Offers to resume an interrupted update. Outside AppStore builds the title carries resumeId,
     * which tells which path asked: 1 from interruptConnected, 2 and 3 from the two branches of
     * resumeUpdateCheck.
     */
    private fun showResumeDialog(resumeId: Int) {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        val title = if (AppBuildConfigType.current == AppBuildConfigType.AppStore) {
            getString(R.string.about_this_subwoofer_fragment_resume_update_title)
        } else {
            getString(R.string.about_this_subwoofer_fragment_resume_update_title) + " " + resumeId
        }
        val message = AlertDialogView.LabelStyle(getString(R.string.about_this_subwoofer_fragment_resume_update_message))
        val resumeAction = AlertDialogView.ButtonAction(getString(R.string.word_resume)) {
            // Resuming needs only the weaker signal check; too few samples count as too weak here.
            when (comparedRssi.isAllowedWeak()) {
                ComparedRSSI.FirmwareUpdateResult.ALLOWED -> {
                    // The resume count rises only while the power-cycle flag is unset; the flag is
                    // set right after, so further resumes skip the increment until
                    // interruptDisconnect removes the flag.
                    if (!FirmwareUpdateManager.isInterruptedPowerCycle(getSystem())) {
                        FirmwareUpdateManager.incrementResumeCount(getSystem())
                    }
                    sendPopupMessage(PopupMessage.POPUP_DISMISS)
                    FirmwareUpdateManager.addInterruptedPowerCycle(getSystem())
                    startResumeFirmwareUpdate()
                }
                ComparedRSSI.FirmwareUpdateResult.NOT_ALLOWED,
                ComparedRSSI.FirmwareUpdateResult.INSUFFICIENT_SAMPLES -> showGetCloserDialog()
                else -> {}
            }
        }
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = message,
            nonCancelable = false,
            middleButtonAction = resumeAction
        )
    }

    /**
     * Non-cancelable YES/NO dialog whose wording follows the current isUpdateAllowed value; the
     * caller flips the flag on YES.
     */
    private fun showAutoTestingDialog(onResult: (DialogChoice) -> Unit) {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        val title = "AUTO TESTING MODE"
        val message = "Are you sure ${if (FirmwareUpdateManager.getInstance().isUpdateAllowed) "disable" else "enable"} auto-testing mode?"
        val yesAction = AlertDialogView.ButtonAction("YES") {
            sendPopupMessage(PopupMessage.POPUP_DISMISS)
            onResult(DialogChoice.CONFIRM)
        }
        val noAction = AlertDialogView.ButtonAction("NO") {
            sendPopupMessage(PopupMessage.POPUP_DISMISS)
            onResult(DialogChoice.CANCEL)
        }
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = AlertDialogView.LabelStyle(message),
            nonCancelable = true,
            leftButtonAction = yesAction,
            rightButtonAction = noAction
        )
    }

    /**
     * resId is a string resource id, delivered as arg2 of POPUP_UPDATE_ERROR_MSG.
     */
    private fun showErrorMessage(resId: Int) {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        val title = getString(R.string.about_this_subwoofer_fragment_firmware_update_title)
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = AlertDialogView.LabelStyle(getString(resId), Gravity.CENTER),
            nonCancelable = false
        )
    }

    /**
     * Success dialog. With a release note the message aligns to the start above the note; without
     * one it is centred and stands alone.
     */
    private fun showFinishNote(note: FirmwareUpdateReleaseNote?) {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        val gravity = if (note != null) Gravity.START else Gravity.CENTER
        val extension = if (note != null) {
            AlertDialogView.ExtensionBody(
                AlertDialogView.LabelStyle(note.title),
                AlertDialogView.LabelStyle(note.description)
            )
        } else {
            null
        }
        val title = getString(R.string.about_this_subwoofer_fragment_firmware_update_title)
        val message = AlertDialogView.LabelStyle(
            getString(R.string.about_this_subwoofer_fragment_update_successful),
            gravity
        )
        val closeAction = AlertDialogView.ButtonAction(getString(R.string.word_close)) {
            sendPopupMessage(PopupMessage.POPUP_DISMISS)
        }
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = message,
            extension = extension,
            nonCancelable = false,
            middleButtonAction = closeAction
        )
    }

    /**
     * Tells the user the update was interrupted; Continue only closes the dialog and starts
     * nothing.
     */
    private fun showInterruptMessage() {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        val title = getString(R.string.about_this_subwoofer_fragment_update_interrupt_title)
        dialog = AlertDialogView(
            ctx,
            title = title,
            messageLabel = AlertDialogView.LabelStyle(
                getString(R.string.about_this_subwoofer_fragment_update_interrupt_message)
            ),
            nonCancelable = false,
            middleButtonAction = AlertDialogView.ButtonAction(getString(R.string.word_continue)) {
                sendPopupMessage(PopupMessage.POPUP_DISMISS)
            }
        )
    }

    /**
     * Asks the user to move closer. It is built with no buttons and is cancelable, and the next
     * show method replaces it.
     */
    private fun showGetCloserDialog() {
        dialog?.dismiss()
        dialog = null
        val ctx = context ?: return
        val title = getString(R.string.about_this_subwoofer_fragment_firmware_update_title)
        val message = AlertDialogView.LabelStyle(getString(R.string.about_this_subwoofer_fragment_get_closer_message))
        dialog = AlertDialogView(ctx, title = title, messageLabel = message, noteLabel = null, nonCancelable = false)
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Casts the host activity, so it throws when the fragment is detached or hosted by another
     * activity type.
     */
    private fun getMainActivity(): MainActivity {
        return activity as MainActivity
    }

    /**
     * Before teardown, and only with a connected system, the update banner is set from the current
     * session's update availability; with no session it is hidden.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (getSystem() != null) {
            val session = AppConstants.currentSession
            if (session != null) {
                if (session.isUpdateAvailable()) {
                    getMainActivity().showUpdateBanner(true)
                } else {
                    getMainActivity().showUpdateBanner(false)
                }
            } else {
                getMainActivity().showUpdateBanner(false)
            }
        }
        // Each step releases something set up in onCreateView or onViewCreated: the poll job, the
        // keep-screen-on flag, the pending timeout, the platform manager, the process lifecycle
        // observer and the Bluetooth receiver. The poll job is not bound to the view lifecycle, so
        // it runs until cancelled here.
        pollJob?.cancel()
        getMainActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        handler.removeCallbacks(finishTimeoutTask)
        mTAPlatformManager.dispose()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        getMainActivity().unregisterReceiver(bluetoothReceiver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_about_this_subwoofer, container, false)
        // Keeps the display awake for as long as this view exists; onDestroyView clears the flag.
        getMainActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initViews(view)
        val mainActivity = getMainActivity()
        mainActivity.showExitButton()
        mainActivity.showUpdateBanner(false)
        productInfo = AppConstants.currentSession
        // Both versions fall back to the unknown string, so the lateinit fields are set before any
        // dialog or UI event reads them.
        mDeviceVersion = productInfo?.firmwareVersion ?: getString(R.string.unknown)
        mAvailableVersion = productInfo?.packageInfo?.latestVersion ?: getString(R.string.unknown)

        // initViews has to run first, since this writes into the text views and layouts it binds.
        showAvailableVersion(productInfo)

        // Register for Bluetooth adapter on/off events
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        getMainActivity().registerReceiver(bluetoothReceiver, filter)

        // Register device connection observer and start platform manager
        mTAPlatformManager = TAPlatformManager(getMainActivity())
        getMainActivity().startBluetoothScan()
        observeDeviceConnection()
        // hasUpdate also holds when isFirmwareUpdateSupported(system, false) does, so the button
        // is enabled in that case even without a reported update.
        if (hasUpdate()) {
            updateUi(UiUpdateEvent.UI_UPDATE_AVAILABLE)
        } else {
            updateUi(UiUpdateEvent.UI_UPDATE_UNAVAILABLE)
        }
        return view
    }

    /**
     * Binds the views and their listeners. The update button gets updateClickListener, and Glide
     * loads the guide animation into its image view.
     */
    private fun initViews(view: View) {
        tvCurrentVersion = view.findViewById(R.id.current_version)
        tvAvailableVersion = view.findViewById(R.id.available_version)
        layoutAvailableVersion = view.findViewById(R.id.available_version_layout)
        if (AppBuildConfigType.current != AppBuildConfigType.AppStore &&
            AppBuildConfigType.current != AppBuildConfigType.QA
        ) {
            // ten quick taps on the available version toggle the auto-testing mode
            layoutAvailableVersion.setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                // Taps more than 1500 ms apart start a new count, so ten taps each within 1.5 s of
                // the previous open the dialog, and the count restarts from zero.
                if (currentTimeMillis - lastTapMillis > 1500L) {
                    tapCount = 0
                }
                tapCount++
                lastTapMillis = currentTimeMillis
                if (tapCount >= 10) {
                    tapCount = 0
                    showAutoTestingDialog { result ->
                        if (result == DialogChoice.CONFIRM) {
                            val manager = FirmwareUpdateManager.getInstance()
                            // The flag lives on the shared FirmwareUpdateManager instance, not on
                            // this fragment.
                            manager.isUpdateAllowed = !manager.isUpdateAllowed
                        }
                    }
                }
            }
        }
        layoutUpdateTips = view.findViewById(R.id.update_tips_layout)
        imageUpdateGuideGif = view.findViewById(R.id.update_gif_guide)
        Glide.with(this).load(R.raw.firmware_update_guide).into(imageUpdateGuideGif)
        layoutUpdateButton = view.findViewById(R.id.update_button_layout)
        btnUpdateButton = view.findViewById(R.id.update_button)
        btnUpdateButton.setOnClickListener(updateClickListener)
    }

    /**
     * Fires when the app goes to the background. Only when isFirmwareUpdateSupported holds does it
     * store the time and log the change with zero duration.
     */
    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        if (FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), false)) {
            stopTimeSeconds = System.currentTimeMillis() / 1000
            AnalyticsTracker.logAppStateChanged(context, getSystem(), getAnalyticsProduct(), rssi, 0L)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        if (resumed && FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), false)) {
            // Background time in seconds: stopped at 1000 and started at 1045 logs 45.
            val duration = System.currentTimeMillis() / 1000 - stopTimeSeconds
            AnalyticsTracker.logAppStateChanged(context, getSystem(), getAnalyticsProduct(), rssi, duration)
        }
        resumed = true
    }

    /**
     * Starts the scope collector, the signal poll and the process observer, then picks what to
     * read from the device by calling isFirmwareUpdateSupported first with false and then with
     * true.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeLifecycleScope()
        // poll the connected system once per second while the view exists
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                val system = getSystem()
                if (system != null) {
                    // readRssi reports through an RssiCallback that is handed this fragment.
                    mTAPlatformManager.readRssi(system, RssiCallback(this@AboutThisSubwooferFragment))
                }
                delay(1000L)
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        if (getSystem() != null) {
            if (!FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), false)) {
                // When productInfo already shows an update, the screen only logs and skips reading
                // the device.
                if (hasUpdate()) {
                    AnalyticsTracker.logAboutScreen(getAnalyticsProduct(), true, false)
                    return
                }
                // Reads the firmware name and then the version in standard mode, one after the
                // other; product info and version labels change only when both reads return
                // non-null.
                fetchDeviceInfo { name ->
                    fetchFirmwareVersion { version ->
                        if (name != null && version != null) {
                            ensureProductInfoForFirmware(name)
                            setFirmwareVersionInfo(version)
                            showAvailableVersion(productInfo)
                        }
                    }
                }
            } else {
                AnalyticsTracker.logAboutScreen(getAnalyticsProduct(), true, true)
                // When the check with true fails, the device is read in DFU mode; a name there is
                // stored as a DFU record, logged as a new phone connection and shown as an
                // interrupted update.
                if (!FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), true)) {
                    checkResumeState { name ->
                        if (name != null) {
                            ensureProductInfoForFirmware(name)
                            FirmwareUpdateManager.addDfuRecordByName(getSystem(), name)
                            AnalyticsTracker.logDfuStatusInfo(
                                context, getSystem(), getAnalyticsProduct(),
                                AnalyticsDFUStatusCode.NEW_PHONE_CONNECTION, rssi
                            )
                            sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs CollectScopeCoroutine each time the view lifecycle reaches CREATED and cancels it when
     * the view is destroyed.
     */
    private fun observeLifecycleScope() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                CollectScopeCoroutine(this@AboutThisSubwooferFragment)
            }
        }
    }

    /**
     * Handles the device disconnecting. saveAndClearSystem runs first, and previousSystem is read
     * only afterwards. In the three named waiting steps it only logs and leaves the dialog for
     * interruptConnected on reconnect; in any other step it clears the power-cycle flag and resume
     * time and closes the dialog.
     */
    private fun interruptDisconnect() {
        val manager = FirmwareUpdateManager.getInstance()
        manager.saveAndClearSystem()
        if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.ENTER_DFU_MODE_WAITING_RECONNECT) {
            Log.i(TAG, "[Disconnected] Enter DFU mode then disconnect")
        } else if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.RECEIVE_DFU_SUCCESS_NEED_CHECK) {
            Log.i(TAG, "[Disconnected] Receive success then disconnect")
        } else if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS) {
            Log.i(TAG, "[Disconnected] Upload completed, sent finish command need to receive success but disconnected")
            // Only this step is logged as a failure, since the finish command went out and no
            // success arrived before the drop.
            AnalyticsTracker.logDfuFailureDetail(
                context, getSystem(), getAnalyticsProduct(),
                AnalyticsDFUFailureCode.FINISH_COMMAND_RESPONSE_TIMEOUT,
                rssi,
                "AboutThisSubwoofer",
                "interruptDisconnect",
                503
            )
        } else {
            val system = manager.previousSystem
            if (system != null) {
                FirmwareUpdateManager.removeInterruptedPowerCycle(system)
                FirmwareUpdateManager.removeResumeTime(system)
                AnalyticsTracker.logDfuStatusInfo(
                    context, getSystem(), getAnalyticsProduct(),
                    AnalyticsDFUStatusCode.POWER_CYCLED_TO_RECOVER, rssi
                )
            }
            dismissDialog()
        }
    }

    /**
     * Because && binds tighter than ||, this reads (product known and update available) or
     * isFirmwareUpdateSupported(system, false); e.g. null productInfo with the latter true still
     * gives true. With no system it is false.
     */
    private fun hasUpdate(): Boolean {
        val system = getSystem()
        var result = false
        if (system != null) {
            val info = productInfo
            if (info != null && info.isUpdateAvailable() || FirmwareUpdateManager.isFirmwareUpdateSupported(system, false)) {
                result = true
            }
        }
        return result
    }

    private fun updateWidgetState(shouldUpdate: Boolean) {
        // resources and requireContext below throw when the fragment is detached, so a late call
        // only logs.
        if (!isAdded) {
            Log.e("AboutThisSubwooferFragment", "Fragment not attached to context, skipping updateWidgetState.")
            return
        }
        FirmwareUpdateUtils.setViewVisible(layoutAvailableVersion, shouldUpdate)
        FirmwareUpdateUtils.setViewVisible(layoutUpdateTips, shouldUpdate)
        FirmwareUpdateUtils.setFrameBackground(layoutUpdateButton, resources, shouldUpdate)
        FirmwareUpdateUtils.setUpdateButtonState(btnUpdateButton, requireContext(), shouldUpdate)
        btnUpdateButton.isEnabled = shouldUpdate
    }

    /**
     * Same synchronous dispatch as sendPopupMessage, for UI events; arg2 is left at 0.
     */
    private fun updateUi(event: UiUpdateEvent) {
        val message = Message()
        message.what = UiMessage.UI_MSG.ordinal
        message.arg1 = event.ordinal
        handler.handleMessage(message)
    }

    /**
     * Handles the device reconnecting. Without isFirmwareUpdateSupported(system, true) nothing
     * happens. No record or a non-STM2 record goes to resumeUpdateCheck. For STM2 with the BLE
     * proxy on, updateStep chooses between restarting, finishing or resuming; with it off, the
     * reconnect is handled as a completed update.
     */
    private fun interruptConnected() {
        if (!FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), true)) {
            return
        }
        val record = FirmwareUpdateManager.findDfuRecord(getSystem())
        val info = record?.toProductInfo()
        if (record != null && info != null && info.modelType == TAPSystemModelType.STM2) {
            val manager = FirmwareUpdateManager.getInstance()
            if (FirmwareUpdateManager.isBleProxyEnabled()) {
                // Reconnected while the success check was pending. In auto-testing the run counts
                // as a failure and the upload restarts at once; otherwise the step is reset and
                // the device is read in DFU mode to decide how to resume.
                if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.RECEIVE_DFU_SUCCESS_NEED_CHECK) {
                    if (manager.isUpdateAllowed) {
                        // failureCount and successCount are the numbers shown in the progress
                        // dialog title during auto-testing.
                        manager.totalCount = manager.totalCount + 1
                        manager.failureCount = manager.failureCount + 1
                        manager.logOtaFailure(context, 530, rssi)
                        handler.removeCallbacks(finishTimeoutTask)
                        startResumeFirmwareUpdate()
                        return
                    }
                    AnalyticsTracker.logDfuFailureDetail(
                        context, getSystem(), getAnalyticsProduct(),
                        AnalyticsDFUFailureCode.UPLOADED_DATA_LOST,
                        rssi,
                        "AboutThisSubwooferFragment", "interruptConnected", 532
                    )
                    manager.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.NONE
                    handler.removeCallbacks(finishTimeoutTask)
                    checkResumeState { name ->
                        if (name == null) {
                            AnalyticsTracker.logDfuFailureDetail(
                                context, getSystem(), getAnalyticsProduct(),
                                AnalyticsDFUFailureCode.SUBWOOFER_NO_RESPONSE,
                                rssi,
                                "AboutThisSubwooferFragment",
                                "interruptConnected",
                                537
                            )
                            sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                        } else if (FirmwareUpdateManager.getResumeCount(getSystem()) >= 3) {
                            sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                        } else {
                            // A good weak-signal check resumes at once and then counts it;
                            // otherwise the resume dialog opens with id 1 so the user can retry
                            // once closer.
                            when (comparedRssi.isAllowedWeak()) {
                                ComparedRSSI.FirmwareUpdateResult.ALLOWED -> {
                                    startResumeFirmwareUpdate()
                                    FirmwareUpdateManager.incrementResumeCount(getSystem())
                                }
                                ComparedRSSI.FirmwareUpdateResult.NOT_ALLOWED,
                                ComparedRSSI.FirmwareUpdateResult.INSUFFICIENT_SAMPLES -> {
                                    sendPopupMessage(PopupMessage.POPUP_RESUME_UPDATE, 1)
                                }
                                else -> {}
                            }
                        }
                    }
                } else if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS) {
                    if (manager.isUpdateAllowed) {
                        DFUForegroundService.finishUpload(context, getSystem())
                        return
                    }
                    AnalyticsTracker.logDfuFailureDetail(
                        context, getSystem(), getAnalyticsProduct(),
                        AnalyticsDFUFailureCode.FINISH_COMMAND_RESPONSE_TIMEOUT,
                        rssi,
                        "AboutThisSubwooferFragment",
                        "interruptConnected",
                        570
                    )
                    manager.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.NONE
                    checkResumeState { name ->
                        if (name == null) {
                            AnalyticsTracker.logDfuFailureDetail(
                                context, getSystem(), getAnalyticsProduct(),
                                AnalyticsDFUFailureCode.SUBWOOFER_NO_RESPONSE,
                                rssi,
                                "AboutThisSubwooferFragment",
                                "interruptConnected",
                                574
                            )
                            sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                        } else {
                            DFUForegroundService.finishUpload(context, getSystem())
                        }
                    }
                } else {
                    resumeUpdateCheck()
                }
            } else {
                // The DFU record and resume time are removed first; record was read above, so its
                // packageVersion is still available further down.
                FirmwareUpdateManager.removeDfuRecord(getSystem())
                FirmwareUpdateManager.removeResumeTime(getSystem())
                // Outside auto-testing the downloaded package is deleted; auto-testing keeps it
                // because registerFirmwareVersionReceiver reloads it for the next run.
                if (!manager.isUpdateAllowed) {
                    val ctx = context
                    if (ctx != null) {
                        FirmwarePackageDirectory(ctx, getSystem()).clear()
                    }
                }
                DFUForegroundService.updateSuccessful(context, getSystem(), manager.isUpdateAllowed)
                val duration = System.currentTimeMillis() / 1000 - uploadStartSeconds
                AnalyticsTracker.logDfuSuccess(
                    context, getSystem(), getAnalyticsProduct(),
                    duration.toString(), rssi
                )
                AnalyticsTracker.logDfuStatusInfo(
                    context,
                    getSystem(),
                    getAnalyticsProduct(),
                    AnalyticsDFUStatusCode.SUCCESSFUL,
                    rssi
                )
                handler.removeCallbacks(finishTimeoutTask)
                // The finish popup and success counters apply only when the step was
                // RECEIVE_DFU_SUCCESS_NEED_CHECK; the step is reset to NONE only at the end, so
                // this check still sees the old value.
                if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.RECEIVE_DFU_SUCCESS_NEED_CHECK) {
                    sendPopupMessage(PopupMessage.POPUP_UPDATE_FINISH)
                    if (manager.isUpdateAllowed) {
                        manager.totalCount = manager.totalCount + 1
                        manager.successCount = manager.successCount + 1
                        manager.logOtaCompleted(context, rssi)
                    }
                }
                val packageVersion = record.packageVersion
                if (packageVersion != null) {
                    mDeviceVersion = packageVersion
                }
                updateUi(UiUpdateEvent.UI_UPDATE_SUCCESSFUL)
                // Waits for the version read after the update so the displayed version can be
                // refreshed.
                registerFirmwareVersionReceiver()
                manager.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.NONE
            }
        } else {
            resumeUpdateCheck()
        }
    }

    /**
     * Decides how to resume. A device waiting to reconnect after entering DFU mode resumes at
     * once. With the power-cycle flag set, a device answering in DFU mode gets the resume dialog
     * with id 2; otherwise it gets id 3, unless three or more resumes were already made. A silent
     * device gets the interrupt popup and a no-response log.
     */
    private fun resumeUpdateCheck() {
        val manager = FirmwareUpdateManager.getInstance()
        if (manager.updateStep == FirmwareUpdateManager.STM2FirmwareUpdateStep.ENTER_DFU_MODE_WAITING_RECONNECT) {
            manager.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.NONE
            startResumeFirmwareUpdate()
        } else if (FirmwareUpdateManager.isInterruptedPowerCycle(getSystem())) {
            checkResumeState { name ->
                if (name == null) {
                    AnalyticsTracker.logDfuFailureDetail(
                        context, getSystem(), getAnalyticsProduct(),
                        AnalyticsDFUFailureCode.SUBWOOFER_NO_RESPONSE,
                        rssi,
                        "AboutThisSubwooferFragment", "resumeUpdateCheck", 611
                    )
                    sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                } else {
                    sendPopupMessage(PopupMessage.POPUP_RESUME_UPDATE, 2)
                }
            }
        } else {
            checkResumeState { name ->
                if (name == null) {
                    AnalyticsTracker.logDfuFailureDetail(
                        context, getSystem(), getAnalyticsProduct(),
                        AnalyticsDFUFailureCode.SUBWOOFER_NO_RESPONSE,
                        rssi,
                        "AboutThisSubwooferFragment", "resumeUpdateCheck", 611
                    )
                    sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                } else if (FirmwareUpdateManager.getResumeCount(getSystem()) >= 3) {
                    sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                } else {
                    sendPopupMessage(PopupMessage.POPUP_RESUME_UPDATE, 3)
                }
            }
        }
    }

    /**
     * Registers a one-shot observer: the first non-null version removes it, updates the version
     * fields and UI, and in auto-testing schedules the next upload 15000 ms later. It needs an
     * attached fragment with a view, since viewLifecycleOwner is used.
     */
    private fun registerFirmwareVersionReceiver() {
        if (isAdded && view != null) {
            // The value arrives untyped and is cast to a nullable String; a null value leaves the
            // observer waiting.
            NotificationCenter.addObserver("retrieve-version-complete-after-dfu", viewLifecycleOwner) { value -> val version = value as String?
                if (version != null) {
                    NotificationCenter.removeObservers(viewLifecycleOwner, "retrieve-version-complete-after-dfu")
                    setFirmwareVersionInfo(version)
                    updateUi(UiUpdateEvent.UI_UPDATE_SUCCESSFUL)
                    if (FirmwareUpdateManager.getInstance().isUpdateAllowed) {
                        val ctx = context
                        if (ctx != null) {
                            // in auto-testing mode the upload is started again after a pause
                            handler.postDelayed({
                                // When no stored package is found, the next run is not started.
                                val loaded = FirmwarePackageDirectory(ctx, getSystem()).listPackages()
                                if (loaded != null) {
                                    firmwarePackage = loaded
                                    packageFiles = loaded.getChunks()
                                    downloadProgress = 0
                                    uploadStartSeconds = System.currentTimeMillis() / 1000
                                    DFUForegroundService.startUpload(context, getSystem(), loaded)
                                }
                            }, 15000L)
                        }
                    }
                }
            }
            return
        }
        Log.e(
            "AboutThisSubwooferFragment",
            "Fragment not attached or view is null, skipping registerFirmwareVersionReceiver."
        )
    }

    /**
     * Starts or resumes an upload from the stored package. Without one it first fetches package
     * info, downloads, and calls itself again on success, so the second call takes the upload
     * branch. Package info is requested by the DFU record's version when the record has one,
     * otherwise by the name read in DFU mode.
     */
    internal fun startResumeFirmwareUpdate() {
        val ctx = context ?: return
        val packageDir = FirmwarePackageDirectory(ctx, getSystem()).listPackages()
        if (packageDir == null) {
            sendPopupMessage(PopupMessage.POPUP_PREPARE_UPDATE)
            val record = FirmwareUpdateManager.findDfuRecord(getSystem())
            if (record?.deviceVersion != null) {
                // An unknown model name falls back to STM2.
                val modelType = TAPSystemModelType.fromModelName(record.modelTypeName)
                    ?: TAPSystemModelType.STM2
                ensureProductInfo(record.productName, modelType)
                setFirmwareVersionInfo(record.deviceVersion)
                FirmwareUpdateUtils.requestPackageInfoByVersion(this, productInfo!!) { packageInfo ->
                    if (packageInfo != null) {
                        setPackageInfo(packageInfo)
                        val url = packageInfo.downloadUrl!!
                        FirmwareUpdateUtils.downloadPackage(this, url, onFailure = {
                            sendPopupMessage(
                                PopupMessage.POPUP_UPDATE_ERROR_MSG,
                                R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
                            )
                        }, onSuccess = {
                            startResumeFirmwareUpdate()
                        })
                    } else {
                        AnalyticsTracker.logDfuFailureDetail(
                            context, getSystem(), getAnalyticsProduct(),
                            AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                            rssi, "AboutThisSubwooferFragment",
                            "startResumeFirmwareUpdate", 455
                        )
                        sendPopupMessage(
                            PopupMessage.POPUP_UPDATE_ERROR_MSG,
                            R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
                        )
                    }
                }
            } else {
                checkResumeState { name ->
                    if (name != null) {
                        ensureProductInfoForFirmware(name)
                        FirmwareUpdateUtils.requestPackageInfoByName(this, name) { packageInfo ->
                            if (packageInfo != null) {
                                setPackageInfo(packageInfo)
                                FirmwareUpdateUtils.downloadPackage(this, packageInfo.downloadUrl!!, onFailure = {
                                    sendPopupMessage(
                                        PopupMessage.POPUP_UPDATE_ERROR_MSG,
                                        R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
                                    )
                                }, onSuccess = {
                                    startResumeFirmwareUpdate()
                                })
                            } else {
                                sendPopupMessage(
                                    PopupMessage.POPUP_UPDATE_ERROR_MSG,
                                    R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
                                )
                            }
                        }
                    } else {
                        sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                    }
                }
            }
        } else {
            // Saved so POPUP_UPDATE_FINISH can show this package's second release note.
            FirmwareUpdateManager.getInstance().pendingFirmware =
                FirmwareUpdateReleaseNotes.findReleaseNotes(getAnalyticsProduct())
            sendPopupMessage(PopupMessage.POPUP_PREPARE_UPDATE)
            uploadStartSeconds = System.currentTimeMillis() / 1000
            DFUForegroundService.startUpload(context, getSystem(), packageDir)
            if (FirmwareUpdateManager.getInstance().isUpdateAllowed) {
                FirmwareUpdateManager.getInstance().logOtaStart(context, rssi)
            }
        }
    }

    /**
     * Makes productInfo and AppConstants.currentSession agree for firmwareName. With no session,
     * productInfo is kept if it matches or replaced, then published as the session. With a session
     * but no productInfo, a new session is started and adopted. When both exist, neither changes.
     * The cached version strings are then refreshed.
     */
    private fun ensureProductInfoForFirmware(firmwareName: String) {
        if (AppConstants.currentSession == null) {
            if (productInfo == null || !productInfo!!.matchesFirmware(firmwareName)) {
                productInfo = TAPSystemProductInfo(firmwareName)
            }
            AppConstants.currentSession = productInfo
        } else if (productInfo == null) {
            AppConstants.startSession(firmwareName)
            productInfo = AppConstants.currentSession
        }
        val info = productInfo
        if (info != null) {
            mDeviceVersion = info.firmwareVersion ?: getString(R.string.unknown)
            mAvailableVersion = info.packageInfo?.latestVersion ?: getString(R.string.unknown)
        }
    }

    /**
     * Same steps as ensureProductInfoForFirmware, keyed by product name and model type.
     */
    private fun ensureProductInfo(productName: String, modelType: TAPSystemModelType) {
        if (AppConstants.currentSession == null) {
            if (productInfo == null || !productInfo!!.matchesProduct(productName, modelType)) {
                productInfo = TAPSystemProductInfo(productName, modelType)
            }
            AppConstants.currentSession = productInfo
        } else if (productInfo == null) {
            AppConstants.startSessionForType(productName, modelType)
            productInfo = AppConstants.currentSession
        }
        val info = productInfo
        if (info != null) {
            mDeviceVersion = info.firmwareVersion ?: getString(R.string.unknown)
            mAvailableVersion = info.packageInfo?.latestVersion ?: getString(R.string.unknown)
        }
    }

    /**
     * Stores the version on whichever of the session and productInfo exist, and makes them the
     * same object when one was missing. mDeviceVersion is set even when both are null, the only
     * case that returns false.
     */
    private fun setFirmwareVersionInfo(firmwareVersion: String): Boolean {
        mDeviceVersion = firmwareVersion
        val session = AppConstants.currentSession
        if (session == null && productInfo == null) {
            return false
        }
        if (session == null) {
            productInfo!!.updateFirmwareVersion(firmwareVersion)
            AppConstants.currentSession = productInfo
            return true
        }
        if (productInfo == null) {
            session.updateFirmwareVersion(firmwareVersion)
            productInfo = AppConstants.currentSession
            return true
        }
        session.updateFirmwareVersion(firmwareVersion)
        productInfo!!.updateFirmwareVersion(firmwareVersion)
        return true
    }

    /**
     * Same pattern as setFirmwareVersionInfo for package info; mAvailableVersion falls back to the
     * unknown string when latestVersion is null.
     */
    internal fun setPackageInfo(packageInfo: app.audio3.FirmwarePackageInfo): Boolean {
        mAvailableVersion = packageInfo.latestVersion ?: getString(R.string.unknown)
        val session = AppConstants.currentSession
        if (session == null && productInfo == null) {
            return false
        }
        if (session == null) {
            productInfo!!.updatePackageInfo(packageInfo)
            AppConstants.currentSession = productInfo
            return true
        }
        if (productInfo == null) {
            session.updatePackageInfo(packageInfo)
            productInfo = AppConstants.currentSession
            return true
        }
        session.updatePackageInfo(packageInfo)
        productInfo!!.updatePackageInfo(packageInfo)
        return true
    }

    /**
     * Reads the firmware name in DFU mode and passes it on; with no system the callback gets null
     * at once, so callers treat null as a device that did not answer.
     */
    private fun checkResumeState(onResult: (String?) -> Unit) {
        val system = getSystem()
        if (system == null) {
            onResult(null)
            return
        }
        mTAPlatformManager.readFirmwareNameInDfuMode(system, FirmwareNameInDfuModeCallback { onResult(it) })
    }

    /**
     * Unlike checkResumeState, this and fetchFirmwareVersion pass getSystem() even when it is
     * null.
     */
    private fun fetchDeviceInfo(onResult: (String?) -> Unit) {
        mTAPlatformManager.readFirmwareNameInStandardMode(getSystem(), FirmwareNameCallback { onResult(it) })
    }

    private fun fetchFirmwareVersion(onResult: (String?) -> Unit) {
        mTAPlatformManager.readFirmwareVersionInStandardMode(getSystem(), FirmwareVersionCallback { onResult(it) })
    }

    /**
     * A null product hides the update widgets and shows the unknown string for both versions.
     */
    private fun showAvailableVersion(product: TAPSystemProductInfo?) {
        when {
            product != null -> {
                updateWidgetState(product.isUpdateAvailable())
                setAvailableVersionText(product)
            }
            else -> {
                updateWidgetState(false)
                setAvailableVersionText(product)
            }
        }
    }

    /**
     * Sets both the current and the available version labels, each falling back to the unknown
     * string.
     */
    private fun setAvailableVersionText(product: TAPSystemProductInfo?) {
        setCurrentVersionText(product?.firmwareVersion ?: getString(R.string.unknown))
        setAvailableVersionTextValue(product?.packageInfo?.latestVersion ?: getString(R.string.unknown))
    }

    private fun setAvailableVersionTextValue(version: String) {
        tvAvailableVersion.text = version
    }

    private fun setCurrentVersionText(version: String) {
        tvCurrentVersion.text = version
    }

    private fun observeDeviceConnection() {
        NotificationCenter.addObserver(
            TAPlatformManager.ObserverKey.DEVICE_CONNECTION.keyName,
            viewLifecycleOwner
        ) { value -> val state = value as Int?
            // 0: connected, 1: disconnected
            when (state) {
                0 -> interruptConnected()
                1 -> interruptDisconnect()
            }
        }
    }

    /**
     * Prefers the session over the local copy; both may be null.
     */
    internal fun getAnalyticsProduct(): TAPSystemProductInfo? {
        return AppConstants.currentSession ?: productInfo
    }

    companion object {
        private const val TAG = "AboutThisSubwoofer"
        /**
         * Starting value of rssi, reported until a reading replaces it.
         */
        private const val UNKNOWN_RSSI = -100
    }
}
