package br.com.albeto.projection.cleanaa

import br.com.albeto.projection.session.AaSessionConfig
import com.albeto.aareceiver.HeadUnitIdentity
import com.albeto.aareceiver.InputConfig
import com.albeto.aareceiver.ProtocolTimings
import com.albeto.aareceiver.ReceiverConfig
import com.albeto.aareceiver.ReconnectTimings
import com.albeto.aareceiver.SensorConfig
import com.albeto.aareceiver.StalePictureConfig
import com.albeto.aareceiver.TlsConfig
import com.albeto.aareceiver.TouchScreenSize
import com.albeto.aareceiver.VideoConfig
import com.albeto.aareceiver.VideoResolution

/**
 * Builds the receiver's configuration from the app's session config
 * and head unit identity.
 */
object CleanAaAnnouncement {

    /**
     * Protocol timers: the receiver's defaults (15 s idle, a ping every 2 s, 60 s of idle
     * allowed until the first ping is answered) are the values this app wants.
     */
    val TIMINGS = ProtocolTimings()

    /** The stale-picture watchdog, enabled. */
    val STALE_PICTURE = StalePictureConfig(
        enabled = true,
        silenceMs = 20_000,
        aliveWithinMs = 6_000,
        asksBeforeCycle = 2,
        minCycleSpacingMs = 120_000,
    )

    /** 20 fast dial retries; the receiver never gives up after them, it slows down. */
    val RECONNECT = ReconnectTimings(
        refusedFastAttempts = 20,
    )

    /** The resolution matching the coded size, or null if none does. */
    fun resolutionFor(width: Int, height: Int): VideoResolution? =
        VideoResolution.entries.firstOrNull { it.width == width && it.height == height }

    /**
     * Throws IllegalArgumentException when no VideoResolution matches the coded width and height
     * exactly. The nearest size is never tried. Margins land in 0..size-1: a width margin of 900
     * on an 800-wide frame becomes 799, and -5 becomes 0. dpi passes through unchanged.
     */
    fun video(session: AaSessionConfig): VideoConfig {
        val frame = session.video
        val resolution = requireNotNull(resolutionFor(frame.width, frame.height)) {
            "no coded frame of ${frame.width}x${frame.height}"
        }
        // Margins are clamped to stay inside the resolution.
        return VideoConfig(
            resolution = resolution,
            marginWidth = session.contentMargins.width.coerceIn(0, resolution.width - 1),
            marginHeight = session.contentMargins.height.coerceIn(0, resolution.height - 1),
            density = frame.dpi,
        )
    }

    fun identity(identity: AaIdentity) = HeadUnitIdentity(
        vehicleMake = identity.make,
        vehicleModel = identity.model,
        vehicleYear = identity.year,
        vehicleId = identity.vehicleId,
        headUnitMake = identity.headUnitMake,
        headUnitModel = identity.headUnitModel,
        softwareBuild = identity.headUnitSoftwareBuild,
        softwareVersion = identity.headUnitSoftwareVersion,
        displayName = identity.displayName,
    )

    fun receiverConfig(
        session: AaSessionConfig,
        identity: AaIdentity,
        touchScreen: Boolean,
        night: Boolean,
        tls: TlsConfig,
    ): ReceiverConfig {
        // Built once, so the touch size below always matches the announced resolution.
        val config = video(session)
        // identity(identity) calls this object's function, passing the AaIdentity parameter.
        return ReceiverConfig(
            tls = tls,
            video = config,
            identity = identity(identity),
            sensors = SensorConfig(initialNight = night),
            input = InputConfig(
                touchScreen = if (touchScreen) {
                    // The full coded frame, margins included, so touches are in coded-frame
                    // pixels.
                    TouchScreenSize(
                        width = config.resolution.width,
                        height = config.resolution.height,
                    )
                } else {
                    // No touch screen is announced, and describe then reports touch=false.
                    null
                },
            ),
            timings = TIMINGS,
            stalePicture = STALE_PICTURE,
        )
    }

    /** A one-line summary of the video and touch settings. */
    fun describe(config: ReceiverConfig): String {
        // For example: "800x480, margins 0x0, 160 dpi, touch=true".
        val video = config.video
        return "${video.resolution.width}x${video.resolution.height}, " +
            "margins ${video.marginWidth}x${video.marginHeight}, " +
            "${video.density} dpi, touch=${config.input.touchScreen != null}"
    }
}
