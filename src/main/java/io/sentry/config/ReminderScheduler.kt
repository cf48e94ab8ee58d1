/*
 * Arms one wake-up alarm that broadcasts the daily-reminder action to NotificationReceiver at the
 * next 20:00 local time. The alarm does not repeat, so it has to be set again for each day;
 * AppTest sees it re-armed after an alarm fires and after boot.
 */
package io.sentry.config

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import `in`.fit4.NotificationReceiver

import java.util.Calendar

object ReminderScheduler {
    const val REMINDER_HOUR = 20

    fun scheduleDailyReminder(context: Context) {
        val intent = Intent(context, NotificationReceiver::class.java).setAction("com.ifbd.fuel.DAILY_REMINDER")
        // The same component, action and request code on every call yield the same PendingIntent,
        // so set() replaces the earlier alarm rather than adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            NotificationReceiver.REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The next time the clock shows REMINDER_HOUR: today if it is still ahead, else tomorrow
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, REMINDER_HOUR)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // At exactly 20:00:00.000 the target equals now, and <= moves it to tomorrow.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // set() is inexact: the system may deliver somewhat later, and RTC_WAKEUP wakes the device
        // at that wall-clock time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.timeInMillis, pendingIntent)
    }
}
