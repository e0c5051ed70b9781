/*
 * Treats DashSelection as a value: dashIdentified, sessionStarting and canvasReported each return
 * an update holding the next selection, the identification and log messages. The first test
 * follows how the frame in force stays pinned within a session and is released at the next one.
 * The second feeds single reports through the identification chain to show which step label wins.
 * The third covers a dash nobody recognises whose canvas is learned afterwards.
 */
package com.albeto.dashprofiles

import com.albeto.dashprofiles.ReportedValue.Companion.flag
import com.albeto.dashprofiles.ReportedValue.Companion.number
import com.albeto.dashprofiles.ReportedValue.Companion.text
import com.albeto.dashprofiles.ReportedValue.Companion.whole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DashSelectionTest {

    @Test
    fun identifiesTheDashFromItsReportAndKeepsTheFrameInForcePinned() {
        // What a CFMoto 800NK Advanced sends in its CLIENT_INFO.
        val clientInfo = DashReport(
            huid = text("6KWV0012"), huName = text("CFDL26"), channel = whole(40001),
            sdkVersion = text("1.2.0"), packageName = text("com.cfmoto.easyconnect"),
        )
        val start = DashSelection.INITIAL
        // No density request is given, so nothing but the report affects the identification.
        val update = start.dashIdentified(clientInfo, densityRequest = null)

        assertEquals(DashFamily.CFMOTO_800NK_ADVANCED, update.identification.family)
        assertEquals("8c", update.identification.step.label)
        assertEquals(listOf("[profile] dash identified: CFMoto 800NK Advanced"), update.messages)
        // The running session keeps the frame it started with; the new dash's own frame waits.
        val pinned = ProjectionFrame(800, 480, 130)
        assertEquals(pinned, update.selection.pinnedFrame)
        assertEquals(pinned, update.selection.frameInForce(null))
        // ownFrame takes the density to use, and the 200 passed here comes back as the frame's
        // third value, while the pinned frame keeps 130.
        assertEquals(ProjectionFrame(720, 1280, 200), update.selection.ownFrame(200))

        // A later identification keeps the pin; the next session drops it.
        val again = update.selection.dashIdentified(DashReport(packageName = text("com.cfmoto.cfdashmotoplay")), null)
        assertEquals(pinned, again.selection.pinnedFrame)
        // With no remembered id or canvas, the last identified family decides the frame once the
        // pin is dropped.
        val next = again.selection.sessionStarting(rememberedId = null, rememberedCanvas = null)
        assertNull(next.selection.pinnedFrame)
        assertEquals(DashFamily.CFMOTO_1000MTX.description.frame, next.selection.frameInForce(null))
        assertEquals(listOf("[profile] frame pin of the previous session cleared"), next.messages)
    }

    @Test
    fun theIdentificationChainDecidesInOrder() {
        // Reduces an identification to a family and step-label pair. A null family with step 10
        // means no step matched.
        fun id(report: DashReport) = DashSelection.INITIAL.dashIdentified(report, null).identification
            .let { it.family to it.step.label }

        assertEquals(DashFamily.CFMOTO_CFDL16_WIDE to "1", id(DashReport(channel = whole(66660742))))
        // The channel is given as padded text and still matches step 3. That step comes before any
        // huid rule, so the 6KWV huid has no effect.
        assertEquals(DashFamily.MORINI_ALLTRHIKE to "3", id(DashReport(channel = text(" 21322 "), huid = text("6KWV"))))
        // The lower-case key stands in for an empty huid, and "CARB" ignores case.
        assertEquals(DashFamily.MORINI_ALLTRHIKE to "4", id(DashReport(huid = text(""), huidLowerCase = text("carb77"))))
        // A numeric flavor alone reaches the same step 4 as the lower-case huid.
        assertEquals(DashFamily.MORINI_ALLTRHIKE to "4", id(DashReport(flavor = number(51.7))))
        // "CRCP" is case-sensitive: a lower-case one is not an 800NK.
        assertEquals(DashFamily.CFMOTO_800NK to "6", id(DashReport(huid = text("CRCP9"))))
        assertEquals(null to "10", id(DashReport(huid = text("crcp9"))))
        val scanner = DashReport(sdkVersion = text("0.9.23.4"), packageName = text("linux_no_package"), huName = text("CFDL16-A"))
        assertEquals(DashFamily.CFMOTO_800NK to "7", id(scanner))
        val reference = DashReport(
            sdkVersion = text("0.9.23.4"), packageName = text("linux_no_package"), huName = text("CFDL16-A"),
            channel = whole(37416),
        )
        // Adding channel 37416 to the same three fields moves the result from step 7 to step 9, so
        // step 7 does not apply once this channel is present.
        assertEquals(DashFamily.CFMOTO_675SR_R to "9", id(reference))
        // The landscape flag outranks the huid prefixes.
        val flagged = DashReport(huid = text("6KWV1"), packageName = text("com.cfmoto.easyconnect"), supportLandscapeAdaptive = flag(true))
        assertEquals(DashFamily.CFMOTO_800MT to "8a", id(flagged))
        // Without the landscape flag, a 6WWV huid alone reaches step 8b.
        assertEquals(DashFamily.CFMOTO_800MT to "8b", id(DashReport(huid = text("6WWV1"))))
        // The version name alone is enough for step 8e.
        assertEquals(DashFamily.CFMOTO_800NK_ADVANCED to "8e", id(DashReport(versionName = text("CFDL26.1"))))
        // An empty report falls through every step to 10 with no family.
        assertEquals(null to "10", id(DashReport.EMPTY))
    }

    @Test
    fun anUnrecognisedDashBecomesTheUnknownOneAndIsMeasuredLater() {
        val update = DashSelection.INITIAL.dashIdentified(DashReport.EMPTY, null)
        // Before any canvas is known, the unrecognised dash is in its notMeasured form.
        assertEquals(ActiveDash.Unknown.notMeasured, update.selection.active)
        val measured = update.selection.canvasReported(1024, 600, null)
        // After a 1024x600 report, the active dash carries that canvas, and the label includes the
        // size.
        assertEquals(PixelSize(1024, 600), (measured.selection.active.description.knownCanvas))
        assertEquals("Carbit generic 1024x600", measured.selection.description.label)
        // A zero side is not a measurement.
        assertEquals(measured.selection, measured.selection.canvasReported(0, 600, null).selection)
    }
}
