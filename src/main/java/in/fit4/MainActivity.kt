/*
 * On creation, arms the next daily reminder alarm and then starts HealthConnectService as a
 * foreground service, without setting any content view.
 */
package `in`.fit4

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.sentry.config.ReminderScheduler

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderScheduler.scheduleDailyReminder(this)
        startForegroundService(Intent(this, HealthConnectService::class.java))
    }
}
