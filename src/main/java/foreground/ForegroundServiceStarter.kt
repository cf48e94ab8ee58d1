/*
 * Puts a running service in the foreground under notification id 1, typed as data sync;
 * ServiceCompat drops the type on older Android versions.
 */
package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

import androidx.core.app.ServiceCompat

object ForegroundServiceStarter {
    fun start(service: Service, notification: Notification) {
        ServiceCompat.startForeground(service, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
