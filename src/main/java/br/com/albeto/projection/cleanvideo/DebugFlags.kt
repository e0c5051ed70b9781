/*
 * Builds a snapshot of debug switches from test flag files. Most switches are on when a named flag
 * file exists, while the nav layout and the rail card items are parsed from the text inside their
 * files.
 */
package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.profile.RailItem
import br.com.albeto.projection.profile.RailItems

data class DebugFlags(
    val demoValues: Boolean,
    val dump: Boolean,
    val navLayout: Boolean?,
    val wholeFrame: Boolean,
    val simulateDash: Boolean,
    val railCard: List<RailItem>? = null,
) {
    companion object {
        const val FLAG_WHOLE_FRAME = "aa-full-frame.flag"

        fun read(flags: HomeTestFlags): DebugFlags = DebugFlags(
            demoValues = flags.exists("overlay-demo.flag"),
            dump = flags.exists("overlay-dump.flag"),
            navLayout = navLayout(flags.text("nav-layout.flag", 16)),
            wholeFrame = flags.exists(FLAG_WHOLE_FRAME),
            simulateDash = flags.exists("simulate-dash.flag"),
            railCard = RailItems.flag(flags.text("rail-card.flag", 256)),
        )

        /**
         * Trims and lowercases the text, so " On " gives true and "OFF" gives false; any other
         * text, or null, gives null.
         */
        fun navLayout(text: String?): Boolean? = when (text?.trim()?.lowercase()) {
            "on" -> true
            "off" -> false
            else -> null
        }
    }
}
