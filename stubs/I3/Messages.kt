// Stands in for library code this project does not hold: a binary message channel.
package I3

import java.nio.ByteBuffer

interface f_2 {
    fun i(channel: String, handler: d)
    fun g(channel: String, buffer: ByteBuffer?, reply: e_2?)
    fun o(channel: String, buffer: ByteBuffer?)
    fun a(options: l_2): u2.B_2?
    fun r(channel: String, handler: d, taskQueue: u2.B_2?)
}

/** Handles a message sent on a channel; the reply, when given, is passed the answer. */
fun interface d {
    fun a(message: ByteBuffer?, reply: e_2?)
}

/** Takes the answer to a message. */
fun interface e_2 {
    fun a(reply: ByteBuffer?)
}

/** Options of a task queue. */
class l_2
