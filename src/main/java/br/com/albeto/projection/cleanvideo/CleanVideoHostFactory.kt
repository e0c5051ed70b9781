/*
 * Builds a CleanVideoHost for a session, starts it, and only then creates and starts the debug
 * flags that drive it. Any exception during setup is logged and gives null, as does a host that
 * will not start. One elapsed-realtime clock is shared by the overlay, host, dump and flags.
 * navForce links the flags, which write it, to the column overlay, which reads it, and
 * host.onStopping points at the flags' stop so stopping the host also stops them.
 */
package br.com.albeto.projection.cleanvideo

import android.content.Context
import android.os.SystemClock

import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.dash.DashStore
import br.com.albeto.projection.session.EncodedVideoDump
import br.com.albeto.projection.session.ProjectionSessionContext

import com.albeto.videohost.android.AppVideoHost

import java.util.concurrent.atomic.AtomicReference

/**
 * Assembles the host compositor stack for a projection session.
 */
object CleanVideoHostFactory {

    fun start(
        context: Context,
        log: (String) -> Unit,
        session: ProjectionSessionContext,
    ): CleanVideoHost? {
        return try {
        val app = context.applicationContext
        // Elapsed realtime keeps counting through sleep and is not moved by wall-clock changes.
        val nowMs: () -> Long = { SystemClock.elapsedRealtime() }

        val videoSettings = AppVideoHostSettings(DashStore.get(app))
        // Set by the debug flags, read by the column overlay; null until set.
        val navForce = AtomicReference<Boolean?>(null)
        // The overlay reads navForce on each call, so later flag changes take effect.
        val overlay = ColumnOverlay(session.link, nowMs) { navForce.get() }

        // The dump is built lazily, and HomeTestFlags.current is read only when the host first
        // asks for it.
        val host = CleanVideoHost(
            log = log,
            session = session,
            settings = videoSettings,
            overlay = overlay,
            nowMs = nowMs,
            startDump = {
                EncodedVideoDump.startIfAsked(
                    app.filesDir, HomeTestFlags.current, log, nowMs)
            },
        ) { config, listener ->
            val parts = AppVideoHost.create(config, listener)
            // The supplier reads inputSurface each time it is called rather than once here.
            HostParts(parts.host) { parts.inputSurface }
        }

        // A failed start returns before any debug flags are built.
        if (!host.start()) {
            log(CleanVideoLog.setupFailed("the compositor did not start"))
            return null
        }

        val flags = CleanVideoDebugFlags(
            filesDir = app.filesDir,
            flags = HomeTestFlags.current,
            log = log,
            link = session.link,
            video = host,
            settings = videoSettings,
            navForce = navForce,
            nowMs = nowMs,
        )
        host.onStopping = flags::stop
        flags.start()
        host
    } catch (e: Exception) {
        // An exception with no message logs only its class name and a colon.
        log(CleanVideoLog.setupFailed("${e::class.java.simpleName}: ${e.message ?: ""}"))
        null
    }
    }
}
