// Stands in for library code this project does not hold: the messenger that routes channel messages.
package z3

import java.nio.ByteBuffer

class h {
    @JvmField val a = HashMap<String, I3.d>()

    fun r(channel: String, handler: I3.d?, queue: u2.B_2?) {
        if (handler == null) a.remove(channel) else a[channel] = handler
    }

    fun g(channel: String, message: ByteBuffer?, reply: I3.e_2?) {
        val handler = a[channel]
        if (handler == null) reply?.a(null) else handler.a(message, reply)
    }

    fun a(options: I3.l_2): u2.B_2 = u2.B_2()
}
