package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.profile.DashLayout

/**
 * The column's state rule, pure. Inert when the session's layout does
 * not put the column over the map; otherwise the states come straight
 * from the inputs.
 */
object ColumnRule {
    fun state(
        layout: DashLayout,
        guiding: Boolean,
        moving: Boolean,
        forced: Boolean?,
        appGridOpen: Boolean,
        mapMayBeAway: Boolean = false,
        phoneControl: Boolean = false,
    ): ColumnState {
        // Outside such a layout, guidance, motion, the force flag and the app grid have no effect;
        // only phone control is passed on.
        if (!layout.columnOverMap) return ColumnState(false, false, phoneControl)
        // A non-null forced value overrides guidance and motion completely, e.g. forced false
        // while moving gives a column that is not navigating.
        return ColumnState(
            navigating = forced ?: (guiding || moving),
            hidden = appGridOpen || mapMayBeAway || phoneControl,
            railHidden = phoneControl,
        )
    }
}
