/*
 * Checks L0_2, one class whose constructors each take a number and a collaborator and whose
 * methods act on what it wraps. The wrapped items are error records, text layouts, child bounds,
 * consent strings, analytics sessions, camera setup, future callbacks, menu hover, profile-install
 * results and message channels. Each test builds L0_2 around a stub or a real Android object under
 * Robolectric. It then checks the figures L0_2 derives, or what it wrote into the stub's fields.
 */
package io.sentry

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.os.Process
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.profileinstaller.ProfileInstallReceiver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

import java.io.IOException
import java.nio.ByteBuffer
import java.time.Duration
import java.util.EnumMap
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class L0_2Test {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The layout is 1000 pixels wide, so the short test strings break only at their newlines.
     */
    private fun layout(text: CharSequence) = StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 1000).build()

    @Test
    fun exceptionRecord() {
        val mechanism = io.sentry.protocol.j_2()
        // u fills the record from the throwable: its simple class name, message and package, then
        // the thread id, the frames with the snapshot flag, and the mechanism as given.
        val record = L0_2.u(IllegalStateException("boom"), mechanism, 7L, listOf("frame"), true)
        assertEquals("IllegalStateException", record.q)
        assertEquals("boom", record.r)
        assertEquals("java.lang", record.s)
        assertEquals(7L, record.t)
        assertSame(mechanism, record.v)
        assertEquals(listOf("frame"), record.u!!.q)
        assertEquals(true, record.u!!.s)

        // Empty frames give no stack trace at all.
        assertNull(L0_2.u(IllegalStateException(), null, null, emptyList<Any>(), true).u)
        // A false snapshot flag is stored as null, not false.
        assertNull(L0_2.u(IllegalStateException(), null, null, listOf("frame"), false).u!!.s)
    }

    @Test
    fun completeGroups() {
        // 5 and 2 give 2, rounding down rather than up.
        assertEquals(2, L0_2.v(5, 2))
    }

    @Test
    fun textLayoutFigures() {
        val text = layout("ab\ncd")
        val lines = L0_2(0, text)
        assertEquals(2, lines.f())
        assertEquals(3, lines.d(1))
        assertEquals(2, lines.j(0))
        assertEquals(text.getLineBottom(0), lines.l(1))
        assertEquals(text.getLineBottom(1), lines.t(1))
        assertEquals(0, lines.q(1))
        // Offset 4 is the "d" after "c", so its x matches the layout's primary horizontal and lies
        // past 0.
        assertEquals(text.getPrimaryHorizontal(4), lines.m(1, 4), 0f)
        assertTrue(lines.m(1, 4) > 0f)
    }

    @Test
    fun textColourOfLongestSpan() {
        val spanned = SpannableString("abcdefgh")
        spanned.setSpan(ForegroundColorSpan(0x10112233), 0, 2, 0)
        spanned.setSpan(ForegroundColorSpan(0x20445566), 2, 6, 0)
        spanned.setSpan(ForegroundColorSpan(0x30778899), 4, 8, 0)
        // Spans 2–6 and 4–8 are both 4 long, longer than 0–2; the earlier of the tie wins and its
        // alpha is forced to ff, giving 0xff445566.
        assertEquals(0xff445566.toInt(), L0_2(0, layout(spanned)).h())
        assertNull(L0_2(0, layout("plain")).h())
    }

    @Test
    fun childBounds() {
        val parent = FrameLayout(context)
        parent.setPadding(0, 5, 0, 7)
        val child = View(context)
        parent.addView(child)
        parent.layout(0, 0, 100, 100)
        child.layoutParams = z1.u_2(10, 10).apply {
            a.set(0, 2, 0, 3)
            topMargin = 4
            bottomMargin = 6
        }
        child.layout(0, 20, 10, 40)

        val bounds = L0_2(0, z1.t_2(parent))
        // Bottom 40 + inset 3 + margin 6 = 49; top 20 − inset 2 − margin 4 = 14; height 100 −
        // bottom padding 7 = 93; D() is the top padding, 5.
        assertEquals(49, bounds.I(child))
        assertEquals(14, bounds.s(child))
        assertEquals(93, bounds.n())
        assertEquals(5, bounds.D())
        assertSame(child, bounds.B(0))
    }

    @Test
    fun consentStates() {
        val consents = L0_2(10)
        // A '1' is followed by one character per consent type, AD_STORAGE first, with '-' for
        // unset.
        assertEquals("1--", consents.toString())
        // Codes 0 and -20 give API ('a'), 30 gives initialization, -10 manifest and -30 TCF; any
        // other code, such as 5, resets the type to unset.
        for ((code, char) in listOf(0 to 'a', -20 to 'a', 30 to 'i', -10 to 'm', -30 to 't', 5 to '-')) {
            consents.F(u2.C0.ANALYTICS_STORAGE, code)
            assertEquals("1-$char", consents.toString())
        }

        val source = EnumMap<u2.C0, u2.i_2>(u2.C0::class.java)
        source[u2.C0.AD_STORAGE] = u2.i_2.MANIFEST
        val copy = L0_2(source)
        source[u2.C0.AD_STORAGE] = u2.i_2.TCF
        // The map was copied when the copy was built, so the later TCF change to the source leaves
        // AD_STORAGE as manifest ('m').
        assertEquals("1m-", copy.toString())
    }

    @Test
    fun analyticsSession() {
        val host = u2.q0(u2.F0_2())
        val session = L0_2(u2.v1_2(host))
        val start = 1_700_000_123_456L
        session.E(start, 5L)
        // The session id is the start time in whole seconds, 1_700_000_123_456 ms / 1000. It is
        // set as the "_sid" property and sent with the "_s" event, and the pending-session flag is
        // cleared.
        assertEquals(1_700_000_123L, host.C.a["_sid"])
        assertEquals(1_700_000_123L, host.C.b.single().second.getLong("_sid"))
        assertEquals("_s", host.C.b.single().first)
        assertFalse(host.u.B.a())

        session.E(start + 60_000L, 5L)
        // One minute later is within the 30-minute timeout, so no new session starts.
        assertEquals(1, host.C.b.size)
        host.u.L.b("referrer")
        // 31 more minutes exceed the timeout whether counted from the first or second call: a new
        // "_s" plus a "_ssr" carrying the stored referrer as "_ffr".
        session.E(start + 60_000L + 31 * 60_000L, 5L)
        assertEquals(listOf("_s", "_s", "_ssr"), host.C.b.map { it.first })
        assertEquals("referrer", host.C.b.last().second.getString("_ffr"))

        val off = u2.q0(u2.F0_2()).apply { b = false }
        L0_2(u2.v1_2(off)).E(start, 5L)
        assertTrue(off.C.b.isEmpty())
    }

    @Test
    fun analyticsForegroundAndLogging() {
        val activities = shadowOf(context.getSystemService(ActivityManager::class.java))
        // Importance 400 is cached and 100 is foreground; A() starts a session only in the
        // foreground.
        for (importance in listOf(400, 100)) {
            activities.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().also { it.pid = Process.myPid(); it.importance = importance }))
            val host = u2.q0(u2.F0_2())
            L0_2(u2.v1_2(host)).A()
            assertEquals(importance == 100, host.C.a.containsKey("_sid"))
        }

        val host = u2.q0(u2.F0_2())
        assertFalse(L0_2(host, u2.F0_2()).C())
        // C() turns true only once the logger's tag, "FA", is loggable at DEBUG.
        ShadowLog.setLoggable(host.v.G(), Log.DEBUG)
        assertTrue(L0_2(host, u2.F0_2()).C())
    }

    @Test
    fun cameraSetUp() {
        val filters = L0_2(20)
        // w adds a camera filter holding the lens facing; -1 is refused with the message checked
        // below.
        filters.w(1)
        assertEquals(1, (filters.delegate as Set<*>).map { (it as F.t0_2).a }.single())
        assertEquals("The specified lens facing is invalid.", assertThrows(IllegalArgumentException::class.java) { filters.w(-1) }.message)

        val options = L0_2(8)
        options.x(CaptureRequest.CONTROL_AE_MODE, 3)
        // x stores the value under the option named after the capture request key, read back
        // through z().
        assertEquals(3, options.z().a[r.a_2.v(CaptureRequest.CONTROL_AE_MODE)])

        assertFalse(L0_2(B0.v_2(emptyList())).y())
        // With the torch quirk, y() is true only when the camera lists AE mode 2, auto flash; {1,
        // 5} lacks it.
        for ((modes, torch) in listOf(intArrayOf(1, 5) to false, intArrayOf(1, 2) to true)) {
            val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(camera).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, modes)
            val quirks = B0.v_2(listOf(androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk(camera)))
            assertEquals(torch, L0_2(quirks).y())
        }
    }

    @Test
    fun failureCallbacks() {
        // Every failure stops the surface opener. States 3, 4 and 5 (OPENING, OPENED and CLOSED by
        // s.z_2's names) move to 7, RELEASED, and the others stay as they are.
        for (state in 0..7) {
            val session = s.m0(state)
            L0_2(9, session).b(RuntimeException())
            assertTrue(session.d_2.a)
            assertEquals(if (state + 1 in 4..6) 7 else state, session.j)
        }
        val opening = s.m0(3)
        // A cancellation, and then a success, leave an opening session's state unchanged.
        L0_2(9, opening).b(CancellationException())
        assertEquals(3, opening.j)
        L0_2(9, opening).onSuccess(null)
        assertEquals(3, opening.j)

        val surface = z.V_2()
        L0_2(0, surface).b(RuntimeException())
        assertTrue(surface.a)
    }

    @Test
    fun menuHover() {
        val popup = k.g_2()
        val first = k.j_2()
        val second = k.j_2()
        popup.x += listOf(k.f_2(first), k.f_2(second))
        val item = k.k_2()
        val hover = L0_2(0, popup)
        val looper = shadowOf(Looper.getMainLooper())

        hover.c(first, item)
        // The hover runs after 200 ms: at 199 ms nothing has happened, then first opens the item
        // and the next shown menu, second, closes.
        looper.idleFor(Duration.ofMillis(199))
        assertNull(first.b)
        looper.idleFor(Duration.ofMillis(1))
        assertSame(item, first.b)
        assertTrue(second.a)

        hover.c(second, item)
        // k cancels the open that c just posted, so after 500 ms second still holds no item.
        hover.k(second, item)
        looper.idleFor(Duration.ofMillis(500))
        assertNull(second.b)
        val unknown = k.j_2()
        // A menu that is not among the popup's shown menus posts nothing.
        hover.c(unknown, item)
        looper.idleFor(Duration.ofMillis(500))
        assertNull(unknown.b)
    }

    @Test
    fun profileInstallDiagnostics() {
        val receiver = object : ProfileInstallReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // Each call sets the ordered broadcast's result code, so the last one, 7, reaches
                // the final receiver.
                L0_2(0, this).e(12, null)
                L0_2(0, this).e(7, IOException("disk"))
            }
        }
        context.registerReceiver(receiver, IntentFilter("install"), Context.RECEIVER_EXPORTED)
        var code = 0
        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                code = resultCode
            }
        }
        context.sendOrderedBroadcast(Intent("install"), null, result, null, 0, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, code)

        L0_2(0, receiver).p()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Code 12 is logged at debug and code 7 as an error named RESULT_IO_EXCEPTION with its
        // exception; p() adds a debug line.
        assertEquals(listOf(Log.DEBUG, Log.ERROR, Log.DEBUG), logs.map { it.type })
        assertEquals(listOf("", "RESULT_IO_EXCEPTION", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertEquals("disk", logs[1].throwable.message)
    }

    @Test
    fun messageChannel() {
        val channel = L0_2(0, z3.h())
        val received = ArrayList<ByteBuffer?>()
        val handler = I3.d { message, reply ->
            received += message
            reply?.a(ByteBuffer.wrap(byteArrayOf(2)))
        }
        // i registers the handler on "one", and r registers it on "two" with no task queue.
        channel.i("one", handler)
        channel.r("two", handler, null)
        var answer: ByteBuffer? = null
        val message = ByteBuffer.wrap(byteArrayOf(1))

        // g passes a reply that the handler answers with byte 2; o sends the same message with no
        // reply.
        channel.g("one", message) { answer = it }
        channel.o("two", message)
        assertEquals(listOf(message, message), received)
        assertEquals(2.toByte(), answer!!.get(0))

        // With no handler on "none", the reply is still called, with null, which overwrites the
        // earlier answer.
        channel.g("none", message) { answer = it }
        assertNull(answer)
        assertNotNull(channel.a(I3.l_2()))
    }
}
