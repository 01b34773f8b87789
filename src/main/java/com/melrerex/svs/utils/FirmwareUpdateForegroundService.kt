/*
 * Runs an Android foreground service that shows one ongoing notification tracking a firmware
 * update. Callers drive it with start intents. The preparing action shows an indeterminate bar,
 * the updating action shows a percentage, and the successful action shows the final text. onCreate
 * gets the NotificationManager and creates the low-importance channel before any onStartCommand
 * runs, so every notification is posted to an existing channel. Only the preparing action calls
 * startForeground, so it has to be the first intent for the service to run in the foreground.
 */
package com.melrerex.svs.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.melrerex.svs.R

class FirmwareUpdateForegroundService : Service() {
    companion object {
        /**
         * All three states share this ID, so each notify replaces the one visible notification
         * instead of adding another.
         */
        private const val NOTIFICATION_ID = 15
        private const val CHANNEL_ID = "SVS_FIRMWARE_UPDATE_FOREGROUND_SERVICE"
        private const val CHANNEL_NAME = "SVS OTA"
        private const val ACTION_UPDATING = "ACTION_UPDATING"
        private const val ACTION_UPDATE_SUCCESSFUL = "ACTION_UPDATE_SUCCESSFUL"
        private const val ACTION_PREPARING_UPDATE = "ACTION_PREPARING_UPDATE"

        private const val EXTRA_IS_SUPPORT_AUTO_TESTING = "EXTRA_IS_SUPPORT_AUTO_TESTING"
        private const val EXTRA_PROGRESS = "EXTRA_PROGRESS"
    }

    /**
     * This is set in onCreate, and every show method uses it, so none of them may run before
     * onCreate.
     */
    private lateinit var notificationManager: NotificationManager

    /**
     * This is the shared base for every state: ongoing so the user cannot swipe it away, low
     * priority, and titled with the channel name.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.main_nav_logo)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(CHANNEL_NAME)
    }

    /**
     * The channel ID must match the one used in createNotificationBuilder, or the notifications
     * are posted to a channel that does not exist.
     */
    private fun createNotificationChannel() {
        val notificationChannel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun showPreparingNotification() {
        val notification = createNotificationBuilder()
            .setContentText("Preparing Update")
            .setProgress(0, 0, true)
            .build()
        // This is the only startForeground call; it promotes the service and posts the
        // indeterminate bar in one step.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * For a progress of 40, the text reads "UPDATING: 40%" and the bar fills 40 of 100.
     */
    private fun showUpdatingNotification(progress: Int) {
        val notification = createNotificationBuilder()
            .setContentText("UPDATING: $progress%")
            .setProgress(100, progress, false)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun showUpdateSuccessfulNotification(supportAutoTesting: Boolean) {
        val notification = createNotificationBuilder()
            .setContentText("UPDATE SUCCESSFUL")
            .setProgress(0, 0, true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
        // stopForeground(STOP_FOREGROUND_DETACH) leaves the success notification visible after the service stops;
        // with auto testing the service keeps running.
        if (!supportAutoTesting) { //just stop service when not support auto testing
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes the notification if the service is still in the foreground, for example
        // when it is destroyed mid-update or while kept running for auto testing.
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Unknown actions fall through with no effect.
            when (intent.action) {
                ACTION_PREPARING_UPDATE -> showPreparingNotification()
                ACTION_UPDATING -> {
                    // A missing extra shows 0%.
                    val progress = intent.getIntExtra(EXTRA_PROGRESS, 0)
                    showUpdatingNotification(progress)
                }
                ACTION_UPDATE_SUCCESSFUL -> {
                    // A missing extra counts as no auto testing, so the service stops once success
                    // is shown.
                    val supportAutoTesting = intent.getBooleanExtra(EXTRA_IS_SUPPORT_AUTO_TESTING, false)
                    showUpdateSuccessfulNotification(supportAutoTesting)
                }
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the let
        // block skips.
        return START_STICKY
    }
}
