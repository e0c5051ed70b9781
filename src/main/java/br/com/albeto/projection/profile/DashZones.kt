package br.com.albeto.projection.profile

import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Reserved card zones in the dash frame, as fractions of an 800x386 reference frame.
 * The fractions scale to any frame size.
 */
object DashZones {
    /**
     * The fractions are reference pixels over these sizes. For example, LEFT 0.850 * 800 = 680 and
     * WEATHER_TOP 0.23834197 * 386 = 92.
     */
    const val REF_W = 800f
    const val REF_H = 386f

    // Weather card.
    const val WEATHER_LEFT = 0.850f
    const val WEATHER_TOP = 0.23834197f
    const val WEATHER_RIGHT = 0.9925f
    const val WEATHER_BOTTOM = 0.38860103f

    // Lean card, flush to the right edge.
    const val LEAN_LEFT = 0.850f
    const val LEAN_TOP = 0.015544041f
    const val LEAN_RIGHT = 0.9925f
    const val LEAN_BOTTOM = 0.22279793f

    // Music card.
    const val MUSIC_LEFT = 0.1175f
    const val MUSIC_TOP = 0.78756475f
    const val MUSIC_RIGHT = 0.3000f
    const val MUSIC_BOTTOM = 0.96891195f

    /** Gap between the profile rail and a card, as a fraction of the frame width. */
    const val RAIL_CARD_GAP = 0.0075f

    /** Toast rect (left, top, right, bottom fractions). */
    val DASH_TRACK_TOAST = floatArrayOf(0f, 0.626943f, 0.3875f, 0.7668394f)

    /** Keep-out rects as (left, top, right, bottom) fractions of the frame. */
    val GUIDANCE_KEEP_OUT: List<FloatArray> = listOf(
        floatArrayOf(0.26875f, 0.025906736f, 0.84f, 0.2642487f),
        floatArrayOf(0.86f, 0.4611399f, 0.995f, 0.8082902f),
        floatArrayOf(0.305f, 0.8238342f, 0.685f, 0.96891195f),
        floatArrayOf(0.6975f, 0.8238342f, 0.8075f, 0.96891195f),
        floatArrayOf(0f, 0f, 0.1125f, 1f),
        DASH_TRACK_TOAST,
    )

    /** Whether the navigating card layout applies: the column is drawn over the map and guidance runs. */
    @JvmStatic
    fun navigatingLayout(layout: DashLayout, guiding: Boolean): Boolean =
        layout.columnOverMap && guiding

    /**
     * The card rects in frame pixels for an [areaW]x[areaH] frame, or empty when the frame has
     * no right column.
     */
    @JvmStatic
    fun navigatingCards(areaW: Int, areaH: Int, weather: Boolean, music: Boolean, railRightPx: Int = 0): List<ZoneRect> {
        // The same gate as the right column, at the default fraction, so cards appear only when a
        // column would.
        if (DashGeometry.columnWidth(areaW, areaH) <= 0) return emptyList()
        val cards = ArrayList<ZoneRect>(3)
        // The lean card is always present and first; weather and music follow only when requested.
        cards.add(cardRect(areaW, areaH, DashCard.LEAN, LEAN_LEFT, LEAN_TOP, LEAN_RIGHT, LEAN_BOTTOM))
        if (weather) cards.add(cardRect(areaW, areaH, DashCard.WEATHER, WEATHER_LEFT, WEATHER_TOP, WEATHER_RIGHT, WEATHER_BOTTOM))
        if (music) {
            val musicRect = cardRect(areaW, areaH, DashCard.MUSIC, MUSIC_LEFT, MUSIC_TOP, MUSIC_RIGHT, MUSIC_BOTTOM)
            // Keep the music card clear of the profile rail plus a gap: shrink it when at least
            // half its width remains, drop it otherwise.
            val railEdge = if (railRightPx > 0) railRightPx + (areaW * RAIL_CARD_GAP).roundToInt() else 0
            // With railRightPx 0 the edge is 0 and the card is kept whole.
            when {
                musicRect.left >= railEdge -> cards.add(musicRect)
                // In an 800x386 frame the card spans 94..240. A rail ending at 100 plus a gap of 6
                // gives an edge of 106. The remaining 134 px is at least half of 146, so left
                // moves to 106.
                musicRect.right - railEdge >= musicRect.width / 2 -> cards.add(musicRect.copy(left = railEdge))
                else -> Unit
            }
        }
        return cards
    }

    /**
     * Each edge is rounded on its own, so a card's pixel width can differ by one from fraction *
     * w.
     */
    private fun cardRect(
        w: Int,
        h: Int,
        card: DashCard,
        leftFrac: Float,
        topFrac: Float,
        rightFrac: Float,
        bottomFrac: Float,
    ): ZoneRect = ZoneRect(
        kind = card,
        left = (leftFrac * w).roundToInt(),
        top = (topFrac * h).roundToInt(),
        right = (w * rightFrac).roundToInt(),
        bottom = (h * bottomFrac).roundToInt(),
    )

    /** The [GUIDANCE_KEEP_OUT] rects in frame pixels for an [areaW]x[areaH] frame. */
    @JvmStatic
    fun keepOut(areaW: Int, areaH: Int): List<ZoneRect> =
        GUIDANCE_KEEP_OUT.map { f ->
            ZoneRect(
                kind = DashCard.LEAN,
                left = (f[0] * areaW).roundToInt(),
                top = (f[1] * areaH).roundToInt(),
                right = (areaW * f[2]).roundToInt(),
                bottom = (areaH * f[3]).roundToInt(),
            )
        }
}
