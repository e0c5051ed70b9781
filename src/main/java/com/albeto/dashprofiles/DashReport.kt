package com.albeto.dashprofiles

/**
 * The values a dash reported about itself, used to identify it.
 */
class DashReport(
    val huid: ReportedValue = ReportedValue.Absent,
    val huidLowerCase: ReportedValue = ReportedValue.Absent,
    val huName: ReportedValue = ReportedValue.Absent,
    val channel: ReportedValue = ReportedValue.Absent,
    val sdkVersion: ReportedValue = ReportedValue.Absent,
    val packageName: ReportedValue = ReportedValue.Absent,
    val versionName: ReportedValue = ReportedValue.Absent,
    val flavor: ReportedValue = ReportedValue.Absent,
    val supportLandscapeAdaptive: ReportedValue = ReportedValue.Absent,
) {
    /** A report with every value absent. */
    companion object {
        /**
         * Every value is absent, so this report identifies as STEP_10 with no family.
         */
        val EMPTY = DashReport()
    }

    /**
     * Reported values are kept out of the text, so printing a report shows none of them.
     */
    override fun toString(): String = "DashReport(hidden)"
}
