/*
 * Runs as a foreground service that polls Health Connect for blood glucose readings and broadcasts
 * the newest one in mg/dL to receivers inside this app's own package. onCreate must first put the
 * service in the foreground, then get the client and start a loop in lifecycleScope; if either
 * step throws, the service stops itself. Each Service callback forwards to the
 * ServiceLifecycleDispatcher before super, and that drives the Lifecycle, so the polling coroutine
 * is cancelled when the service is destroyed.
 */
package `in`.fit4

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.lifecycleScope

import foreground.ForegroundServiceStarter

import java.time.Instant

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HealthConnectService : Service(), LifecycleOwner {
    
    /**
     * Turns Service callbacks into Lifecycle events; every override must call it before super, or
     * lifecycleScope will not see the state change.
     */
    private val lifecycleDispatcher = ServiceLifecycleDispatcher(this) 
    /**
     * Stays null until getOrCreate succeeds in onCreate; while it is null, broadcastLatestGlucose
     * returns without reading anything.
     */
    private var client: HealthConnectClient? = null

    override val lifecycle: Lifecycle
        get() = lifecycleDispatcher.lifecycle

    @Suppress("DEPRECATION")
    override fun onStart(intent: Intent?, startId: Int) {
        lifecycleDispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    override fun onCreate() {
        // অফিসিয়াল ডিসপ্যাচার ব্যবহার করে লাইফসাইকেল ক্রিয়েট করা হলো
        lifecycleDispatcher.onServicePreSuperOnCreate()
        super.onCreate()
        
        try {
            // On API 34 and above the start goes through ForegroundServiceStarter; below that,
            // startForeground is called directly with notification id 1.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundServiceStarter.start(this, createNotification())
            } else {
                startForeground(1, createNotification())
            }
        } catch (e: Exception) {
            // If going to the foreground fails, the service stops and returns before any client is
            // created or polling begins.
            stopSelf()
            return
        }
        
        try {
            client = HealthConnectClient.getOrCreate(this)
            startCollecting()
        } catch (e: Exception) {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        lifecycleDispatcher.onServicePreSuperOnBind()
        // Binding is not supported, so the service can only be started, but the dispatcher still
        // records the bind event.
        return null
    }

    override fun onDestroy() {
        // Dispatching destroy here cancels lifecycleScope, which is the only thing that ends the
        // endless loop in startCollecting.
        lifecycleDispatcher.onServicePreSuperOnDestroy()
        super.onDestroy()
    }

    private fun createNotification(): Notification {
        val channelId = "health_sync_channel"
        val channel = NotificationChannel(channelId, "Health Data Sync", NotificationManager.IMPORTANCE_LOW)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Fuel Health Sync")
            .setContentText("Monitoring glucose levels in real-time...")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .build()
    }

    private fun startCollecting() {
        lifecycleScope.launch {
            // The first read happens at once, then one every SYNC_INTERVAL_MS (60 000 ms, so once
            // a minute), until lifecycleScope is cancelled.
            while (true) {
                broadcastLatestGlucose()
                delay(SYNC_INTERVAL_MS)
            }
        }
    }

    private suspend fun broadcastLatestGlucose() {
        try {
            val client = client ?: return
            val now = Instant.now()
            // Reads only the last 3600 seconds: a read at 12:00:00 sees only records after
            // 11:00:00, so if nothing is newer than an hour, nothing is broadcast.
            val response = client.readRecords(ReadRecordsRequest(BloodGlucoseRecord::class, TimeRangeFilter.after(now.minusSeconds(3600))))
            response.records.let { glucoseList ->
                if (glucoseList.isNotEmpty()) {
                    // The newest record is chosen by its time rather than by its position in the
                    // response.
                    val latest = glucoseList.maxByOrNull { it.time }
                    if (latest != null) {
                        // mg/dL রূপান্তর সূত্র
                        val mgdl = latest.level.inMilligramsPerDeciliter
                        
                        // ব্রডকাস্ট ইন্টেন্ট প্রেরণ
                        val intent = Intent("com.ifbd.fuel.GLUCOSE_UPDATE").apply {
                            // Restricting the broadcast to this package keeps it from reaching
                            // receivers in other apps.
                            setPackage(packageName)
                            putExtra("value", mgdl)
                        }
                        sendBroadcast(intent)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the loop ends on destroy; without this, the catch below
            // would swallow it and the loop would keep running.
            throw e
        } catch (e: Exception) {
            // Any other failure is only logged, and the loop tries again on the next interval.
            Log.w("HealthConnectService", "Health Connect data read failed", e)
        }
    }

    companion object {
        const val SYNC_INTERVAL_MS = 60_000L
    }
}
