// Stands in for library code this project does not hold: capture request options.
package r

import android.hardware.camera2.CaptureRequest

object a_2 {
    @JvmStatic
    fun v(key: CaptureRequest.Key<*>): F.c_2 = F.c_2("camera2.captureRequest.option." + key.name)
}
