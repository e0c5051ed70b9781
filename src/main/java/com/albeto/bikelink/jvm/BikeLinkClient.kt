package com.albeto.bikelink.jvm

import com.albeto.bikelink.client.LinkClient
import com.albeto.bikelink.identity.IdentityStore
import com.albeto.bikelink.identity.InMemoryIdentityStore
import com.albeto.bikelink.platform.HuidSigner
import com.albeto.bikelink.platform.LinkTransport
import com.albeto.bikelink.platform.MonotonicClock
import com.albeto.bikelink.platform.ServiceDiscovery
import com.albeto.bikelink.platform.WallClock
import com.albeto.bikelink.session.LinkConfig
import com.albeto.bikelink.session.LinkListener
import com.albeto.bikelink.session.LinkState
import com.albeto.bikelink.video.FrameSource

/**
 * The desktop link client, composed over the JVM transport.
 *
 * Wires the JVM adapters to the portable core and hands over a [FrameSource].
 * It stays thin; all policy lives in `com.albeto.bikelink.client`.
 *
 * Every adapter is a constructor parameter defaulting to the JVM implementation,
 * so a caller can override one seam at a time without re-deriving the rest.
 */
class BikeLinkClient(
    config: LinkConfig,
    frameSource: FrameSource,
    listener: LinkListener,
    transport: LinkTransport = JvmSocketTransport(),
    signer: HuidSigner = JvmRsaSigner(),
    wallClock: WallClock = JvmWallClock(),
    identityStore: IdentityStore = InMemoryIdentityStore(),
    discovery: ServiceDiscovery? = null,
    clock: MonotonicClock = JvmMonotonicClock,
    restrictPeersToDash: Boolean = true,
) : AutoCloseable {

    /**
     * All behaviour is delegated to this core client. The thread and peer-address seams are always
     * the JVM objects and cannot be overridden through the constructor.
     */
    private val client = LinkClient(
        config = config,
        frameSource = frameSource,
        listener = listener,
        transport = transport,
        signer = signer,
        wallClock = wallClock,
        identityStore = identityStore,
        discovery = discovery,
        clock = clock,
        restrictPeersToDash = restrictPeersToDash,
        threads = JvmLinkThreads,
        peerAddresses = JvmPeerAddresses,
    )

    /**
     * Read through on every access, so it reflects the core client's current state rather than a
     * snapshot taken at construction.
     */
    val state: LinkState get() = client.state

    /** Start advertising and connecting. */
    fun start() = client.start()

    /** Stop advertising, dropping the current connection. */
    fun stop() = client.stop()

    /** Declare the frame source has a frame ready. */
    fun notifyFrameAvailable() = client.notifyFrameAvailable()

    /**
     * As an AutoCloseable, the client can be scoped with use { }, which calls this close on exit.
     */
    override fun close() = client.close()
}
