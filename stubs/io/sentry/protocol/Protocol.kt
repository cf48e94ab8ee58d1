// Stands in for library code this project does not hold: the error report's records.
package io.sentry.protocol

/** How an exception was caught. */
class j_2

/** An exception: type q, value r, module s, thread id t, stack trace u, mechanism v. */
class s_2 {
    @JvmField var q: String? = null
    @JvmField var r: String? = null
    @JvmField var s: String? = null
    @JvmField var t: Long? = null
    @JvmField var u: y_2? = null
    @JvmField var v: j_2? = null
}

/** A stack trace of frames q; s tells whether it is a snapshot. */
class y_2(@JvmField val q: List<*>) {
    @JvmField var s: Boolean? = null
}
