package `in`.fit4

import android.app.AlarmManager
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = context.getSystemService(AlarmManager::class.java)

    private fun reminderIntent(): Intent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm()!!.operation).savedIntent

    @Test
    fun startSetsReminderAndStartsService() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals("com.ifbd.fuel.DAILY_REMINDER", reminderIntent().action)
        assertEquals(NotificationReceiver::class.java.name, reminderIntent().component!!.className)
        val started = shadowOf(context).nextStartedService
        assertEquals(HealthConnectService::class.java.name, started.component!!.className)
    }
}
