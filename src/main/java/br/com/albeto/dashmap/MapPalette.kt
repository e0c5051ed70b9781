package br.com.albeto.dashmap

/**
 * The MAP frame's colours, one set per theme.
 */
data class MapPalette(
    /** Fill behind the map. */
    val ground: Int,
    /** Panel fill. */
    val card: Int,
    /** Primary ink: key values, readouts. */
    val text: Int,
    /** Secondary ink: labels, chrome, meta. */
    val label: Int,
    /** Accent ink. */
    val accent: Int,
    /** Tertiary ink: hairlines, units. */
    val dim: Int,
    /** The route line. */
    val route: Int,
    /** The route's casing — darker than ground on DAY, lighter on NIGHT. */
    val routeCasing: Int,
    /** The rider's puck ring. */
    val puckRing: Int,
    /** Track ink. */
    val track: Int,
) {
    companion object {
        /**
         * Keep DAY and NIGHT field for field in step, because switching theme swaps the whole set
         * at once.
         */
        val DAY =
            MapPalette(
                ground = 0x00E9_E5DC,
                card = 0x0004_141B,
                text = 0x00FF_FFFF,
                label = 0x00A9_B8C0,
                accent = 0x002E_C4DE,
                dim = 0x0055_636B,
                route = 0x001F_7AE0,
                routeCasing = 0x000C_3F7D,
                puckRing = 0x00FF_FFFF,
                track = 0x0023_404C,
            )

        val NIGHT =
            MapPalette(
                ground = 0x0015_181C,
                card = 0x0000_0000,
                text = 0x00B8_C4CC,
                label = 0x006E_7C85,
                accent = 0x001E_8FA3,
                dim = 0x003A_444A,
                route = 0x002A_6DB8,
                routeCasing = 0x000A_2C55,
                puckRing = 0x00B8_C4CC,
                track = 0x001C_2A31,
            )

        /**
         * Theme switching is a hard choice between the two sets, with no blending between them.
         */
        fun of(night: Boolean): MapPalette = if (night) NIGHT else DAY
    }
}
