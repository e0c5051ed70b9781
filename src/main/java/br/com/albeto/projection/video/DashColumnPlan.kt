package br.com.albeto.projection.video

import br.com.albeto.projection.profile.DashZones

/** The atlas layout: cards stacked vertically in the atlas, each with its on-screen placement.
 *  Pure geometry - no Android types. */
data class DashColumnPlan(
    val atlasW: Int,
    val atlasH: Int,
    val placements: List<DashColumnPlacement>,
) {
    companion object {
        private const val ATLAS_GAP = 2

        /** [col] and [area] are LEFT,TOP,WIDTH,HEIGHT regions. Without navigation cards the
         *  whole column becomes a single placement. */
        fun of(col: IntArray, area: IntArray?, nav: Boolean, hasWeather: Boolean, hasMusic: Boolean, railRightPx: Int = 0): DashColumnPlan {
            if (nav && area != null) {
                val cards = DashZones
                    .navigatingCards(area[2], area[3], hasWeather, hasMusic, railRightPx)
                if (cards.isNotEmpty()) {
                    val placements = ArrayList<DashColumnPlacement>(cards.size)
                    var y = 0
                    for (r in cards) {
                        placements.add(DashColumnPlacement(r.kind, 0, y, area[0] + r.left, area[1] + r.top, r.width, r.height))
                        y += r.height + ATLAS_GAP
                    }
                    val w = cards.maxOf { it.width }
                    // Each card is followed by ATLAS_GAP rows, so the last gap is dropped. Heights
                    // 100 and 80 place the cards at atlas rows 0 and 102, which gives atlasH 182.
                    return DashColumnPlan(w, y - ATLAS_GAP, placements)
                }
            }
            // This is reached when not navigating, when area is null, or when no navigating cards
            // come back. The whole col is used as one card at the atlas origin.
            return DashColumnPlan(col[2], col[3], listOf(DashColumnPlacement(null, 0, 0, col[0], col[1], col[2], col[3])))
        }
    }
}
