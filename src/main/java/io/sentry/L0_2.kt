/*
 * An integer kind fixed at construction picks which of several unrelated roles an instance plays,
 * and delegate holds the single object that role works on. The roles include building an exception
 * record from a Throwable, reporting profile install results, forwarding message channels, reading
 * text Layout metrics, recording per-type consent values, starting and timing sessions, and
 * collecting camera options. Constructors with a typed argument set kind themselves, while the
 * int-only constructor builds a fresh delegate through initialDelegate. Each overridden method
 * casts delegate to the type its role expects, so a method called on an instance of another kind
 * fails with a ClassCastException.
 */
package io.sentry

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Layout
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.SparseIntArray
import android.view.View

import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk
import androidx.profileinstaller.ProfileInstallReceiver

import java.io.Serializable
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.EnumMap
import java.util.LinkedHashSet
import java.util.Objects
import java.util.concurrent.CancellationException

/**
 * One class serves several unrelated roles: kind picks the role, and delegate holds the object whose
 * type depends on kind, so each method casts delegate to the type its role stored.
 */
class L0_2 :
    io.sentry.android.replay.util.d,
    l.j0_2,
    l.l_2,
    z.C_2,
    J.c_2,
    x1.b_2,
    z1.M_2,
    I3.f_2 {
    /**
     * Role selector read by b(), toString() and the constructors; it is fixed for the object's
     * lifetime.
     */
    @JvmField
    val kind: Int

    /**
     * The object for the current role, such as a Layout, an EnumMap, a LinkedHashSet, a tracker or
     * a quirk; its type is known only through kind.
     */
    @JvmField
    val delegate: Any?

    constructor(kind: Int, delegate: Any?) {
        // The general constructor trusts the caller to pair kind with a delegate of the matching
        // type.
        this.kind = kind
        this.delegate = delegate
    }

    constructor(service: Service) {
        // Only the application context is stored, not the Service passed in.
        kind = 14
        d2.z_2.g(service)
        val applicationContext: Context = service.applicationContext
        d2.z_2.g(applicationContext)
        delegate = applicationContext
    }

    constructor(host: u2.q0, config: u2.F0_2) {
        kind = 12
        // Only host is kept; config is not stored.
        delegate = host
    }

    constructor(tracker: u2.v1_2?) {
        kind = 13
        Objects.requireNonNull(tracker)
        delegate = tracker
    }

    /**
     * The incoming map is copied into a new EnumMap, so later H() writes do not change the
     * caller's map.
     */
    constructor(map: EnumMap<u2.C0, u2.i_2>) {
        kind = 10
        val consents = EnumMap<u2.C0, u2.i_2>(u2.C0::class.java)
        delegate = consents
        consents.putAll(map)
    }

    constructor(list: List<*>?) {
        kind = 2
        // A null list becomes an empty one, and the copy keeps the caller's later changes out of
        // this object.
        val source: List<*> = list ?: ArrayList<Any?>(0)
        delegate = ArrayList(source)
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kinds 8, 10, 15, 20 and 22 get a role-specific empty container or lookup; every other
        // kind gets the default wrapper.
        delegate = initialDelegate(kind)
    }

    constructor(quirks: B0.v_2) {
        kind = 16
        // A camera without the quirk stores null, and y() treats null as "no torch needed".
        delegate = quirks.i(TorchFlashRequiredFor3aUpdateQuirk::class.java)
    }

    companion object {
        private fun initialDelegate(kind: Int): Any? = when (kind) {
            8    -> F.x0_2.w()
            10   -> EnumMap<u2.C0, u2.i_2>(u2.C0::class.java)
            15   -> v.a_2.a.i(ExtraCroppingQuirk::class.java)
            20   -> LinkedHashSet<Any?>()
            22   -> SparseIntArray()
            else -> io.sentry.util.c_2(c1.b_2(20))
        }

        @JvmStatic
        fun u(
            throwable: Throwable,
            mechanism: io.sentry.protocol.j_2?,
            threadId: Long?,
            frames: List<*>?,
            snapshot: Boolean,
        ): io.sentry.protocol.s_2 {
            // For a class in the default package, getPackage() can be null; then the full class
            // name is kept and s stays null.
            val pkg = throwable.javaClass.getPackage()
            var name = throwable.javaClass.name
            val exception = io.sentry.protocol.s_2()
            val message: String? = throwable.message
            // For example, java.lang.IllegalStateException in package java.lang becomes
            // IllegalStateException, and a nested class keeps its Outer$Inner form.
            if (pkg != null) name = name.replace(pkg.name + ".", "")
            val packageName: String? = pkg?.name
            // A null or empty frame list leaves u unset, so no stack trace object is attached and
            // snapshot is ignored.
            if (frames != null && frames.isNotEmpty()) {
                val stackTrace = io.sentry.protocol.y_2(frames)
                if (snapshot) stackTrace.s = true
                exception.u = stackTrace
            }
            exception.t = threadId
            exception.q = name
            exception.v = mechanism
            exception.s = packageName
            exception.r = message
            return exception
        }

        /**
         * Counts the complete groups of [groupSize] items that fit into [count] items.
         */
        @JvmStatic
        fun v(
            count: Int,
            groupSize: Int,
        ): Int {
            // currentSize counts items in the open group; it resets when a group fills.
            var currentSize = 0
            var groups = 0

            // Trace for count 5, groupSize 2: groups close at the 2nd and 4th items, so the loop
            // ends with groups 2 and currentSize 1, and the result is 2.
            for (i in 0..<count) {
                currentSize++
                if (currentSize == groupSize) {
                    groups++
                    currentSize = 0
                } else if (currentSize > groupSize) {
                    groups++
                    currentSize = 1
                }
            }

            // With a positive groupSize, currentSize always stays below groupSize, so this adds
            // one only when groupSize is zero or less; then the result is count + 1, which is 1
            // even for count 0.
            return if (currentSize + 1 > groupSize) groups + 1 else groups
        }
    }

    /**
     * Kind 9 treats the failure as a capture-session open failure; every other kind closes the
     * delegate.
     */
    override fun b(t: Throwable) {
        when (kind) {
            9    -> {
                val session = delegate as s.m0
                // The lock on session.a_3 keeps the state read and the e() call together.
                synchronized(session.a_3) {
                    session.d_2.p()
                    val state = s.z_2.h(session.j)
                    // A CancellationException is not treated as an open failure here, so it is
                    // neither logged nor passed to e(), whatever the state.
                    if ((state == 4 || state == 5 || state == 6) && t !is CancellationException) {
                        com.google.android.gms.internal.auth.p.U(
                            "CaptureSession",
                            "Opening session with fail " + s.z_2.j(session.j),
                            t,
                        )

                        session.e()
                    }
                }
            }

            else -> {
                (delegate as z.V_2).close()
            }
        }
    }

    override fun onSuccess(result: Any?) {
        result as Void?
    }

    /**
     * Called when an item is entered: every pending callback is cleared, then the next popup entry
     * is scheduled after a 200 ms delay.
     */
    override fun c(
        menu: k.j_2,
        item: k.k_2,
    ) {
        val popup = delegate as k.g_2
        val handler: Handler = popup.v
        // This clears callbacks for every menu before the search, so they are removed even when
        // the menu is not found.
        handler.removeCallbacksAndMessages(null)
        val items = popup.x
        val size = items.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            // The match uses identity (===), not equals, on each entry's b.
            if (menu === items[index].b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val next: k.f_2? = if (index < items.size) items[index] else null
        val runnable = k.e_2(this, next, item, menu, 0)
        val time = SystemClock.uptimeMillis() + 200L
        // Posting with menu as the token lets k() cancel just this menu's pending callback.
        popup.v.postAtTime(runnable, menu, time)
    }

    override fun k(
        menu: k.j_2,
        item: k.k_2,
    ) {
        (delegate as k.g_2).v.removeCallbacksAndMessages(menu)
    }

    override fun e(
        resultCode: Int,
        ex: Serializable?,
    ) {
        // Codes outside the table, such as 9, are logged as an empty message.
        val diagnostic = when (resultCode) {
            1    -> "RESULT_INSTALL_SUCCESS"
            2    -> "RESULT_ALREADY_INSTALLED"
            3    -> "RESULT_UNSUPPORTED_ART_VERSION"
            4    -> "RESULT_NOT_WRITABLE"
            5    -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6    -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7    -> "RESULT_IO_EXCEPTION"
            8    -> "RESULT_PARSE_EXCEPTION"
            10   -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11   -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Failures are logged as errors together with their cause.
        when (resultCode) {
            6,
            7,
            8,
            -> {
                // ex is cast to Throwable, so a non-null Serializable that is not a Throwable
                // would throw here.
                Log.e("ProfileInstaller", diagnostic, ex as Throwable?)
            }

            else -> {
                Log.d("ProfileInstaller", diagnostic)
            }
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Only logs; this path has no result code to forward.
     */
    override fun p() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Same as r() with no task queue.
     */
    override fun i(
        channel: String,
        handler: I3.d,
    ) {
        (delegate as z3.h).r(channel, handler, null)
    }

    override fun g(
        channel: String,
        buffer: ByteBuffer?,
        reply: I3.e_2?,
    ) {
        (delegate as z3.h).g(channel, buffer, reply)
    }

    /**
     * Sends without a reply callback.
     */
    override fun o(
        channel: String,
        buffer: ByteBuffer?,
    ) {
        (delegate as z3.h).g(channel, buffer, null)
    }

    override fun a(options: I3.l_2): u2.B_2? = (delegate as z3.h).a(options)

    override fun r(
        channel: String,
        handler: I3.d,
        taskQueue: u2.B_2?,
    ) {
        (delegate as z3.h).r(channel, handler, taskQueue)
    }

    override fun q(line: Int): Int = (delegate as Layout).getEllipsisCount(line)

    /**
     * line is ignored; the position comes only from the character offset.
     */
    override fun m(
        line: Int,
        offset: Int,
    ): Float = (delegate as Layout).getPrimaryHorizontal(offset)

    override fun l(line: Int): Int = (delegate as Layout).getLineTop(line)

    override fun t(line: Int): Int = (delegate as Layout).getLineBottom(line)

    override fun j(line: Int): Int = (delegate as Layout).getLineVisibleEnd(line)

    override fun f(): Int = (delegate as Layout).lineCount

    override fun d(line: Int): Int = (delegate as Layout).getLineStart(line)

    /**
     * Returns the color of the longest ForegroundColorSpan, or null when the text has no spans or
     * is not Spanned.
     */
    override fun h(): Int? {
        val layout = delegate as Layout
        if (layout.text !is android.text.Spanned) return null

        val spans =
            (
                layout.text as android.text.Spanned
            ).getSpans(
                0,
                layout.text.length,
                android.text.style.ForegroundColorSpan::class.java,
            )

        var bestColor: Int? = null
        var maxSeenLength = Int.MIN_VALUE
        for (span in spans) {
            val start = (layout.text as android.text.Spanned).getSpanStart(span)
            val end = (layout.text as android.text.Spanned).getSpanEnd(span)
            // Spans whose start or end is -1 are skipped.
            if (start != -1 && end != -1) {
                val length = end - start
                // The strict comparison means that, among spans of equal length, the first one
                // returned keeps the color.
                if (length > maxSeenLength) {
                    bestColor = span.foregroundColor
                    maxSeenLength = length
                }
            }
        }
        // Force the color to be fully opaque
        return bestColor?.or(0xff000000.toInt())
    }

    /**
     * Bottom edge including the extra inset in params.a and the bottom margin, for example bottom
     * 100, inset 4 and margin 8 give 112.
     */
    override fun I(view: View): Int {
        val params = view.layoutParams as z1.u_2
        return view.bottom + params.a.bottom + params.bottomMargin
    }

    /**
     * Mirrors I(): the top edge minus the top inset and the top margin.
     */
    override fun s(view: View): Int {
        val params = view.layoutParams as z1.u_2
        return view.top - params.a.top - params.topMargin
    }

    override fun n(): Int {
        val manager = delegate as z1.t_2
        return manager.g - manager.r()
    }

    override fun D(): Int {
        return (delegate as z1.t_2).u()
    }

    override fun B(index: Int): View? {
        return (delegate as z1.t_2).o(index)
    }

    /**
     * Checks whether a session should start when the app is found to be running.
     */
    fun A() {
        val tracker = delegate as u2.v1_2
        tracker.w()
        val host = tracker.q
        val settings = host.u
        u2.q0.f(settings)
        // A new session is considered only when F reports true for the current time.
        if (settings.F(System.currentTimeMillis())) {
            val currentSettings = host.u
            u2.q0.f(currentSettings)
            currentSettings.B.b(true)
            val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(runningAppProcessInfo)
            // A new session starts here only while the app is in the foreground.
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val logger = host.v
                u2.q0.i(logger)
                logger.D.a("Detected application was in foreground")
                val currentTimeMillis = System.currentTimeMillis()
                // The realtime timestamp is taken only when flag e1 is enabled; otherwise 0 is
                // passed on to G().
                val elapsedRealtime: Long =
                    if (host.t.H(null, u2.E_2.e1)) {
                        SystemClock.elapsedRealtime()
                    } else {
                        0L
                    }
                G(currentTimeMillis, elapsedRealtime)
            }
        }
    }

    /**
     * The debug level is checked against the tag that logger.G() returns.
     */
    fun C(): Boolean {
        val logger = (delegate as u2.q0).v
        u2.q0.i(logger)
        return Log.isLoggable(logger.G(), Log.DEBUG)
    }

    /**
     * Only kind 10 has a custom form: a leading 1, then one q character per u2.C0 value in
     * declaration order.
     */
    override fun toString(): String = when (kind) {
        10   -> {
            StringBuilder("1").apply {
                for (type in u2.C0.values()) {
                    @Suppress("UNCHECKED_CAST")
                    val status = (delegate as EnumMap<u2.C0, u2.i_2>)[type] ?: u2.i_2.UNSET
                    append(status.q)
                }
            }.toString()
        }

        else -> super.toString()
    }

    /**
     * Records activity at currentTimeMs and starts a session if the B flag is set.
     */
    fun E(
        currentTimeMs: Long,
        timestamp: Long,
    ) {
        val tracker = delegate as u2.v1_2
        tracker.w()
        tracker.A()
        val host = tracker.q
        val settings = host.u
        u2.q0.f(settings)
        val expired = settings.F(currentTimeMs)
        val currentSettings = host.u
        // When F reports true, B is set, and E then starts a session, because it runs
        // B.b(true) just before B.a() is checked.
        if (expired) {
            u2.q0.f(currentSettings)
            currentSettings.B.b(true)
            // host.q().B() runs only on the expired path, before the new time is stored.
            host.q().B()
        }

        u2.q0.f(currentSettings)
        // The activity time is stored on every call, whether or not the expiry check passed.
        currentSettings.F.b(currentTimeMs)
        if (currentSettings.B.a()) {
            G(currentTimeMs, timestamp)
        }
    }

    /**
     * Maps a numeric source code to a status; for example, -10 gives MANIFEST, both 0 and -20 give
     * API, and codes such as 5 give UNSET.
     */
    fun F(
        type: u2.C0,
        code: Int,
    ) {
        H(
            type,
            when (code) {
                0    -> u2.i_2.API
                30   -> u2.i_2.INITIALIZATION
                -10  -> u2.i_2.MANIFEST
                -20  -> u2.i_2.API
                -30  -> u2.i_2.TCF
                else -> u2.i_2.UNSET
            },
        )
    }

    /**
     * Does nothing unless host.a() is true.
     */
    fun G(
        currentTimeMs: Long,
        timestamp: Long,
    ) {
        val tracker = delegate as u2.v1_2
        tracker.w()
        val host = tracker.q
        if (host.a()) {
            val settings = host.u
            u2.q0.f(settings)
            settings.F.b(currentTimeMs)
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val logger = host.v
            u2.q0.i(logger)
            logger.D.b(elapsedRealtime, "Session started, time")
            // The session id is the time in whole seconds, with the remainder dropped; for
            // example, 12_345_678 ms gives 12_345.
            val sessionId: Long = currentTimeMs / 1000L
            val events = host.C
            u2.q0.h(events)
            events.H(currentTimeMs, sessionId, "auto", "_sid")
            u2.q0.f(settings)
            settings.G.b(sessionId)
            // Clearing B means a later E() call starts no new session until B is set to true
            // again.
            settings.B.b(false)
            val bundle = Bundle()
            bundle.putLong("_sid", sessionId)
            u2.q0.h(events)
            events.E(
                currentTimeMs,
                timestamp,
                bundle,
                "auto",
                "_s",
            )
            val string: String? = settings.L.b()
            // The _ssr event is sent only when L holds a non-empty string.
            if (!TextUtils.isEmpty(string)) {
                val bundle2 = Bundle()
                bundle2.putString("_ffr", string)
                u2.q0.h(events)
                events.E(
                    currentTimeMs,
                    timestamp,
                    bundle2,
                    "auto",
                    "_ssr",
                )
            }
        }
    }

    /**
     * Overwrites any earlier status for the same type.
     */
    fun H(
        type: u2.C0,
        status: u2.i_2,
    ) {
        @Suppress("UNCHECKED_CAST")
        (delegate as EnumMap<u2.C0, u2.i_2>)[type] = status
    }

    /**
     * A facing of -1 is rejected by the check before the value is wrapped.
     */
    fun w(facing: Int) {
        k2.a_2.w(
            "The specified lens facing is invalid.",
            facing != -1,
        )
        // The LinkedHashSet keeps insertion order for the facings it holds.
        @Suppress("UNCHECKED_CAST")
        (delegate as LinkedHashSet<F.t0_2>).add(
            F.t0_2(facing),
        )
    }

    fun <ValueT> x(
        key: CaptureRequest.Key<ValueT>,
        value: ValueT,
    ) {
        // Every option added this way uses REQUIRED priority.
        val priority = F.Z_2.REQUIRED
        val option = r.a_2.v(key)
        (delegate as F.x0_2).y(option, priority, value)
    }

    /**
     * Decides whether torch mode is used for 3A updates; this needs the kind 16 delegate, which
     * may be null.
     */
    fun y(): Boolean {
        var result = false
        val quirk = delegate as TorchFlashRequiredFor3aUpdateQuirk?
        if (quirk != null) {
            val flag: Int =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    0
                } else if (
                    s.p.v(quirk.a, CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH) ==
                    CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH
                ) {
                    1
                } else {
                    0
                }
            // true only when the quirk exists and s.p.v() gives back another mode than ON_EXTERNAL_FLASH.
            if (flag == 0) {
                result = true
            }
        }
        // The decision is logged on every call, including when the quirk is absent.
        com.google.android.gms.internal.auth.p.h("UseFlashModeTorchFor3aUpdate", "shouldUseFlashModeTorch: $result")
        return result
    }

    /**
     * Returns the options object built for kind 8 and filled by x().
     */
    override fun z(): F.x0_2 = delegate as F.x0_2
}
