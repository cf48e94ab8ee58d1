// Stands in for library code this project does not hold: a camera capture session.
package s

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata

object p {
    /** [aeMode] when the camera lists it, else CONTROL_AE_MODE_ON. */
    @JvmStatic
    fun v(characteristics: CameraCharacteristics, aeMode: Int): Int {
        val modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: IntArray(0)
        return if (aeMode in modes) aeMode else CameraMetadata.CONTROL_AE_MODE_ON
    }
}

/** The session's states, numbered from 1 by h() and named by j(). */
object z_2 {
    private val names = arrayOf("UNINITIALIZED", "INITIALIZED", "GET_SURFACE", "OPENING", "OPENED", "CLOSED", "RELEASING", "RELEASED")

    @JvmStatic
    fun h(state: Int): Int = state + 1

    @JvmStatic
    fun j(state: Int): String = names[state]
}

/** Opens the session's surfaces; a tells whether it was stopped. */
class o0 {
    @JvmField var a = false

    fun p() {
        a = true
    }
}

class m0(@JvmField var j: Int) {
    @JvmField val a_3 = Any()
    @JvmField val d_2 = o0()

    /** Finishes closing: the session is released. */
    fun e() {
        j = 7
    }
}
