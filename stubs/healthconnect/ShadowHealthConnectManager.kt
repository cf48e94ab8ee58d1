// Stands in for the device's Health Connect service, which Robolectric lacks: a shadow of the platform's
// HealthConnectManager that answers reads from records a test puts in [records].
package healthconnect

import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.util.concurrent.Executor

/**
 * Unlike the platform manager, this shadow checks no permission, ignores origin filters, page size
 * and requested ids, and returns every match in one page.
 */
@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
    /** Answers the stored records of the request's type whose time lies in its time range. */
    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        val range = (request as? ReadRecordsRequestUsingFilters<T>)?.timeRangeFilter as? TimeInstantRangeFilter
        val found = records.filterIsInstance(request.recordType).filter {
            val time = (it as? InstantRecord)?.time ?: (it as IntervalRecord).startTime
            range == null || ((range.startTime == null || time >= range.startTime) && (range.endTime == null || time < range.endTime))
        }
        executor.execute { receiver.onResult(ReadRecordsResponse(found, -1)) }
    }

    companion object {
        @JvmField val records = ArrayList<Record>()
    }
}
