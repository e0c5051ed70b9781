package br.com.albeto.projection.profile

import br.com.albeto.handlebar.HandlebarMode
import br.com.albeto.night.Sun
import br.com.albeto.night.TimeZoneSource
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * O cartão lateral do modo música: a geometria da faixa, o layout dos blocos e o conteúdo de cada
 * item. Tudo puro; as views só pintam o que estas funções devolvem.
 */
object RailCard {

    const val BACKGROUND_ARGB: Int = -0xFBEBE5
    /** O âmbar de ênfase dos valores. */
    const val AMBER_ARGB: Int = -0x36B3
    const val PANEL_ARGB: Int = -0xF3CBBC

    /** Largura da faixa em dp. */
    const val RAIL_WIDTH_DP = 80
    /** Piso dos tamanhos de texto, em px. */
    const val MIN_TEXT_PX: Int = 14
    /** Margens horizontais mínimas do texto, em px. */
    const val MIN_PAD_LEFT_PX: Int = 8
    const val MIN_PAD_RIGHT_PX: Int = 6
    /** Raio do canto arredondado do mapa e o recuo somado a ele. */
    const val MAP_CORNER_RADIUS_DP: Int = 20
    const val MAP_CORNER_INSET_PX: Int = 1
    /** Folga acima e abaixo do cabeçalho de status, em px. */
    const val HEADER_MARGIN_PX: Int = 6
    /**
     * The threshold is exclusive, so 19% is low and 20% is not.
     */
    const val LOW_BATTERY_PERCENT: Int = 20
    /**
     * The fraction of a size taken as cap height. A 50 px line gives 36.
     */
    private const val CAP_HEIGHT = 0.72f
    /** Máximo de caracteres de cada linha do bloco de chuva. */
    const val RAIN_LINE_MAX_CHARS = 10
    /** Tempo mínimo de percurso para calcular a média. */
    const val AVG_SPEED_MIN_MS = 60_000L
    /** Velocidade mínima para mostrar o rumo. */
    const val HEADING_MIN_KMH = 5f
    /**
     * A fixed 24 h, used both to step to tomorrow and to fold local time into a day.
     */
    private const val DAY_MS = 86_400_000L
    /** Sentinela de todo campo sem dado. */
    const val UNKNOWN = "—"

    /** Dados de exemplo para conferir o layout. */
    val DEMO = RailCardData(
        hour = 17,
        minute = 12,
        batteryPercent = 86,
        charging = false,
        network = PhoneNetwork.CELLULAR,
        rideElapsedMs = 65 * 60_000L,
        rideDistanceKm = 42.0,
        maxLeanLeftDeg = 38,
        maxLeanRightDeg = 41,
        outsideTemp = "19°",
        sun = SunEvent(rising = false, hour = 18, minute = 42),
        heading = "NE",
        altitudeM = 820.0,
        avgSpeedKmh = 54,
        rainCompact = "Chuva às 14h",
        rainProbability = 70,
    )

    /** Os oito pontos da rosa dos ventos em português, a partir do norte. */
    private val COMPASS = arrayOf("N", "NE", "L", "SE", "S", "SO", "O", "NO")

    /** Largura na tela: [RAIL_WIDTH_DP] convertidos pela densidade, para cima. 0 sem densidade. */
    @JvmStatic
    fun railWidthPx(dpi: Int): Int =
        if (dpi <= 0) 0 else ceil(dpi * RAIL_WIDTH_DP / 160.0).toInt()

    /** Raio do canto do mapa nessa densidade; 0 sem densidade. */
    @JvmStatic
    fun mapCornerRadiusPx(dpi: Int): Int =
        if (dpi <= 0) 0 else (dpi * MAP_CORNER_RADIUS_DP / 160.0).roundToInt()

    /** Extensão do canto do mapa: o raio mais o recuo; 0 sem raio. */
    @JvmStatic
    fun cornerExtentPx(dpi: Int): Int {
        val radius = mapCornerRadiusPx(dpi)
        return if (radius <= 0) 0 else radius + MAP_CORNER_INSET_PX
    }

    /**
     * All three conditions must hold. Any other mode hides the rail.
     */
    @JvmStatic
    fun visible(enabled: Boolean, mode: HandlebarMode, railLayout: Boolean): Boolean =
        enabled && railLayout && mode == HandlebarMode.MUSIC

    /**
     * A faixa à esquerda, em altura cheia. `null` quando não há coluna ou quando a faixa não cabe
     * em menos da metade da largura.
     */
    @JvmStatic
    fun rect(areaW: Int, areaH: Int, dpi: Int): PxRect? {
        val columnWidth = DashGeometry.columnWidth(areaW, areaH)
        // No rail when DashGeometry.columnWidth is zero or less, whatever the width.
        if (columnWidth <= 0) return null
        val width = railWidthPx(dpi)
        // The width must be at least 1 px and strictly less than half of areaW. At dpi 320 the
        // width is 160, so areaW 320 gives null and areaW 322 fits.
        return if (width in 1 until areaW / 2) PxRect(0, 0, width, areaH) else null
    }

    /** As métricas de pintura derivadas da largura da faixa e da altura de linha de um valor. */
    @JvmStatic
    fun metrics(w: Int): RailMetrics {
        val lineHeight = (w * 0.42f).roundToInt()
        val dateTextSize = maxOf(MIN_TEXT_PX, (lineHeight * 0.50f).roundToInt())
        val unitTextSize = maxOf(MIN_TEXT_PX, (w * 0.17f).roundToInt())
        val supportSize = w * 0.07f
        val gap = (w * 0.08f).roundToInt()
        val small = maxOf(MIN_TEXT_PX, (lineHeight * 0.46f).roundToInt())
        return RailMetrics(
            width = w,
            padLeft = maxOf(MIN_PAD_LEFT_PX, (w * 0.09f).roundToInt()),
            padRight = maxOf(MIN_PAD_RIGHT_PX, supportSize.roundToInt()),
            icon = unitTextSize + 2,
            gap = gap,
            valueSize = lineHeight,
            valueCap = (lineHeight * CAP_HEIGHT).roundToInt(),
            unitSize = unitTextSize,
            lineSize = dateTextSize,
            lineCap = (dateTextSize * CAP_HEIGHT).roundToInt(),
            lineStep = (dateTextSize * 1.1f).roundToInt(),
            pairGap = supportSize.roundToInt(),
            small = small,
            // The status header row holds small-sized icons and text with a quarter of the width
            // around them; the panel keeps the block gap as its padding.
            headerRow = maxOf(small, (w * 0.25f).roundToInt()),
            panelPad = gap,
        )
    }

    /** A faixa vertical reservada ao toast, pelas frações de [DashZones.DASH_TRACK_TOAST]. */
    @JvmStatic
    fun toastBand(w: Int, h: Int): PxRect =
        PxRect(
            0,
            (h * DashZones.DASH_TRACK_TOAST[1]).roundToInt(),
            w,
            (h * DashZones.DASH_TRACK_TOAST[3]).roundToInt(),
        )

    /**
     * O layout do cartão: os retângulos por bloco, de cima para baixo. O status, quando vem
     * primeiro, fica no topo em altura natural com folga; os demais blocos repartem o resto.
     */
    @JvmStatic
    fun layout(w: Int, h: Int, styles: List<RailBlockStyle>): List<RailBlockRect> {
        // A non-positive size or no styles gives no rectangles.
        if (w <= 0 || h <= 0 || styles.isEmpty()) return emptyList()
        val m = metrics(w)
        val out = ArrayList<RailBlockRect>(styles.size)
        var cards = styles
        val cursor = if (cards.first() == RailBlockStyle.STATUS) {
            val headerH = m.naturalHeight(RailBlockStyle.STATUS)
            // The header plus both margins is capped at h.
            val headerBottom = minOf(h, headerH + HEADER_MARGIN_PX * 2)
            out.add(
                RailBlockRect(
                    slice = PxRect(0, 0, w, headerBottom),
                    content = PxRect(
                        m.padLeft,
                        HEADER_MARGIN_PX,
                        w - m.padRight,
                        HEADER_MARGIN_PX + headerH,
                    ),
                    separatorAbove = false,
                ),
            )
            cards = cards.drop(1)
            headerBottom
        } else 0
        // A list holding only the status gets just the header.
        if (cards.isEmpty()) return out
        // Com dois ou mais blocos, o último vai abaixo do toast e os outros acima, se tudo couber;
        // senão todos se repartem até o fim da área.
        val naturals = cards.map(m::naturalHeight)
        val toast = toastBand(w, h)
        val splitToast = cards.size >= 2
        // With a single block nothing is kept for below the toast, so that block must fit above
        // it.
        val aboveToast = naturals.dropLast(if (splitToast) 1 else 0)
        val fitsAboveToast = toast.top - cursor >= aboveToast.sum()
        // The split is used only if the blocks above fit between the header and the toast and,
        // with two or more blocks, the last fits below the toast. Otherwise everything stacks down
        // to h, over the toast band.
        if (fitsAboveToast && (!splitToast || h - toast.bottom >= naturals.last())) {
            stack(out, m, aboveToast, cursor, toast.top)
            if (splitToast) stack(out, m, naturals.takeLast(1), toast.bottom, h)
        } else {
            stack(out, m, naturals, cursor, h)
        }
        return out
    }

    /**
     * Empilha os blocos entre [from] e [to], repartindo a sobra por igual; cada bloco centra sua
     * altura natural na própria faixa e o último vai até [to].
     */
    private fun stack(
        out: MutableList<RailBlockRect>,
        m: RailMetrics,
        naturals: List<Int>,
        from: Int,
        to: Int,
    ) {
        var cursor = from
        // On overflow the spare is 0, so blocks keep their natural height and may end past `to`.
        val spare = (to - from - naturals.sum()).coerceAtLeast(0)
        naturals.forEachIndexed { index, natural ->
            val nextCursor = if (index == naturals.lastIndex) {
                // The last block always ends at `to`, absorbing any remainder. If the blocks above
                // already ran past `to`, it gets zero height instead of a negative one.
                maxOf(cursor, to)
            } else {
                // Each block's end takes the cumulative share of the spare, so rounding never adds
                // up. With spare 10 over three blocks the shares are 3, 6 and then the rest, 4,
                // for the last. Long keeps spare * (index + 1) from overflowing.
                from + naturals.take(index + 1).sum() + (spare.toLong() * (index + 1) / naturals.size).toInt()
            }
            val blockHeight = nextCursor - cursor
            // The ink is centred in its band. When the band is shorter than the natural height,
            // the ink starts at the band top and runs below it.
            val inkTop = cursor + ((blockHeight - natural) / 2).coerceAtLeast(0)
            out.add(
                RailBlockRect(
                    slice = PxRect(0, cursor, m.width, nextCursor),
                    content = PxRect(m.padLeft, inkTop, m.width - m.padRight, inkTop + natural),
                    separatorAbove = index > 0,
                ),
            )
            cursor = nextCursor
        }
    }

    /** Um bloco de conteúdo por item da lista normalizada, na mesma ordem. */
    @JvmStatic
    fun contents(items: List<RailItem>, data: RailCardData): List<RailBlockContent> =
        RailItems.normalize(items).map { item ->
            when (item) {
                RailItem.STATUS -> status(data)
                RailItem.RIDE_TIME -> rideTime(data.rideElapsedMs)
                RailItem.DISTANCE -> rideDistance(data.rideDistanceKm)
                RailItem.MAX_LEAN -> maxLean(data.maxLeanLeftDeg, data.maxLeanRightDeg)
                RailItem.OUTSIDE_TEMP -> outsideTemp(data.outsideTemp)
                RailItem.SUNSET -> sun(data.sun)
                RailItem.HEADING -> heading(data.heading)
                RailItem.ALTITUDE -> altitude(data.altitudeM)
                RailItem.AVG_SPEED -> avgSpeed(data.avgSpeedKmh)
                RailItem.RAIN -> rain(data.rainCompact, data.rainProbability)
            }
        }

    /** A hora formatada: hora e minuto limitados e com zero à esquerda. */
    @JvmStatic
    fun clockText(hour: Int, minute: Int): String =
        "${two(hour.coerceIn(0, 23))}:${two(minute.coerceIn(0, 59))}"

    /** O cabeçalho: relógio, rede (selo "4G" só no celular) e bateria limitada a 0..100. */
    @JvmStatic
    fun status(data: RailCardData): RailBlockContent {
        // Without a reading, the text is the sentinel, the number is -1 and the battery never
        // counts as low.
        val battery = data.batteryPercent?.coerceIn(0, 100)
        return RailBlockContent(
            RailItem.STATUS,
            RailBlockStyle.STATUS,
            status = RailStatus(
                two(data.hour.coerceIn(0, 23)),
                two(data.minute.coerceIn(0, 59)),
                data.network,
                if (data.network == PhoneNetwork.CELLULAR) "4G" else "",
                battery?.let { "$it%" } ?: UNKNOWN,
                battery ?: -1,
                battery != null && battery < LOW_BATTERY_PERCENT,
                data.charging,
            ),
        )
    }

    /** Tempo de percurso: minutos abaixo de uma hora, depois no formato "1h05". */
    @JvmStatic
    fun rideTime(elapsedMs: Long?): RailBlockContent {
        if (elapsedMs == null) return value(RailItem.RIDE_TIME, RailIcon.STOPWATCH, UNKNOWN)
        // Negative times count as 0, and minutes are floored, so 119_999 ms shows "1". At 65 min
        // the text is "1h05", with no unit.
        val totalMinutes = max(0L, elapsedMs) / 60_000
        if (totalMinutes < 60) {
            return value(RailItem.RIDE_TIME, RailIcon.STOPWATCH, "$totalMinutes", unit = "min")
        }
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return value(RailItem.RIDE_TIME, RailIcon.STOPWATCH, "${h}h${two(m.toInt())}")
    }

    /** A distância em km: uma casa decimal com vírgula abaixo de 10 km, depois inteiro. */
    @JvmStatic
    fun rideDistance(km: Double?): RailBlockContent {
        if (km == null || km.isNaN()) return value(RailItem.DISTANCE, RailIcon.ROUTE, UNKNOWN)
        val tenths = (max(0.0, km) * 10).roundToInt()
        // Rounding to tenths comes first, so 9.96 km becomes 100 tenths and prints "10", while
        // 9.94 km prints "9,9". Above that, 12.5 km rounds half up to "13".
        val number = if (tenths < 100) "${tenths / 10},${tenths % 10}" else (tenths / 10.0).roundToInt().toString()
        return value(RailItem.DISTANCE, RailIcon.ROUTE, number, unit = "km")
    }

    @JvmStatic
    fun maxLean(leftDeg: Int?, rightDeg: Int?): RailBlockContent {
        /** Uma metade: "38°", limitada a 90°; sem valor positivo, a sentinela. */
        fun deg(value: Int?): String = if (value == null || value <= 0) UNKNOWN else "${value.coerceAtMost(90)}°"

        return RailBlockContent(
            RailItem.MAX_LEAN,
            RailBlockStyle.PAIR,
            deg(leftDeg),
            deg(rightDeg),
            firstLetter = "E",
            secondLetter = "D",
        )
    }

    /** Extrai o inteiro de um texto como "19°"; sem número, a sentinela. */
    @JvmStatic
    fun outsideTemp(text: String?): RailBlockContent {
        // "19°" and " -3 ° " parse. "19.5°" does not, and shows the sentinel.
        val number = text?.trim()?.removeSuffix("°")?.trim()?.toIntOrNull()
        return if (number != null) {
            value(RailItem.OUTSIDE_TEMP, RailIcon.THERMOMETER, "$number", unit = "°C")
        } else value(RailItem.OUTSIDE_TEMP, RailIcon.THERMOMETER, UNKNOWN)
    }

    @JvmStatic
    fun sun(event: SunEvent?): RailBlockContent {
        if (event == null) return value(RailItem.SUNSET, RailIcon.SUNSET, UNKNOWN)
        // Sunrise changes the icon and adds the caption, but the item stays SUNSET.
        return if (event.rising) {
            value(RailItem.SUNSET, RailIcon.SUNRISE, clockText(event.hour, event.minute), caption = "nasce")
        } else {
            value(RailItem.SUNSET, RailIcon.SUNSET, clockText(event.hour, event.minute))
        }
    }

    /**
     * O próximo evento solar em hora local: o nascer antes do nascer de hoje, o pôr antes do pôr,
     * senão o nascer de amanhã. `null` sem posição ou sem um dia com nascer e pôr.
     */
    @JvmStatic
    fun sunEvent(
        nowMs: Long,
        lat: Double?,
        lon: Double?,
        zone: TimeZoneSource,
    ): SunEvent? {
        if (lat == null || lon == null) return null
        // Any Sun.Daylight other than Normal, today or tomorrow, yields null.
        val normal = Sun.day(nowMs, lat, lon, zone) as? Sun.Daylight.Normal
            ?: return null
        // Depois do pôr do sol de hoje mostra o nascer de amanhã.
        val (rising, eventMs) = when {
            nowMs < normal.sunriseMs -> true to normal.sunriseMs
            nowMs < normal.sunsetMs -> false to normal.sunsetMs
            else -> {
                // Tomorrow is now plus a fixed 24 h.
                val tomorrow = Sun.day(nowMs + DAY_MS, lat, lon, zone) as? Sun.Daylight.Normal
                    ?: return null
                true to tomorrow.sunriseMs
            }
        }
        // The zone offset is taken at the event's own instant, so a clock change between now and
        // the event already shows in the result.
        val local = eventMs + zone.offsetMs(eventMs)
        // The double modulo folds a negative local time (an instant before the epoch) back into
        // 0..DAY_MS, so -60_000 gives minute 1439, that is 23:59.
        val minute = (((local % DAY_MS) + DAY_MS) % DAY_MS / 60_000).toInt()
        return SunEvent(rising = rising, hour = minute / 60, minute = minute % 60)
    }

    /** O ponto cardeal já calculado (N/NE/...), ou a sentinela. */
    @JvmStatic
    fun heading(point: String?): RailBlockContent = value(RailItem.HEADING, RailIcon.COMPASS, point ?: UNKNOWN)

    /** Um bloco de valor simples: número, unidade e legenda opcionais. */
    private fun value(
        item: RailItem,
        icon: RailIcon,
        main: String,
        unit: String = "",
        caption: String = "",
    ): RailBlockContent = RailBlockContent(item, RailBlockStyle.VALUE, main, unit, icon, caption)

    /** O rumo cardeal; abaixo de [HEADING_MIN_KMH] ou sem leitura, `null`. */
    @JvmStatic
    fun compassPoint(bearingDeg: Float?, speedKmh: Float?): String? {
        if (bearingDeg == null || bearingDeg.isNaN()) return null
        if (speedKmh == null || speedKmh.isNaN() || speedKmh < HEADING_MIN_KMH) return null
        // This normalises negative or large bearings, so -10 becomes 350 and 725 becomes 5.
        val bearing = ((bearingDeg % 360f) + 360f) % 360f
        // Adding 22.5 makes each point cover ±22.5° around it, and % size wraps 337.5..360 back to
        // N. For example, 350° gives 372.5 / 45 = 8, which wraps to 0, so N. 30° gives 1, so NE.
        return COMPASS[((bearing + 22.5f) / 45f).toInt() % COMPASS.size]
    }

    /** Altitude arredondada a 10 m. */
    @JvmStatic
    fun altitude(metres: Double?): RailBlockContent {
        if (metres == null || metres.isNaN()) return value(RailItem.ALTITUDE, RailIcon.MOUNTAIN, UNKNOWN)
        // This rounds half up, so 825 m shows 830 and -5 m shows 0.
        val rounded = (metres / 10.0).roundToInt() * 10
        return value(RailItem.ALTITUDE, RailIcon.MOUNTAIN, "$rounded", unit = "m")
    }

    /** A média inteira, nunca negativa. Sem leitura, a sentinela. */
    @JvmStatic
    fun avgSpeed(kmh: Int?): RailBlockContent = if (kmh == null) {
        value(RailItem.AVG_SPEED, RailIcon.GAUGE, UNKNOWN)
    } else value(RailItem.AVG_SPEED, RailIcon.GAUGE, "${kmh.coerceAtLeast(0)}", unit = "km/h")

    /** A média em km/h da distância pelo tempo; `null` abaixo de [AVG_SPEED_MIN_MS] de percurso. */
    @JvmStatic
    fun averageKmh(km: Double?, elapsedMs: Long?): Int? {
        if (km == null || km.isNaN() || elapsedMs == null || elapsedMs < AVG_SPEED_MIN_MS) return null
        // Elapsed time in hours. With 42 km in 65 min, 42 / 1.083 rounds to 39.
        return (max(0.0, km) / (elapsedMs / 3_600_000.0)).roundToInt()
    }

    /**
     * O resumo de chuva em duas linhas, cortado no primeiro espaço, quando as duas cabem em
     * [RAIN_LINE_MAX_CHARS]; senão a probabilidade; senão a sentinela.
     */
    @JvmStatic
    fun rain(compact: String?, probability: Int?): RailBlockContent {
        val text = compact?.trim().orEmpty()
        // The split is at the first space after trimming. "Chuva às 14h" gives "Chuva" and "às
        // 14h". A leading word longer than 10 chars falls back to the probability.
        val spaceIndex = text.indexOf(' ')
        if (spaceIndex > 0) {
            val firstLine = text.substring(0, spaceIndex)
            val secondLine = text.substring(spaceIndex + 1).trim()
            if (secondLine.isNotEmpty() && firstLine.length <= RAIN_LINE_MAX_CHARS && secondLine.length <= RAIN_LINE_MAX_CHARS) {
                return RailBlockContent(
                    RailItem.RAIN,
                    RailBlockStyle.LINES,
                    firstLine,
                    secondLine,
                    RailIcon.DROP,
                )
            }
        }
        return probability?.let { value(RailItem.RAIN, RailIcon.DROP, "${it.coerceIn(0, 100)}", unit = "%") }
            ?: value(RailItem.RAIN, RailIcon.DROP, UNKNOWN)
    }

    /** Percentual inteiro da carga, ou `null` sem leitura (nível negativo ou escala ausente). */
    @JvmStatic
    fun batteryPercent(level: Int, scale: Int): Int? {
        if (level < 0 || scale <= 0) return null
        // Level 7 of scale 8 is 87.5%, which shows as 88. A level above the scale is capped at
        // 100.
        return (level * 100.0 / scale).roundToInt().coerceIn(0, 100)
    }

    /** Wi-Fi vence celular, que vence outra rede; sem rede nenhuma a leitura é [PhoneNetwork.NONE]. */
    @JvmStatic
    fun phoneNetwork(wifi: Boolean, cellular: Boolean, other: Boolean): PhoneNetwork = when {
        wifi -> PhoneNetwork.WIFI
        cellular -> PhoneNetwork.CELLULAR
        other -> PhoneNetwork.OTHER
        else -> PhoneNetwork.NONE
    }

    /** A linha de log do cartão: os ids na ordem e a largura; `items` nulo é o cartão desligado. */
    @JvmStatic
    fun logLine(items: List<RailItem>?, widthPx: Int): String {
        if (items == null) return "[OVERLAY] rail card off"
        val resolved = items.joinToString(",") { it.id }.ifEmpty { "no items" }
        return "[OVERLAY] rail card on ($resolved; $widthPx px wide)"
    }

    /** A linha de estado para as configurações: desligado, ou os itens formatados. */
    @JvmStatic
    fun settingsLine(enabled: Boolean, items: List<RailItem>): String {
        if (!enabled) return "off"
        return "on: ${RailItems.format(items).ifEmpty { "no items" }}"
    }

    /** Zero à esquerda até dois algarismos (minuto 5 vira "05"). */
    private fun two(value: Int): String = if (value < 10) "0$value" else "$value"
}
