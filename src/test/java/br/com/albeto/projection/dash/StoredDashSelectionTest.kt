/*
 * Seeds the dash memory with an old profile id and a canvas size, restores the remembered
 * selection, and checks the active dash's id. KEEP_ACTIVE, given an empty report, must keep that
 * id.
 */
package br.com.albeto.projection.dash

import com.albeto.dashprofiles.DashReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session starts from the remembered dash, renamed ids mapped; the dash's own report wins later. */
@RunWith(RobolectricTestRunner::class)
class StoredDashSelectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val lines = mutableListOf<String>()

    /**
     * ActiveDash is process-wide, so it is reset to INITIAL after every test.
     */
    @After
    fun initial() = ActiveDash.replace(com.albeto.dashprofiles.DashSelection.INITIAL)

    @Test
    fun aRenamedRememberedProfileIsRestoredAndKeepActiveLeavesIt() {
        DashStore.get(context).dashMemory().apply {
            recordProfileId("nk800")
            recordCanvasSize(1280, 480)
        }
        // The restore's log lines become the failure message of the next assertion.
        StoredDashSelection.restoreRemembered(context) { lines += it }
        assertEquals(lines.toString(), "cfmoto_800nk", ActiveDash.spec.description.id)
        assertEquals("cfmoto_800nk", DashSelection.KEEP_ACTIVE.identified(DashReport.EMPTY, null) {}.description.id)
    }
}
