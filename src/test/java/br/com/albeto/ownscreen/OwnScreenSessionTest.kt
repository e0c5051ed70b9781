package br.com.albeto.ownscreen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The own-screen session driven like its host would: a clock ticking every 50 ms, a frame source
 * whose picture changes (or not), the power plan of the phone's state and the frame cadence that
 * plan caps.
 */
class OwnScreenSessionTest {

    private val calls = ArrayList<String>()
    private val session = OwnScreenSession(object : OwnScreenActions {
        override fun log(line: String) { calls += line }
        override fun joinBikeWifi() { calls += "join" }
        override fun startLink() { calls += "startLink" }
        override fun stopLink() { calls += "stopLink" }
        override fun running(running: Boolean) { calls += "running $running" }
        override fun ended(reason: SessionEnd) { calls += "ended $reason" }
    })
    private val cadence = FrameCadence()
    private var now = 0L

    /** Runs [ms] of the host loop; returns the frames sent, by kind. */
    private fun run(ms: Long, thermal: ThermalLevel, lowPower: Boolean, battery: Int, pictureChanges: Boolean): Map<FrameAction, Int> {
        val sent = HashMap<FrameAction, Int>()
        val end = now + ms
        while (now < end && session.isRunning()) {
            session.tick(now)
            val plan = DashPowerPolicy.plan(thermal, lowPower, battery, false, 2_000_000)
            session.power(thermal, lowPower, plan)
            if (session.phase == SessionPhase.STREAMING) {
                val action = cadence.next(now, pictureChanges, plan.maxFps)
                if (action != FrameAction.NONE) {
                    sent[action] = (sent[action] ?: 0) + 1
                    cadence.sent(now, action == FrameAction.KEY_FRAME)
                }
            }
            now += 50
        }
        return sent
    }

    @Test
    fun cadenceFollowsThePowerPlanUntilThePhoneIsTooHot() {
        session.start(now)
        session.wifiJoined(now)
        session.link(now, LinkPhase.STREAMING)
        assertEquals(
            listOf("running true", OwnScreenLog.WIFI_ASKING, "join", OwnScreenLog.WIFI_JOINED, "startLink"),
            calls,
        )

        // Cool phone: a key frame, then a changing picture at 10 fps.
        assertEquals(mapOf(FrameAction.KEY_FRAME to 1, FrameAction.PICTURE to 9), run(1000, ThermalLevel.NOMINAL, false, 80, true))
        // Hot and in low-power mode with a low battery: 2 fps, logged once each.
        assertEquals(mapOf(FrameAction.PICTURE to 4), run(2000, ThermalLevel.SERIOUS, true, 15, true))
        assertEquals(1, calls.count { it == OwnScreenLog.BATTERY_LOW })
        val hot = DashPowerPolicy.plan(ThermalLevel.SERIOUS, true, 15, false, 2_000_000)
        assertEquals(1, calls.count { it == OwnScreenLog.powerPlan(ThermalLevel.SERIOUS, true, hot) })
        // A still picture is only kept alive, once a second.
        assertEquals(mapOf(FrameAction.KEEP_ALIVE to 2), run(2000, ThermalLevel.NOMINAL, false, 80, false))

        run(1000, ThermalLevel.CRITICAL, false, 80, true)
        assertEquals(listOf(OwnScreenLog.TOO_HOT, "stopLink", "running false", "ended TOO_HOT"), calls.takeLast(4))
        assertEquals(SessionPhase.IDLE, session.phase)
    }

    @Test
    fun wifiBacksOffAndADashNeverReachedEndsTheRun() {
        session.start(now)
        session.wifiFailed(now, WifiFailure.NOT_FOUND, "scan")
        run(9_950, ThermalLevel.NOMINAL, false, 80, false)
        assertEquals(1, calls.count { it == "join" })
        run(100, ThermalLevel.NOMINAL, false, 80, false)
        assertEquals(2, calls.count { it == "join" }) // asked again after 10 s

        run(11 * 60_000L, ThermalLevel.NOMINAL, false, 80, false)
        assertEquals("ended DASH_NOT_FOUND", calls.last())
        assertTrue("stopLink" !in calls) // the link was never started
    }
}
