package app.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melrerex.svs.MainActivity
import com.melrerex.svs.R

object OtaNotificationHelper {

    /**
     * Builds a PendingIntent to open the main activity when the notification is tapped.
     */
    private fun createContentIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Android 12+ requires FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT keeps reusing the single
        // PendingIntent with request code 0.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            (PendingIntent.FLAG_IMMUTABLE
                    or PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    /**
     * This value is shared by all calls, and showNotification resets it. A progress update
     * with the same value and text as the last one shown is skipped.
     */
    private var lastProgress: Int? = null
    private var lastText: String? = null

    /**
     * Builds a base NotificationCompat builder with shared properties.
     * When progress is provided, sets a determinate progress bar.
     */
    private fun buildProgressBuilder(
        context: Context,
        title: String,
        text: String,
        progress: Int? = null
    ): NotificationCompat.Builder {
        val contentIntent = createContentIntent(context)

        // This channel id must match the one in createChannel. On Android 8+, a notification
        // posted to a channel that does not exist is not shown.
        return NotificationCompat.Builder(context, "DFU_CHANNEL")
            .setContentTitle("SVS OTA")
            .setContentText(text)
            .setSmallIcon(R.drawable.main_nav_logo)
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .setDefaults(0)
            .apply {
                if (progress != null) {
                    // The progress bar has a maximum of 100, so progress is a percentage.
                    setProgress(100, progress, false)
                }
            }
    }

    /**
     * Creates a system Notification object for the given text.
     */
    fun createNotification(context: Context, text: String): Notification {
        return buildProgressBuilder(context, "SVS OTA", text).build()
    }
    // 创建通知渠道（只做一次就行）
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            "DFU_CHANNEL",
            "SVS OTA",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Sound, vibration and light settings take effect only when the channel is first
            // created. Calling this again does not change them on an existing channel.
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            vibrationPattern = longArrayOf(0L)
        }
        val nm = context.getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    fun showNotification(context: Context, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Id 15 is also used by showProgress, so each of these notifications replaces the other.
        lastProgress = null
        nm?.notify(15, createNotification(context, text))
    }

    /**
     * Shows or updates the notification with a determinate progress bar.
     * Only posts if [progress] or [text] differs from the last shown value.
     */
    fun showProgress(context: Context, text: String, progress: Int) {
        if (lastProgress == progress && lastText == text){ return}
        lastProgress = progress
        lastText = text
        val nm = context.getSystemService(NotificationManager::class.java)
        val notification = buildProgressBuilder(context, "SVS OTA", text, progress).build()
        nm?.notify(15, notification)
    }
}
