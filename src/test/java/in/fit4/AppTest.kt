/*
 * Runs the app's entry points under Robolectric: launching MainActivity, syncing glucose through a
 * shadowed Health Connect, firing the reminder alarm, and boot. Glucose records go into
 * ShadowHealthConnectManager.records, and the service is then created. The read answers off the
 * main thread, so the tests poll for the service's GLUCOSE_UPDATE broadcast. Alarms and
 * notifications are read back through the shadows of AlarmManager and NotificationManager.
 */
package `in`.fit4

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.BloodGlucoseRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.units.BloodGlucose
import android.os.Looper

import healthconnect.ShadowHealthConnectManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

import java.time.Duration
import java.time.Instant
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Reads the intent held by the next alarm's PendingIntent; the !! fails the test when no alarm
     * is set.
     */
    private fun reminderIntent(): Intent = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent

    /**
     * A record from data origin "meter", taken minutesAgo minutes before now, with zero for
     * specimen source, meal relation and meal type.
     */
    private fun glucose(minutesAgo: Long, mmol: Double) = BloodGlucoseRecord.Builder(
        Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName("meter").build()).build(),
        Instant.now().minusSeconds(minutesAgo * 60), 0, BloodGlucose.fromMillimolesPerLiter(mmol), 0, 0,
    ).build()

    /** Creates the service as the host does, with Health Connect on the device or not; returns what it broadcast. */
    private fun sync(healthConnect: Boolean): Pair<HealthConnectService, Double?> {
        // A do-nothing binder under "healthconnect" lets the platform build its
        // HealthConnectManager, whose reads the shadow then answers.
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
        // With false, the service name reads as unavailable, and the service is expected to stop
        // itself.
        ShadowServiceManager.setServiceAvailability("healthconnect", healthConnect)
        val service = Robolectric.buildService(HealthConnectService::class.java).create().get()
        // -1.0 marks an update without a value extra; null means no update came within the wait.
        return service to awaitUpdate()?.getDoubleExtra("value", -1.0)
    }

    /** The client answers on a background thread, then resumes on the main looper: wait up to 2 s for a broadcast. */
    private fun awaitUpdate(): Intent? {
        // lastOrNull takes the newest update, because updates from earlier reads in the same test
        // stay recorded until they are cleared.
        fun update() = shadowOf(context).broadcastIntents.lastOrNull { it.action == "com.ifbd.fuel.GLUCOSE_UPDATE" }
        // 100 rounds of 20 ms: idle() runs what the background read posted to the main looper, and
        // sleep() gives that thread time.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (update() != null) break
            Thread.sleep(20)
        }
        return update()
    }

    /**
     * records is one static list shared by every test, so it is emptied before each test.
     */
    @Before
    fun clearRecords() = ShadowHealthConnectManager.records.clear()

    @Test
    fun startSetsReminderAndStartsService() {
        // setup() drives create, start and resume, so onCreate has both set the alarm and started
        // the service.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals("com.ifbd.fuel.DAILY_REMINDER", reminderIntent().action)
        assertEquals(NotificationReceiver::class.java.name, reminderIntent().component!!.className)
        val started = shadowOf(context).nextStartedService
        assertEquals(HealthConnectService::class.java.name, started.component!!.className)
    }

    @Test
    fun syncBroadcastsNewestGlucoseOfLastHour() {
        // Records from 50 and 10 minutes ago fall in the last hour and the 90-minute one does not;
        // the newest is 7.0 mmol/L.
        ShadowHealthConnectManager.records += listOf(glucose(50, 5.0), glucose(10, 7.0), glucose(90, 9.0))
        val (service, value) = sync(healthConnect = true)

        assertNotNull(shadowOf(service).lastForegroundNotification)
        // 7.0 mmol/L × 18 = 126, so the broadcast value is in mg/dL.
        assertEquals(126.0, value!!, 1e-9)
        assertEquals(context.packageName, awaitUpdate()!!.`package`)

        // It reads again after each interval, as the notification says.
        shadowOf(context).clearBroadcastIntents()
        // Broadcasts were cleared just above, so awaitUpdate waits for the next read; the
        // one-minute-old 6.0 gives 6.0 × 18 = 108.
        ShadowHealthConnectManager.records += glucose(1, 6.0)
        // Moving the main looper's clock on by one interval runs the read the service scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HealthConnectService.SYNC_INTERVAL_MS))
        assertEquals(108.0, awaitUpdate()!!.getDoubleExtra("value", -1.0), 1e-9)
    }

    @Test
    fun syncWithoutRecordOrHealthConnect() {
        val (absent, _) = sync(healthConnect = false)
        assertTrue(shadowOf(absent).isStoppedBySelf)

        ShadowHealthConnectManager.records += glucose(90, 9.0)
        // Only a 90-minute-old record exists: nothing lies in the last hour, so no update is sent,
        // yet the service keeps running.
        val (service, value) = sync(healthConnect = true)
        assertNull(value)
        assertTrue(!shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun firedReminderPostsNotificationAndSetsNextAlarm() {
        io.sentry.config.ReminderScheduler.scheduleDailyReminder(context)
        // fireAlarm sends the alarm's broadcast, and idle() lets the receiver run on the main
        // looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(notifications).getNotification(NotificationReceiver.NOTIFICATION_ID)
        assertEquals("FIT4 Daily Vitals Check 🔥", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Keep your metabolic streak alive! Log your levels to stay connected.", posted.extras.getString(Notification.EXTRA_TEXT))
        // The channel has high importance, and tapping the notification opens MainActivity.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(posted.channelId).importance)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // single(): re-arming reuses the same PendingIntent, so exactly one alarm remains.
        val next = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = next.triggerAtTime }
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY))
        // The next alarm falls at hour 20, between 1 ms and 24 h from now.
        assertTrue(next.triggerAtTime - System.currentTimeMillis() in 1..24 * 3600 * 1000L)
    }

    @Test
    fun otherActionPostsNothing() {
        // An explicit broadcast with another action reaches the receiver but posts nothing and
        // sets no alarm.
        context.sendBroadcast(Intent(context, NotificationReceiver::class.java).setAction("other"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, shadowOf(notifications).size())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun bootSetsReminder() {
        // No receiver is registered here at run time, so a manifest receiver for BOOT_COMPLETED
        // re-arms the reminder.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("com.ifbd.fuel.DAILY_REMINDER", reminderIntent().action)
    }
}
