/*
 * Handles two broadcasts: after boot it only restores the reminder schedule, and for the daily
 * reminder action it posts a high-importance notification and then schedules the next one. On the
 * reminder path, the channel is created first, then a tap intent that opens MainActivity is built,
 * then the notification is posted under a fixed id. Any other action is ignored.
 */
package `in`.fit4

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import io.sentry.config.ReminderScheduler

class NotificationReceiver : BroadcastReceiver() {
    companion object {
        const val REQUEST_CODE = 0
        /**
         * A fixed id means each new reminder replaces an earlier one that is still showing,
         * instead of stacking.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "daily_reminder_channel"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // On boot no notification is shown; only the schedule is restored.
            ReminderScheduler.scheduleDailyReminder(context)
            return
        }

        if (action != "com.ifbd.fuel.DAILY_REMINDER") return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Register High Priority Channel
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Daily Retention Reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Urges users to check their metabolic health and preserve their streak"
            enableLights(true)
            lightColor = 0xFF00E5FF.toInt()
            enableVibration(true)
            // Wait 0 ms, vibrate 250 ms, pause 200 ms, then vibrate 250 ms again.
            vibrationPattern = longArrayOf(0, 250, 200, 250)
            
            // Notification event audio usage for the notification channel
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build()
            setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
        }
        // Once a channel exists, later calls do not change its importance, sound or vibration, so
        // changing those needs a new CHANNEL_ID.
        notificationManager.createNotificationChannel(channel)

        // Tap Action: Open MainActivity
        val appIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // drops the task's existing activities before opening it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // reminder; FLAG_IMMUTABLE stops the intent from being changed by whoever sends it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build the reminder notification
        val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
            setContentTitle("FIT4 Daily Vitals Check 🔥")
            setContentText("Keep your metabolic streak alive! Log your levels to stay connected.")
            setSmallIcon(android.R.drawable.ic_dialog_info)
            setColor(0xFF00E5FF.toInt())
            setAutoCancel(true)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setContentIntent(pendingIntent)
            setDefaults(
                NotificationCompat.DEFAULT_SOUND or
                NotificationCompat.DEFAULT_VIBRATE
            )
            
            setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))
            setVibrate(longArrayOf(0, 250, 200, 250))
            setCategory(NotificationCompat.CATEGORY_REMINDER)
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build())

        // Each delivered reminder schedules the next, so the daily chain keeps going only as long
        // as each one arrives.
        ReminderScheduler.scheduleDailyReminder(context)
    }
}
