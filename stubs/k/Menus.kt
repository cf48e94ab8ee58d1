// Stands in for library code this project does not hold: menus of a cascading popup.
package k

import android.os.Handler
import android.os.Looper

/** A menu: a tells whether it is closed, b holds the item it opened. */
class j_2 {
    @JvmField var a = false
    @JvmField var b: k_2? = null
}

class k_2

/** A shown menu b. */
class f_2(@JvmField val b: j_2)

/** A cascading popup: v posts on the main thread, x holds the shown menus in order. */
class g_2 {
    @JvmField val v = Handler(Looper.getMainLooper())
    @JvmField val x = ArrayList<f_2>()
}

/** Posted on hover: closes the next shown menu, if any, and opens the item in its menu. */
class e_2(
    listener: l.j0_2,
    private val next: f_2?,
    private val item: k_2,
    private val menu: j_2,
    kind: Int,
) : Runnable {
    override fun run() {
        next?.b?.a = true
        menu.b = item
    }
}
