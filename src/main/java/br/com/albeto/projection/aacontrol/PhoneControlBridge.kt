package br.com.albeto.projection.aacontrol

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Base64
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.session.ProjectionSessions
import br.com.albeto.projection.video.CanvasCapture
import br.com.albeto.projection.video.DashOverlay
import java.io.ByteArrayOutputStream

/**
 * The wiring for remote phone control: one [PhoneControl] in the
 * process, fed by the current projection session's link, the dash log,
 * the uptime clock and the live speed.
 */
object PhoneControlBridge {

    /** The process-wide controller. */
    @JvmStatic
    val control: PhoneControl = PhoneControl(
        link = { ProjectionSessions.current?.link },
        log = { DashLogWriter.log(it) },
        nowMs = { SystemClock.elapsedRealtime() },
        speedKmh = { DashOverlay.currentSpeedKmh() },
    )

    /** Encodes a captured frame as a JPEG, base64 without line breaks. */
    @JvmStatic
    fun jpegBase64(capture: CanvasCapture): String {
        // createBitmap copies w*h ARGB ints from pixels, so the array must hold at least that
        // many.
        val bitmap = Bitmap.createBitmap(capture.pixels, capture.w, capture.h, Bitmap.Config.ARGB_8888)
        return try {
            // 64 KiB is only the starting capacity; the stream grows for larger frames.
            val out = ByteArrayOutputStream(64 * 1024)
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            // The bitmap never leaves this method, so it is recycled here even when compress or
            // encode throws.
            bitmap.recycle()
        }
    }

    /**
     * On the 0..100 JPEG quality scale.
     */
    private const val JPEG_QUALITY = 60
}
