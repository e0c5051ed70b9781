package br.com.albeto.dashmap

import br.com.albeto.turnbyturn.route.GeoPoint
import br.com.albeto.turnbyturn.route.GeometryStep

/**
 * Folds a sequence of shape points plus per-maneuver instructions into a
 * [GeometryStep] list — one step per maneuver span. A span that received no
 * points produces no step.
 */
internal class RouteStepsBuilder {

    private val steps = ArrayList<GeometryStep>()
    private var instruction: String? = null
    private var points = ArrayList<GeoPoint>()
    private var open = false

    /** The next shape point opens a span with this maneuver's instruction. */
    fun step(instruction: String?) {
        // Closes the current span first, so two step calls with no points between drop the earlier
        // instruction.
        close()
        // Blank instructions are stored as null.
        this.instruction = instruction?.takeIf { it.isNotBlank() }
        open = true
    }

    /**
     * The next shape point. If no `step` has opened a span, this one opens a
     * span with no instruction.
     */
    fun point(lat: Double, lon: Double) {
        if (!open) step(null)
        points.add(GeoPoint(lat, lon))
    }

    fun build(): List<GeometryStep> {
        close()
        // The last span is closed here. A second call adds nothing and returns the same steps.
        return steps.toList()
    }

    private fun close() {
        if (open && points.isNotEmpty()) {
            // The street name is derived from the instruction text.
            steps += GeometryStep(points, instruction, InstructionStreet.of(instruction))
        }
        // A fresh list, not clear(), because the emitted GeometryStep holds the old list.
        points = ArrayList()
        instruction = null
        open = false
    }
}
