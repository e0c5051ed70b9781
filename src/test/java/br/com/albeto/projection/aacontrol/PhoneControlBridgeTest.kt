/*
 * Drives PhoneControlBridge's shared control against a live ProjectionSessionContext.
 * LinkSessionEvents attaches input sinks that record what reaches Android Auto, and a fake video
 * host supplies the canvas picture and the touch mapping. Refusals are walked in order: no
 * session, focus mode, touch mode, then motion.
 */
package br.com.albeto.projection.aacontrol

import android.util.Base64
import android.view.Surface
import br.com.albeto.aacontrol.PhoneControlKey
import br.com.albeto.aacontrol.PhoneControlRefusal
import br.com.albeto.projection.cleanaa.CleanAaInput
import br.com.albeto.projection.cleanaa.LinkSessionEvents
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.projection.session.ProjectionSessions
import br.com.albeto.projection.session.VideoHostHandle
import br.com.albeto.projection.video.CanvasCapture
import br.com.albeto.projection.video.DashOverlay
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Phone remote control through the current session as the projection wires it: the link's
 * sinks (attached by the AA session events), its video host for pictures and touch mapping.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneControlBridgeTest {

    /**
     * A single shared instance; it is closed in finally so no state carries into other tests.
     */
    private val control = PhoneControlBridge.control
    private val input = ArrayList<String>()

    /** A 64×32 canvas whose left 48 columns show the phone's picture. */
    private class Host : VideoHostHandle {
        // Answers at once with a solid 64×32 canvas, so the picture callback runs synchronously
        // and jpeg is set before it is checked.
        override fun requestCanvasCapture(cb: (CanvasCapture?) -> Unit) =
            cb(CanvasCapture(IntArray(64 * 32) { 0xFF336699.toInt() }, 64, 32, 16))
        // Columns 48 and beyond map to nothing, which the bridge reports as OUTSIDE.
        override fun mapBikeTouchToSource(cx: Int, cy: Int): Pair<Int, Int>? = if (cx < 48) cx to cy else null
        override fun requestKeyframe(reason: String) {}
        override fun configureBikeCanvas(w: Int, h: Int) {}
        override fun refreshScreenMargins() {}
        override fun reapplySessionConfig() {}
        override fun recreateEncoder(cause: String) = false
        override fun msEncoderSilent() = 0L
        override fun hasBikeCanvas() = true
        override fun decoderInputSurface(): Surface? = null
        override fun onBikeDataStart() {}
        override fun stop() {}
        override fun pollFrame(timeoutMs: Long): ByteArray? = null
    }

    @Test
    fun answersPictureKeysTouchAndStatus() {
        assertFalse(control.status().projecting)
        assertEquals(PhoneControlRefusal.NO_SESSION, control.key(PhoneControlKey.BACK))
        val session = ProjectionSessionContext()
        ProjectionSessions.begin(session)
        try {
            session.link.pipeline = Host()
            // The margins lambda gives a 10-column side margin. After sessionStarted, the status
            // reports a ready session with focus input.
            LinkSessionEvents(session.link, margins = { 10 to 0 }).sessionStarted(object : CleanAaInput {
                override fun night(isNight: Boolean) {}
                override fun key(keyCode: Int) { input += "key $keyCode" }
                override fun scroll(delta: Int) { input += "scroll $delta" }
                override fun touch(action: Int, pointerId: Int, x: Int, y: Int) { input += "touch $action $x,$y" }
            })
            control.status().let { assertTrue(it.projecting && it.sessionReady && !it.touch && !it.moving) }

            var jpeg: ByteArray? = null
            control.picture { capture, error ->
                assertNull(error)
                // The capture comes back through the callback with no error; it is encoded to
                // base64 JPEG and decoded again here.
                jpeg = Base64.decode(PhoneControlBridge.jpegBase64(capture!!), Base64.NO_WRAP)
            }
            // The JPEG markers 0xFF 0xD8 are -1 and -40 as signed Kotlin bytes.
            assertArrayEquals(byteArrayOf(-1, -40), jpeg!!.copyOf(2)) // JPEG start of image

            // Focus mode: keys reach Android Auto, taps are refused.
            assertNull(control.key(PhoneControlKey.SELECT))
            // With touch not announced, SELECT and NEXT go through as key 23 and scroll 1, as the
            // input list below shows.
            assertNull(control.key(PhoneControlKey.NEXT))
            assertEquals(PhoneControlRefusal.NO_TOUCH, control.touch(PhoneControl.ACTION_DOWN, 0.5, 0.5))
            // Touch mode: focus keys are refused, a tap lands on the frame past the side margin.
            session.link.touchAnnounced = true
            assertEquals(PhoneControlRefusal.NO_FOCUS, control.key(PhoneControlKey.UP))
            // The expected x of 37 is the 10-column margin plus half of the remaining 54 columns;
            // y is half of 32, so 16.
            assertNull(control.touch(PhoneControl.ACTION_DOWN, 0.5, 0.5))
            assertNull(control.touch(PhoneControl.ACTION_UP, 0.5, 0.5))
            // 0.9 across comes to about 10 + 0.9 × 54 ≈ 58, past column 48, so the host maps it to
            // nothing.
            assertEquals(PhoneControlRefusal.OUTSIDE, control.touch(PhoneControl.ACTION_DOWN, 0.9, 0.5))
            assertEquals(listOf("key 23", "scroll 1", "touch 0 37,16", "touch 1 37,16"), input)

            // Riding: everything is refused.
            DashOverlay.update(3f, 40f)
            assertEquals(PhoneControlRefusal.MOVING, control.key(PhoneControlKey.BACK))
            assertTrue(control.status().moving)
        } finally {
            // The overlay, the control and the session registry outlive the test, so they are
            // reset even when an assertion fails.
            DashOverlay.clear()
            control.close()
            ProjectionSessions.end(session)
        }
    }
}
