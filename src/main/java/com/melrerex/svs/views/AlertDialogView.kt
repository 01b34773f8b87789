/*
 * Builds a custom alert dialog from one layout and shows it at once. It fills a title, an optional
 * message, an optional underlined extension block and an optional note, then decides which button
 * row, if any, to show. Each constructor runs the same steps in the same order: create, show, set
 * the content view, size the window, fill the text, set cancelability, then wire the buttons. The
 * companion object supplies the window width, the choice of button row and the visibility
 * toggling. Every button click cancels the dialog before running its callback, and
 * `setMessage`/`setNote` edit the kept views afterwards.
 */
package com.melrerex.svs.views

import analytics.AnalyticsTracker
import android.app.AlertDialog
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.melrerex.svs.R

/**
 * A wrapper that owns one shown `AlertDialog`; constructing it puts the dialog on screen, so there
 * is no separate `show` call.
 */
class AlertDialogView {
    /**
     * Kept so `dismiss` and the click handlers can cancel the same dialog they were built on.
     */
    private val dialog: AlertDialog
    /**
     * Held as fields, unlike the other views, because `setMessage` and `setNote` update them after
     * construction.
     */
    private val messageView: TextView
    private val noteView: TextView

    /**
     * The text for one `TextView`, plus the value written straight into `TextView.gravity`; it
     * defaults to `Gravity.START` when the caller gives none.
     */
    data class LabelStyle(
        val text: String,
        val gravity: Int = Gravity.START
    )

    /**
     * An extra block under the message: its title is drawn fully underlined and its message as
     * plain text.
     */
    data class ExtensionBody(
        val title: LabelStyle,
        val message: LabelStyle,
    )

    /**
     * A button label and the callback run after the dialog has been cancelled.
     */
    data class ButtonAction(
        val title: String,
        val onClick: () -> Unit
    )

    companion object DialogLayoutHelper {
        /** Returns (layoutId, confirmButtonId, cancelButtonId) */
        fun getButtonIds(useMiddleButtons: Boolean): Triple<Int, Int, Int> {
            // The caller passes the `isLongLabel` result, so titles of 10 or more characters get
            // the middle-button layout and shorter ones get the main layout.
            return if (useMiddleButtons) {
                Triple(
                    R.id.tym_alert_dialog_middle_button_layout,
                    R.id.tym_alert_dialog_middle_button_confirm,
                    R.id.tym_alert_dialog_middle_button_cancel
                )
            } else {
                Triple(
                    R.id.tym_alert_dialog_button_layout,
                    R.id.tym_alert_dialog_button_confirm,
                    R.id.tym_alert_dialog_button_cancel
                )
            }
        }

        fun getDialogWidth(context: Context): Int {
            // Lower bound in pixels; it only wins when the `dialog_window_width` dimension
            // resolves to less than 1000.
            val minWidth = 1000
            // `getDimension` returns pixels as a float, and `toInt` truncates any fraction.
            val defaultWidth = context.resources.getDimension(R.dimen.dialog_window_width).toInt()
            val finalWidth = maxOf(minWidth, defaultWidth)
            // The screen cap applies last, so it beats the 1000 floor: with a dimension of 900,
            // max gives 1000; on a 1080 screen min(1030, 1000) gives 1000, but on a 720 screen the
            // width becomes 670.
            return minOf(AnalyticsTracker.getScreenWidth() - 50, finalWidth)
        }

        fun applyButtonVisibility(window: Window, buttonId: Int?) {
            // All three rows are looked up each time, so exactly one ends up visible, or none for
            // a null id.
            val mainLayout = window.findViewById<LinearLayout>(R.id.tym_alert_dialog_button_layout)
            val middleLayout = window.findViewById<LinearLayout>(R.id.tym_alert_dialog_middle_button_layout)
            val threeLayout = window.findViewById<LinearLayout>(R.id.tym_alert_dialog_top_bottom_button_layout)

            // Since there is no `else` branch, an id outside these three leaves every row's
            // visibility unchanged.
            when (buttonId) {
                R.id.tym_alert_dialog_button_layout -> {
                    mainLayout.visibility = View.VISIBLE
                    middleLayout.visibility = View.GONE
                    threeLayout.visibility = View.GONE
                }
                R.id.tym_alert_dialog_middle_button_layout -> {
                    mainLayout.visibility = View.GONE
                    middleLayout.visibility = View.VISIBLE
                    threeLayout.visibility = View.GONE
                }
                R.id.tym_alert_dialog_top_bottom_button_layout -> {
                    mainLayout.visibility = View.GONE
                    middleLayout.visibility = View.GONE
                    threeLayout.visibility = View.VISIBLE
                }
                null -> {
                    mainLayout.visibility = View.GONE
                    middleLayout.visibility = View.GONE
                    threeLayout.visibility = View.GONE
                }
            }
        }

        /**
         * The threshold is inclusive and uses the longer of the two titles: "Cancel" (6) with
         * "Confirm later" (13) gives true, and a 10-character title alone is enough.
         */
        fun isLongLabel(leftButtonTitle: String, rightButtonTitle: String): Boolean {
            val maxButtonTitleLength = 10
            return maxOf(leftButtonTitle.length, rightButtonTitle.length) >= maxButtonTitleLength
        }
    }

    constructor(
        context: Context,
        title: String,
        messageLabel: LabelStyle? = null,
        extension: ExtensionBody? = null,
        noteLabel: LabelStyle? = null,
        nonCancelable: Boolean,
        leftButtonAction: ButtonAction,
        rightButtonAction: ButtonAction,
    ) {
        // `show` must come before `setContentView`. `AlertDialog` installs its own content when
        // first shown, which would replace a custom view set earlier.
        dialog = AlertDialog.Builder(context).create()
        dialog.show()
        // `window` is non-null once the dialog exists, and the size is applied after the content
        // so the custom layout is the one being sized.
        val window = dialog.window!!
        window.setContentView(R.layout.tym_alert_dialog)
        window.setLayout(DialogLayoutHelper.getDialogWidth(context), WindowManager.LayoutParams.WRAP_CONTENT)

        window.findViewById<TextView>(R.id.tym_alert_dialog_title).text = title

        messageView = window.findViewById(R.id.tym_alert_dialog_message)
        // `apply` returns its non-null receiver, so the `run` branch runs only when `messageLabel`
        // is null, and the message view is then hidden.
        messageLabel?.apply {
            messageView.visibility = View.VISIBLE
            messageView.gravity = gravity
            messageView.text = text
        } ?: run {
            messageView.visibility = View.GONE
        }

        // When `extension` is null the extension views are not touched at all, unlike the message
        // and note views, which are hidden explicitly.
        extension?.apply {
            val extensionTitleView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_title)

            // Writing `this.title` is required here. A bare `title` would resolve to the
            // constructor's `String` parameter rather than `ExtensionBody.title`.
            val spannableString = SpannableString(this.title.text)
            // The underline covers the whole title, from index 0 to its length;
            // `SPAN_EXCLUSIVE_EXCLUSIVE` keeps the span from growing if text were inserted at
            // either edge.
            spannableString.setSpan(UnderlineSpan(), 0, this.title.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            extensionTitleView.visibility = View.VISIBLE
            extensionTitleView.gravity = this.title.gravity
            extensionTitleView.text = spannableString

            val extensionMessageView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_message)
            extensionMessageView.visibility = View.VISIBLE
            extensionMessageView.gravity = message.gravity
            extensionMessageView.text = message.text
        }

        noteView = window.findViewById(R.id.tym_alert_dialog_note)
        noteLabel?.apply {
            noteView.visibility = View.VISIBLE
            noteView.gravity = gravity
            noteView.text = text
        } ?: run {
            noteView.visibility = View.GONE
        }

        // Inverted flag: `nonCancelable = true` blocks back-press and outside-touch cancelling,
        // but the buttons still close the dialog through `cancel`.
        dialog.setCancelable(!nonCancelable)

        // Worked example: titles "OK" and "Not now" (max 7) stay in the main row; "Send report"
        // (11) switches both buttons to the middle row.
        val isLongLabel = DialogLayoutHelper.isLongLabel(leftButtonTitle = leftButtonAction.title, rightButtonTitle = rightButtonAction.title)
        // The destructured ids always come from the same row, so the confirm and cancel buttons
        // set below belong to the row being made visible.
        val (layoutId, confirmButtonId, cancelButtonId) = DialogLayoutHelper.getButtonIds(isLongLabel)

        DialogLayoutHelper.applyButtonVisibility(window, layoutId)

        // The left action lands on the row's confirm button and the right action on its cancel
        // button.
        window.findViewById<TextView>(confirmButtonId).apply {
            text = leftButtonAction.title
            setOnClickListener { onLeftButtonClick(leftButtonAction, it) }
        }
        window.findViewById<TextView>(cancelButtonId).apply {
            text = rightButtonAction.title
            setOnClickListener { onRightButtonClick(rightButtonAction, it) }
        }
    }

    /**
     * A single-button variant that reuses the two-button rows. It puts the action on the confirm
     * button and hides the cancel button.
     */
    constructor(
        context: Context,
        title: String,
        messageLabel: LabelStyle? = null,
        extension: ExtensionBody? = null,
        noteLabel: LabelStyle? = null,
        nonCancelable: Boolean,
        middleButtonAction: ButtonAction,
    ) {
        dialog = AlertDialog.Builder(context).create()
        dialog.show()
        val window = dialog.window!!
        window.setContentView(R.layout.tym_alert_dialog)
        window.setLayout(DialogLayoutHelper.getDialogWidth(context), WindowManager.LayoutParams.WRAP_CONTENT)

        window.findViewById<TextView>(R.id.tym_alert_dialog_title).text = title

        messageView = window.findViewById(R.id.tym_alert_dialog_message)
        messageLabel?.apply {
            messageView.visibility = View.VISIBLE
            messageView.gravity = gravity
            messageView.text = text
        } ?: run {
            messageView.visibility = View.GONE
        }

        extension?.apply {
            val extensionTitleView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_title)

            val spannableString = SpannableString(this.title.text)
            spannableString.setSpan(UnderlineSpan(), 0, this.title.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            extensionTitleView.visibility = View.VISIBLE
            extensionTitleView.gravity = this.title.gravity
            extensionTitleView.text = spannableString

            val extensionMessageView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_message)
            extensionMessageView.visibility = View.VISIBLE
            extensionMessageView.gravity = message.gravity
            extensionMessageView.text = message.text
        }

        noteView = window.findViewById(R.id.tym_alert_dialog_note)
        noteLabel?.apply {
            noteView.visibility = View.VISIBLE
            noteView.gravity = gravity
            noteView.text = text
        } ?: run {
            noteView.visibility = View.GONE
        }

        dialog.setCancelable(!nonCancelable)

        // The same title is passed twice, so the row choice depends on that one title reaching 10
        // characters.
        val isLongLabel = DialogLayoutHelper.isLongLabel(leftButtonTitle = middleButtonAction.title, rightButtonTitle = middleButtonAction.title)
        val (layoutId, confirmButtonId, cancelButtonId) = DialogLayoutHelper.getButtonIds(isLongLabel)

        DialogLayoutHelper.applyButtonVisibility(window, layoutId)

        window.findViewById<TextView>(confirmButtonId).apply {
            text = middleButtonAction.title
            setOnClickListener { onMiddleButtonClick(middleButtonAction, it) }
        }
        // Only the row's cancel button is hidden; the row itself stays visible because it holds
        // the confirm button.
        window.findViewById<TextView>(cancelButtonId).visibility = View.GONE
    }

    /**
     * A variant with no buttons. It can only be closed by back press or touching outside (when
     * cancelable), or by calling `dismiss`.
     */
    constructor(
        context: Context,
        title: String,
        messageLabel: LabelStyle? = null,
        extension: ExtensionBody? = null,
        noteLabel: LabelStyle? = null,
        nonCancelable: Boolean,
    ) {
        dialog = AlertDialog.Builder(context).create()
        dialog.show()
        val window = dialog.window!!
        window.setContentView(R.layout.tym_alert_dialog)
        window.setLayout(DialogLayoutHelper.getDialogWidth(context), WindowManager.LayoutParams.WRAP_CONTENT)

        window.findViewById<TextView>(R.id.tym_alert_dialog_title).text = title

        messageView = window.findViewById(R.id.tym_alert_dialog_message)
        messageLabel?.apply {
            messageView.visibility = View.VISIBLE
            messageView.gravity = gravity
            messageView.text = text
        } ?: run {
            messageView.visibility = View.GONE
        }

        extension?.apply {
            val extensionTitleView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_title)

            val spannableString = SpannableString(this.title.text)
            spannableString.setSpan(UnderlineSpan(), 0, this.title.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            extensionTitleView.visibility = View.VISIBLE
            extensionTitleView.gravity = this.title.gravity
            extensionTitleView.text = spannableString

            val extensionMessageView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_message)
            extensionMessageView.visibility = View.VISIBLE
            extensionMessageView.gravity = message.gravity
            extensionMessageView.text = message.text
        }

        noteView = window.findViewById(R.id.tym_alert_dialog_note)
        noteLabel?.apply {
            noteView.visibility = View.VISIBLE
            noteView.gravity = gravity
            noteView.text = text
        } ?: run {
            noteView.visibility = View.GONE
        }

        dialog.setCancelable(!nonCancelable)

        // A null id hides all three button rows.
        DialogLayoutHelper.applyButtonVisibility(window, buttonId = null)
    }

    /**
     * Three-action variant. Every parameter is required here because, unlike the other
     * constructors, it declares no default values.
     */
    constructor(
        context: Context,
        title: String,
        messageLabel: LabelStyle?,
        extension: ExtensionBody?,
        noteLabel: LabelStyle?,
        nonCancelable: Boolean,
        topButtonAction: ButtonAction,
        middleButtonAction: ButtonAction?,
        bottomButtonAction: ButtonAction,
    ) {
        dialog = AlertDialog.Builder(context).create()
        dialog.show()
        val window = dialog.window!!
        window.setContentView(R.layout.tym_alert_dialog)
        window.setLayout(DialogLayoutHelper.getDialogWidth(context), WindowManager.LayoutParams.WRAP_CONTENT)

        window.findViewById<TextView>(R.id.tym_alert_dialog_title).text = title

        messageView = window.findViewById(R.id.tym_alert_dialog_message)
        messageLabel?.apply {
            messageView.visibility = View.VISIBLE
            messageView.gravity = gravity
            messageView.text = text
        } ?: run {
            messageView.visibility = View.GONE
        }

        extension?.apply {
            val extensionTitleView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_title)

            val spannableString = SpannableString(this.title.text)
            spannableString.setSpan(UnderlineSpan(), 0, this.title.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            extensionTitleView.visibility = View.VISIBLE
            extensionTitleView.gravity = this.title.gravity
            extensionTitleView.text = spannableString

            val extensionMessageView = window.findViewById<TextView>(R.id.tym_alert_dialog_extension_message)
            extensionMessageView.visibility = View.VISIBLE
            extensionMessageView.gravity = message.gravity
            extensionMessageView.text = message.text
        }

        noteView = window.findViewById(R.id.tym_alert_dialog_note)
        noteLabel?.apply {
            noteView.visibility = View.VISIBLE
            noteView.gravity = gravity
            noteView.text = text
        } ?: run {
            noteView.visibility = View.GONE
        }

        dialog.setCancelable(!nonCancelable)

        // This variant sets the rows' visibility directly instead of through
        // `applyButtonVisibility`.
        val buttonLayout = window.findViewById<LinearLayout>(R.id.tym_alert_dialog_button_layout)
        buttonLayout.visibility = View.GONE

        val threeButtonsLayout = window.findViewById<LinearLayout>(R.id.tym_alert_dialog_top_bottom_button_layout)
        threeButtonsLayout.visibility = View.VISIBLE

        // The top and bottom buttons sit in the top/bottom row, and each is wired to its own
        // handler.
        window.findViewById<TextView>(R.id.tym_alert_dialog_top_button).apply {
            text = topButtonAction.title
            setOnClickListener { onTopButtonClick(topButtonAction, it) }
        }
        window.findViewById<TextView>(R.id.tym_alert_dialog__bottom_button).apply {
            text = bottomButtonAction.title
            setOnClickListener { onBottomButtonClick(bottomButtonAction, it) }
        }
    }

    /**
     * The dialog is cancelled first, so the callback runs with the dialog already closing and may
     * safely open another one. The top, bottom, left and right handlers follow the same order.
     */
    private fun onMiddleButtonClick(action: ButtonAction, v: View) {
        dialog.cancel()
        action.onClick()
    }

    private fun onTopButtonClick(action: ButtonAction, v: View) {
        dialog.cancel()
        action.onClick()
    }

    private fun onBottomButtonClick(action: ButtonAction, v: View) {
        dialog.cancel()
        action.onClick()
    }

    /**
     * Bound to the confirm button of whichever row `getButtonIds` picked.
     */
    private fun onLeftButtonClick(action: ButtonAction, v: View) {
        dialog.cancel()
        action.onClick()
    }

    /**
     * Bound to the cancel button of whichever row `getButtonIds` picked.
     */
    private fun onRightButtonClick(action: ButtonAction, v: View) {
        dialog.cancel()
        action.onClick()
    }

    /**
     * Calls `cancel` rather than `dismiss` on the dialog, so closing from code goes through the
     * same path as the buttons and the back press.
     */
    fun dismiss() {
        dialog.cancel()
    }

    /**
     * Only the text changes. If the dialog was built with a null `messageLabel`, the view stays
     * `GONE` and the new text is not seen.
     */
    fun setMessage(text: String) {
        messageView.text = text
    }

    /**
     * Like `setMessage`, this leaves visibility alone, so a note hidden at construction stays
     * hidden.
     */
    fun setNote(text: String) {
        noteView.text = text
    }
}
