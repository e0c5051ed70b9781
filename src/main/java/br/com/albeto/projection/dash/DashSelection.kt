/*
 * Decides the dash spec a session uses once the head unit's report arrives and once a width and
 * height are measured. It can also drop a frame pin and restore a remembered choice.
 */
package br.com.albeto.projection.dash

import android.content.Context
import com.albeto.dashprofiles.DashReport

interface DashSelection {

    companion object {

        /**
         * KEEP_ACTIVE ignores the report and any measurements and always answers ActiveDash.spec,
         * so the current dash never changes; its other methods do nothing.
         */
        val KEEP_ACTIVE: DashSelection = object : DashSelection {
            override fun identified(
                report: DashReport,
                sessionDpi: Int?,
                log: (String) -> Unit,
            ): SessionDashSpec = ActiveDash.spec

            override fun measured(
                width: Int,
                height: Int,
                sessionDpi: Int?,
                log: (String) -> Unit,
            ) {}

            override fun clearFramePin() {}

            override fun restoreRemembered(context: Context, log: (String) -> Unit) {}
        }
    }

    fun identified(report: DashReport, sessionDpi: Int?, log: (String) -> Unit): SessionDashSpec

    fun measured(width: Int, height: Int, sessionDpi: Int?, log: (String) -> Unit)

    fun clearFramePin()

    fun restoreRemembered(context: Context, log: (String) -> Unit)
}
