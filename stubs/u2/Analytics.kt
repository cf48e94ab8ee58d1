// Stands in for library code this project does not hold: analytics consent, sessions and task queues.
package u2

import android.os.Bundle
import android.os.SystemClock
import android.util.Log

/** A task queue. */
class B_2

enum class C0 { AD_STORAGE, ANALYTICS_STORAGE }

/** Where a consent came from, written as the character q. */
enum class i_2(@JvmField val q: Char) { UNSET('-'), API('a'), INITIALIZATION('i'), MANIFEST('m'), TCF('t') }

/** A flag whose value is a unless the config overrides it. */
class E_2(@JvmField val a: Boolean) {
    companion object {
        @JvmField val e1 = E_2(true)
    }
}

/** The config: nothing overrides a flag here. */
class F0_2 {
    fun H(packageName: String?, flag: E_2): Boolean = flag.a
}

/** A stored value: a() and b() read it, b(value) writes it. */
class O_2<T>(private var c: T) {
    fun a(): T = c

    fun b(): T = c

    fun b(value: T) {
        c = value
    }
}

/** Settings: B a new session is pending, F last activity time, G session id, L the stored "_ffr" value. */
class P_2 {
    @JvmField val B = O_2(false)
    @JvmField val F = O_2(0L)
    @JvmField val G = O_2(0L)
    @JvmField val L = O_2<String?>(null)

    /** Whether the session timed out: more than 30 minutes since the last activity. */
    fun F(nowMs: Long): Boolean = nowMs - F.a() > 30 * 60 * 1000L
}

/** The logger, writing under the tag G(); D is its debug channel. */
class R_2(private val tag: String) {
    @JvmField val D = S_2(tag)

    fun G(): String = tag
}

class S_2(private val tag: String) {
    fun a(message: String) {
        Log.d(tag, message)
    }

    fun b(value: Any?, message: String) {
        Log.d(tag, "$message: $value")
    }
}

/** Events: user properties kept in a, logged events (name and parameters) in b. */
class T_2 {
    @JvmField val a = HashMap<String, Any?>()
    @JvmField val b = ArrayList<Pair<String, Bundle>>()

    fun H(timeMs: Long, value: Any?, origin: String, name: String) {
        a[name] = value
    }

    fun E(timeMs: Long, elapsed: Long, params: Bundle, origin: String, name: String) {
        b.add(name to params)
    }
}

/** Counts the engagement time since a; B() restarts it. */
class U_2 {
    @JvmField var a = SystemClock.elapsedRealtime()

    fun B() {
        a = SystemClock.elapsedRealtime()
    }
}

/** The analytics host: settings u, logger v, events C, config t; b tells whether collection is on. */
class q0(@JvmField val t: F0_2) {
    @JvmField val u = P_2()
    @JvmField val v = R_2("FA")
    @JvmField val C = T_2()
    @JvmField var b = true
    private val engagement = U_2()

    fun a(): Boolean = b

    fun q(): U_2 = engagement

    companion object {
        @JvmStatic
        fun f(settings: P_2?) = check(settings != null) { "Settings not created" }

        @JvmStatic
        fun i(logger: R_2?) = check(logger != null) { "Logger not created" }

        @JvmStatic
        fun h(events: T_2?) = check(events != null) { "Events not created" }
    }
}

/** The session tracker of host q, used on the thread that made it. */
class v1_2(@JvmField val q: q0) {
    private val thread = Thread.currentThread()

    fun w() = check(Thread.currentThread() === thread) { "Not on the tracker's thread" }

    fun A() = q0.f(q.u)
}
