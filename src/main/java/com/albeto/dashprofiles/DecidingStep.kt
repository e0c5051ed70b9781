package com.albeto.dashprofiles

/**
 * The step of the procedure that produced an [Identification].
 */
enum class DecidingStep(val number: Int, val branch: Char?) {
    STEP_1(1, null),
    STEP_2(2, null),
    STEP_3(3, null),
    STEP_4(4, null),
    STEP_5(5, null),
    STEP_6(6, null),
    STEP_7(7, null),
    /**
     * Step 8 splits into branches a to e that share number 8, so only the constant or its label
     * tells them apart.
     */
    STEP_8A(8, 'a'),
    STEP_8B(8, 'b'),
    STEP_8C(8, 'c'),
    STEP_8D(8, 'd'),
    STEP_8E(8, 'e'),
    STEP_9(9, null),
    STEP_10(10, null),
    ;

    /** The step as written in the procedure, e.g. "8c". */
    val label: String get() = if (branch == null) "$number" else "$number$branch"
}
