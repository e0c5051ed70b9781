package br.com.albeto.projection.profile

import org.junit.Assert.assertEquals
import org.junit.Test

/** One Android Auto restart when the learned dash geometry differs, guarded per session and per dash. */
class GeometryRestartPolicyTest {

    private val running = AaGeometry("cfmoto-800", 800, 480, 160, 0, 0)

    @Test
    fun smallDriftMatchesARealChangeRestartsOnce() {
        // 4 dpi and 4 px of margin are tolerated; 5 dpi is not.
        val drift = running.copy(dpi = 164, marginW = 4, marginH = 4)
        assertEquals(GeometryRestartAction.MATCHES, GeometryRestartPolicy.decide(1280, 480, running, drift, false, null).action)

        val learned = running.copy(profileId = "cfmoto-1280", frameW = 1280, dpi = 165)
        val first = GeometryRestartPolicy.decide(1280, 480, running, learned, false, null)
        assertEquals(GeometryRestartAction.RESTART, first.action)
        assertEquals(listOf("profile cfmoto-800 → cfmoto-1280", "frame 800x480 → 1280x480", "dpi 160 → 165"), first.differences)

        assertEquals(
            GeometryRestartAction.SKIP_SESSION_ALREADY_RESTARTED,
            GeometryRestartPolicy.decide(1280, 480, running, learned, true, learned.signature).action,
        )
        assertEquals(
            GeometryRestartAction.SKIP_DASH_ALREADY_CORRECTED,
            GeometryRestartPolicy.decide(1280, 480, running, learned, false, learned.signature).action,
        )
    }
}
