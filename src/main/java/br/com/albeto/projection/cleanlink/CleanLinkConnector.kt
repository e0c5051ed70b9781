package br.com.albeto.projection.cleanlink

import android.content.Context
import android.net.Network
import android.os.Build
import android.os.SystemClock

import br.com.albeto.projection.cleanhost.AppHost
import br.com.albeto.projection.cleanhost.HostLinkTransport
import br.com.albeto.projection.cleanhost.LockedDiscovery
import br.com.albeto.projection.cleanlink.CleanLinkLog.TAG
import br.com.albeto.projection.cleanvideo.CleanEncodedVideo
import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.dash.ConnectorListener
import br.com.albeto.projection.dash.ConnectorPlugin
import br.com.albeto.projection.dash.DashConnector
import br.com.albeto.projection.dash.DashStore
import br.com.albeto.projection.session.ProjectionSessionContext

import com.albeto.bikelink.control.PhoneProfile
import com.albeto.bikelink.jvm.FileIdentityStore
import com.albeto.bikelink.jvm.MdnsDiscovery
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.ServiceDiscovery
import com.albeto.bikelink.session.LinkConfig
import com.albeto.dashprofiles.DashDescription

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.UUID

/**
 * [DashConnector] for the carbit protocol: wires a [CleanLinkRunner] to the bike network
 * of the running projection.
 *
 * [start] builds the link config, identity store, video source, events and the transport
 * and discovery bound to the bike network, then starts the runner. [stop] is idempotent.
 */
class CleanLinkConnector(
    context: Context,
    private val log: (String) -> Unit,
    private val session: ProjectionSessionContext,
) : DashConnector {

    private val app = context.applicationContext
    private val lock = Any()
    @Volatile private var runner: CleanLinkRunner? = null

    override val protocol: String get() = PROTOCOL

    override fun start(network: Network, dash: DashDescription, listener: ConnectorListener) {
        synchronized(lock) {
            // Repeated starts are ignored. The runner field is only written while holding the
            // lock.
            if (runner != null) return // already running
            val wiring = hostWiring()
            if (wiring == null) {
                // no projection network to bind the link to
                log("$TAG no bike network of a running projection: the link was not started")
                return
            }
            val phone = PhoneProfile(
                vendor = Build.BRAND.orEmpty(),
                model = Build.MODEL.orEmpty(),
                os = Build.VERSION.SDK_INT.toString(),
                uniqueId = UUID.randomUUID().toString(),
            )
            val baseConfig = LinkConfig(
                phone = phone,
                wantTouch = ActiveDash.spec.touchScreen,
            )
            // point the link at the .1 host of the bike network when the local address gives one
            // (or at the dash host setting, when one is set)
            val config = (dashHost ?: dashHostOn(wiring.localAddress))?.let { baseConfig.copy(dashHost = it) } ?: baseConfig

            // Null when the pipeline is not encoded video. In that case no frame-source factory is
            // passed and the events get false.
            val clean = session.link.pipeline as? CleanEncodedVideo
            runner = CleanLinkRunner(
                config = config,
                transport = wiring.transport,
                discovery = wiring.discovery,
                identityStore = FileIdentityStore(File(app.filesDir, IDENTITY_FILE).toPath()),
                video = PipelineVideo(session.link),
                events = AppDashEvents(app, log, session, listener, clean != null, { DashStore.get(app) }),
                log = log,
                officialAppName = dash.officialAppName,
                listenFailure = wiring.listenFailure,
                nowMs = { SystemClock.elapsedRealtime() }, // steady clock: immune to wall-clock jumps
                // with an encoded-video pipeline, frames go through HostFrameSource
                sourceFactory = clean?.let { video ->
                    LinkFrameSourceFactory { outgoing, onCanvas, nowMs ->
                        HostFrameSource(video, outgoing, onCanvas, nowMs)
                    }
                },
            ).also { it.start() }
        }
    }

    /** The cleanhost seams as the engine's link seams, bound to the projection's network. */
    private fun hostWiring(): Wiring? {
        val network = AppHost.network ?: return null
        val sockets = network.sockets(HostLinkTransport.ERRORS)
        val bindTarget = network.localAddress()
        val transport = HostLinkTransport(sockets)
        val discovery = MdnsDiscovery(
            bindTarget,
            configureSocket = { socket ->
                try {
                    sockets.bindDatagramSocket(socket)
                } catch (e: Exception) {
                    // Any failure from the datagram binder is rethrown as IOException, with the
                    // original kept as its cause.
                    throw IOException(e.message, e)
                }
            },
        )
        return Wiring(
            transport = transport,
            discovery = LockedDiscovery(network.discoveryLock, discovery),
            localAddress = bindTarget,
            listenFailure = { transport.lastListenFailure },
        )
    }

    private class Wiring(
        val transport: LinkTransport,
        val discovery: ServiceDiscovery,
        val localAddress: InetAddress?,
        val listenFailure: () -> ListenFailure?,
    )

    override fun stop() {
        /**
         * The runner is taken out under the lock but stopped outside it, so a slow stop never
         * holds the lock. A second stop finds null and returns.
         */
        val r = synchronized(lock) { runner.also { runner = null } } ?: return
        try {
            r.stop()
        } catch (e: Exception) { // device-log the fault, never crash the invoking thread
            log("$TAG failed to stop the link: $e")
        }
    }

    /**
     * These reads skip the lock. A null runner reads as idle, with no connections and no reconnect
     * state.
     */
    override val isStreaming: Boolean get() = runner?.isStreaming == true
    override val activeConnections: Int get() = runner?.activeConnections ?: 0
    override val reconnecting: Boolean get() = runner?.reconnecting == true
    override val reconnectExhausted: Boolean get() = runner?.reconnectExhausted == true
    /**
     * With no runner, Long.MAX_VALUE reads as no frame ever sent.
     */
    override fun msSinceLastFrame(): Long = runner?.msSinceLastFrame() ?: Long.MAX_VALUE

    companion object {
        const val PROTOCOL = "carbit"
        const val IDENTITY_FILE = "bike-link-identity.properties"

        /**
         * The dash's address when set: `-Dalbeto.dash.host=127.0.0.1` points the link at a dash
         * stand-in on loopback. Null keeps the bike network's `.1`, else LinkConfig's default.
         */
        @Volatile
        var dashHost: String? = System.getProperty("albeto.dash.host")

        /** The connector registration. */
        val PLUGIN = ConnectorPlugin(PROTOCOL) { ctx, log, session ->
            CleanLinkConnector(ctx, log, session)
        }
    }
}
