package br.com.albeto.dashmap

import br.com.albeto.instrument.ArgbCanvas
import br.com.albeto.instrument.InstrumentText
import br.com.albeto.turnbyturn.render.ArrowShapes
import br.com.albeto.turnbyturn.render.PathTools
import br.com.albeto.turnbyturn.render.Pt
import br.com.albeto.turnbyturn.render.Shapes
import br.com.albeto.turnbyturn.render.TurnScreen
import br.com.albeto.turnbyturn.route.Route
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Rasterizes the dash map frame onto an ARGB canvas: the rotated basemap tile, the route ahead,
 * the rider puck and the overlay cards (turn banner or status, arrival strip, lean gauge).
 *
 * All screen space is y-down; rotation is about the rider.
 */
class MapFrameRenderer(private val geometry: MapFrameGeometry) {
  val width: Int = geometry.width
  val height: Int = geometry.height

  private val canvas = ArgbCanvas(width, height, MapPalette.DAY.ground)

  /** Size unit: the frame height over a 386-unit reference. */
  private val unit = height.toDouble() / 386.0

  /**
   * Every size is at least 1 px. At a height of 193 px, px(8.0) gives 4.
   */
  private fun px(v: Double): Int = (v * unit).roundToInt().coerceAtLeast(1)

  private val pad = px(8.0)

  /**
   * @param tile the basemap capture; used only when it belongs to the view's surface.
   * @param route the route to trace from [MapScene.routeFromM], or null for none.
   */
  fun render(
    scene: MapScene,
    tile: MapTile?,
    projection: MapProjection?,
    route: Route?,
  ): IntArray {
    val palette = MapPalette.of(scene.night)
    val view = scene.view
    if (view != null && projection != null) {
      // A tile captured for another surface is not drawn; the map area then gets the ground color.
      drawMap(if (tile != null && tile.id == view.surfaceId) tile else null, view, palette.ground)
      if (route != null) drawRoute(route, scene.routeFromM, projection, view, palette)
      drawPuck(palette)
    } else {
      // No view or projection yet: plain ground.
      canvas.clear(palette.ground)
    }
    val turn = scene.turn
    when {
      // A non-empty status text takes the banner's place.
      scene.status.dashText.isNotEmpty() -> drawStatus(scene.status.dashText, palette)
      turn != null -> drawBanner(turn, palette)
    }
    if (scene.arrival.isNotEmpty() && scene.status != GuidanceStatus.ARRIVED) {
      drawArrival(scene, palette)
    }
    scene.leanDeg?.let { drawLean(it, palette) }
    return canvas.pixels
  }

  private fun drawMap(
    tile: MapTile?,
    view: MapView,
    ground: Int,
  ) {
    val pixels = canvas.pixels
    val off = ArgbCanvas.opaque(ground)
    if (tile == null) {
      pixels.fill(off)
      return
    }
    // Each frame pixel is rotated back about the rider into tile space and sampled bilinearly;
    // rows step in 16.16 fixed point. Samples outside the tile (less its last row and column) get
    // the ground color.
    val rad = view.rotationDeg * PI / 180.0
    val c = cos(rad)
    val s = sin(rad)
    val cFx = (c * 65536.0).roundToInt()
    val sFx = (s * 65536.0).roundToInt()
    val src = tile.pixels
    val sw = tile.width
    val edge = tile.width - 1
    val edgeY = tile.height - 1
    val anchorX = geometry.anchorX
    val anchorY = geometry.anchorY
    var out = 0
    for (row in 0 until height) {
      val dyU = row - anchorY
      val dxU = -anchorX
      // Tile position of column 0 in this row. Each later column adds (c, s), since one frame
      // pixel to the right maps to that step in tile space.
      var sx = ((view.riderX + c * dxU - s * dyU) * 65536.0).toLong().toInt()
      var sy = ((view.riderY + s * dxU + dyU * c) * 65536.0).toLong().toInt()
      for (col in 0 until width) {
        val x0 = sx shr 16
        val y0 = sy shr 16
        // The sample also reads one column right and one row down, so x0 and y0 must stay below
        // the last column and row. shr 16 floors negative positions, and those then fail the zero
        // check.
        if (x0 < 0 || y0 < 0 || x0 >= edge || y0 >= edgeY) {
          pixels[out] = off
        } else {
          // Keeps the top 8 of the 16 fraction bits as a 0..255 weight. For example, sx for 10.75
          // gives x0 = 10 and fx = 192.
          val fx = (sx and 0xFFFF) ushr 8
          val fy = (sy and 0xFFFF) ushr 8
          val i = y0 * sw + x0
          val top = mix(src[i], src[i + 1], fx)
          val bottom = mix(src[i + sw], src[i + sw + 1], fx)
          // mix returns no alpha byte, so the result is forced opaque here.
          pixels[out] = mix(top, bottom, fy) or ArgbCanvas.OPAQUE
        }
        out++
        sx += cFx
        sy += sFx
      }
    }
  }

  /** Capture px → frame px: rotation by the view's bearing about the rider. */
  private fun toFrame(
    sx: Double,
    sy: Double,
    view: MapView,
    c: Double,
    s: Double,
  ): Pt {
    val dx = sx - view.riderX
    val dy = sy - view.riderY
    return Pt(geometry.anchorX + dx * c + dy * s, geometry.anchorY - dx * s + dy * c)
  }

  /** Traces the route ahead of [fromM]: casing first, then the route color on top. */
  private fun drawRoute(
    route: Route,
    fromM: Int,
    projection: MapProjection,
    view: MapView,
    p: MapPalette,
  ) {
    val rad = view.rotationDeg * PI / 180.0
    val c = cos(rad)
    val s = sin(rad)
    val cum = route.cumulativeM
    val fromAbs = fromM.toDouble()
    // Trace somewhat past the frame's reach.
    val toAbs = fromAbs + geometry.reachPx * ROUTE_REACH / projection.pixelsPerMeter
    val pad = px(ROUTE_WIDTH)
    val runs = ArrayList<MutableList<Pt>>()
    var open: MutableList<Pt>? = null
    var last: Pt? = null

    // Adds one frame-px point: drops near duplicates and breaks the run at spans entirely off the
    // padded frame.
    fun add(p: Pt) {
      val recent = last
      if (recent != null) {
        // Tests the bounding box of the segment from the previous point against the frame grown by
        // the route width. A segment wholly outside ends the open run.
        if (max(p.x, recent.x) >= -pad && min(p.x, recent.x) <= width + pad &&
          max(p.y, recent.y) >= -pad && min(p.y, recent.y) <= height + pad
        ) {
          // A new run starts at the previous point, so the first visible segment is drawn from
          // where it enters the frame.
          val run = open ?: mutableListOf<Pt>().also {
              it += recent
              runs += it
              open = it
            }
          // Drops points within 2 px (Manhattan) of the run's last point. last still advances, so
          // a run can be left with one point; such runs are filtered out below.
          if (abs(p.x - run.last().x) + abs(p.y - run.last().y) >= 2.0) run += p
        } else {
          open = null
        }
      }
      last = p
    }
    val startPx = projection.pixel(route.pointAt(fromAbs))
    add(toFrame(startPx.x, startPx.y, view, c, s))
    for (i in 0 until route.points.size) {
      val m = cum[i]
      if (m <= fromAbs) continue
      // The first vertex past the reach is replaced by the point at toAbs, and tracing stops. A
      // route that ends sooner ends at its last vertex.
      if (m > toAbs) {
        val endPx = projection.pixel(route.pointAt(toAbs))
        add(toFrame(endPx.x, endPx.y, view, c, s))
        break
      }
      val pt = projection.pixel(route.points[i])
      add(toFrame(pt.x, pt.y, view, c, s))
    }
    val drawn = runs.filter { it.size >= 2 }
    if (drawn.isEmpty()) return
    val casing = ArrayList<List<Pt>>()
    // The casing is 4 units wider than the fill drawn over it, which leaves a 2-unit border on
    // each side.
    drawn.forEach { casing += Shapes.stroke(it, px(ROUTE_WIDTH + 4.0).toDouble()) }
    canvas.fillUnion(casing, p.routeCasing)
    val fill = ArrayList<List<Pt>>()
    drawn.forEach { fill += Shapes.stroke(it, px(ROUTE_WIDTH).toDouble()) }
    canvas.fillUnion(fill, p.route)
  }


  /** Rider puck at the anchor: ring, card-colored disc and chevron. */
  private fun drawPuck(p: MapPalette) {
    val cx = geometry.anchorX
    val cy = geometry.anchorY
    val r = px(15.0).toDouble()
    canvas.fillEvenOdd(listOf(Shapes.circle(cx, cy, r, 40)), p.puckRing)
    canvas.fillEvenOdd(listOf(Shapes.circle(cx, cy, r - px(3.0), 40)), p.card)
    val hl = r * 0.62
    val wb = hl * 0.8
    canvas.fillEvenOdd(
      listOf(
        listOf(
          Pt(cx, cy - hl),
          Pt(cx + wb, cy + hl * 0.75),
          Pt(cx, cy + hl * 0.30),
          Pt(cx - wb, cy + hl * 0.75),
        ),
      ),
      p.accent,
    )
  }

  /** Card with rounded corners. */
  private fun card(
    x: Int,
    y: Int,
    w: Int,
    h: Int,
    color: Int,
  ) {
    // The radius is capped at half the shorter side so opposite corners never overlap.
    val r = px(10.0).toDouble().coerceAtMost(minOf(w, h) / 2.0)
    canvas.fillEvenOdd(listOf(roundRect(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble(), r)), color)
  }

  private fun roundRect(
    x: Double,
    y: Double,
    w: Double,
    h: Double,
    r: Double,
  ): List<Pt> {
    // Four corners of 7 points each. Start angles 180, 270, 0 and 90 walk the corners clockwise on
    // screen from top-left.
    val pts = ArrayList<Pt>(28)
    val corners =
      listOf(
        Triple(x + r, y + r, 180.0),
        Triple(x + w - r, y + r, 270.0),
        Triple(x + w - r, y + h - r, 0.0),
        Triple(x + r, y + h - r, 90.0),
      )
    for ((cx, cy, start) in corners) {
      for (i in 0 until 7) {
        val a = (start + 90.0 * i / 6) * PI / 180.0
        pts.add(Pt(cx + r * cos(a), cy + r * sin(a)))
      }
    }
    return pts
  }

  /**
   * Turn banner: arrow glyph, then the distance over at most two lines of street name, in a card
   * no wider than [BANNER_MAX_WIDTH] of the frame. The distance is fitted to the width the arrow
   * leaves.
   */
  private fun drawBanner(
    turn: TurnScreen,
    p: MapPalette,
  ) {
    val h = px(BANNER_HEIGHT)
    val g = px(8.0)
    val arrowBox = h - g * 2
    val left = pad + g
    val tx = left + (if (turn.type != null) arrowBox + g else 0)
    // Text width left within the banner's share of the frame after the arrow and margins. At width
    // 800 and unit 1 this is 416 - 100 - 8 = 308.
    val textW = (width * BANNER_MAX_WIDTH).toInt() - (tx - pad) - g
    val number = turn.distanceText.takeIf { it.isNotEmpty() }
    val numScale = number?.let { InstrumentText.fitScale(it, textW, px(36.0), MIN_SCALE, 8) } ?: 0
    val layout = streetLines(turn.streetText, textW)
    val numW = if (numScale > 0) InstrumentText.width(number!!, numScale) else 0
    val nameW = layout.lines.maxOfOrNull { InstrumentText.width(it, layout.scale) } ?: 0
    // The card is never narrower than it is tall.
    val w = (tx - pad + maxOf(numW, nameW) + g).coerceAtLeast(h)
    card(pad, pad, w, h, p.card)
    turn.type?.let { drawArrow(turn, left, pad + g, arrowBox, p) }
    val capH = if (numScale > 0) InstrumentText.capHeight(numScale) else 0
    val stepH = layout.scale * 11
    val gap = if (numScale > 0 && layout.lines.isNotEmpty()) px(4.0) else 0
    val bodyH = capH + gap + layout.lines.size * stepH
    // Centers the text block vertically, but never starts it higher than half a gap below the card
    // top.
    var ty = pad + ((h - bodyH) / 2).coerceAtLeast(g / 2)
    if (numScale > 0) {
      canvas.text(number!!, tx, ty, numScale, p.text)
      ty += capH + gap
    }
    layout.lines.forEach {
      canvas.text(it, tx, ty - layout.scale * -3, layout.scale, p.label)
      ty += stepH
    }
  }

  private class StreetLines(
    val lines: List<String>,
    val scale: Int,
  )

  /**
   * The street name as one or two lines, never three. A name that fits the width at the larger
   * scale is drawn whole; otherwise it breaks at the last space within the per-line character cap
   * and the second line is cut with "..." when too long.
   */
  private fun streetLines(
    street: String,
    maxWidth: Int,
  ): StreetLines {
    val text = InstrumentText.glyphs(street.trim())
    if (text.isEmpty()) return StreetLines(emptyList(), 2)
    // Try a single line at 1.5× the base scale first.
    val oneLine = (unit * 2 * 1.5).roundToInt().coerceAtLeast(2)
    /**
     * When the larger scale rounds to 2, it equals the base scale, so the single-line try is
     * skipped.
     */
    if (oneLine > 2 && InstrumentText.width(text, oneLine) <= maxWidth) {
      return StreetLines(listOf(text), oneLine)
    }
    val scale = (2 * unit).roundToInt().coerceAtLeast(2)
    /**
     * Characters per line, with a 6-unit glyph advance and no gap after the last glyph. For
     * example, maxWidth 308 at scale 2 gives 25.
     */
    var cap = ((maxWidth / scale + 1) / 6).coerceAtLeast(4)
    if (text.length <= cap) return StreetLines(listOf(text), scale)
    /**
     * Breaks at the last space at or before cap. With no space, or only a leading one, the name is
     * cut at cap.
     */
    val breakAt = text.lastIndexOf(' ', cap).takeIf { it > 0 } ?: cap
    val first = text.substring(0, breakAt).trimEnd()
    var second = text.substring(breakAt).trimStart()
    if (second.length > cap) {
      // The second line is cut to cap - 3 characters, so with "..." it still fits cap (22 + 3 for
      // a cap of 25).
      cap -= 3
      second = second.take(cap).trimEnd() + "..."
    }
    return StreetLines(listOf(first, second), scale)
  }

  private fun drawArrow(
    turn: TurnScreen,
    left: Int,
    top: Int,
    box: Int,
    p: MapPalette,
  ) {
    val type = turn.type ?: return
    val arrow = ArrowShapes.arrowFor(type, turn.turnAngleDeg, turn.roundaboutExit)
    val size = box.toDouble()
    fun pt(q: Pt) = Pt(left + q.x * size, top + q.y * size)
    if (arrow.dim.isNotEmpty()) {
      val w = size * (if (arrow.dimClosed) 0.07700000000000001 else 0.11200000000000002)
      val dimPieces = ArrayList<List<Pt>>()
      arrow.dim.forEach { run -> dimPieces += Shapes.stroke(run.map(::pt), w) }
      canvas.fillUnion(dimPieces, p.dim)
    }
    if (arrow.path.size >= 2) {
      val poly = arrow.path.map(::pt)
      val hl = size * 0.25
      val glyph = ArrayList<List<Pt>>()
      // The shaft stops 0.6 of the head length short of the tip, so it ends inside the head.
      glyph += Shapes.stroke(PathTools.trimEnd(poly, hl * 0.6), size * 0.14)
      glyph += Shapes.arrowHead(PathTools.pointBefore(poly, hl), poly.last(), hl, size * 0.23)
      canvas.fillUnion(glyph, p.accent)
    }
    arrow.solid.forEach { ringSet -> canvas.fillEvenOdd(ringSet.map { it.map(::pt) }, p.accent) }
    val exit = turn.roundaboutExit
    val center = arrow.ringCenter
    if (center != null && exit != null && exit > 0) {
      val cp = pt(center)
      val label = exit.toString()
      val scale = (size * 0.024).toInt().coerceAtLeast(2)
      canvas.text(
        label,
        (cp.x - InstrumentText.width(label, scale) / 2.0).roundToInt(),
        (cp.y - InstrumentText.capHeight(scale) / 2.0).roundToInt(),
        scale,
        p.text,
      )
    }
  }

  private fun drawStatus(
    text: String,
    p: MapPalette,
  ) {
    val g = px(12.0)
    val avail = width - pad * 2 - g * 2
    val scale = InstrumentText.fitScale(text, avail, px(22.0), MIN_SCALE, 6)
    val w = InstrumentText.width(text, scale) + g * 2
    val h = InstrumentText.capHeight(scale) + scale * 5 + g * 2
    card(pad, pad, w, h, p.card)
    canvas.text(text, pad + g, pad + g + scale * 3, scale, p.text)
  }

  /** Arrival strip over the map's bottom edge: arrival time, then duration and remaining distance. */
  private fun drawArrival(
    scene: MapScene,
    p: MapPalette,
  ) {
    val g = px(8.0)
    val h = px(ARRIVAL_HEIGHT)
    val main = InstrumentText.fitScale(scene.arrival, width / 3, h - g * 2, MIN_SCALE, 6)
    val rest = listOf(scene.duration, scene.remaining).filter { it.isNotEmpty() }.joinToString(" - ")
    val restScale = (2 * unit).roundToInt().coerceAtLeast(2)
    val mainW = InstrumentText.width(scene.arrival, main)
    val restW = InstrumentText.width(rest, restScale)
    val gap = if (rest.isEmpty()) 0 else px(10.0)
    val w = g + mainW + gap + restW + g
    val x = pad
    val y = height - pad - h
    card(x, y, w, h, p.card)
    val baseline = y + h - g
    // Both texts are placed by cap height so they share a baseline g above the card bottom.
    canvas.text(scene.arrival, x + g, baseline - InstrumentText.capHeight(main), main, p.text)
    if (rest.isNotEmpty()) {
      canvas.text(rest, x + g + mainW + gap, baseline - InstrumentText.capHeight(restScale), restScale, p.label)
    }
  }

  /** Lean gauge: a ±68° track arc, the lean (full scale ±60°) in accent, and the degrees below. */
  private fun drawLean(
    deg: Int,
    p: MapPalette,
  ) {
    val w = px(LEAN_WIDTH)
    val h = px(LEAN_HEIGHT)
    val x = width - pad - w
    card(x, pad, w, h, p.card)
    val r = w * 0.40
    val cx = x + w / 2.0
    val cy = pad + px(10.0) + r
    val ring = px(6.0).toDouble()
    arc(cx, cy, r, -ARC_HALF_DEG, ARC_HALF_DEG, ring, p.track)
    val d = deg.coerceIn(-FULL_SCALE_DEG, FULL_SCALE_DEG)
    // Maps the clamped lean onto the arc: 30° draws to 34°, and 60° or more fills the whole 68°
    // side. The label still shows the unclamped value.
    val end = d * ARC_HALF_DEG / FULL_SCALE_DEG
    if (d != 0) arc(cx, cy, r, min(0.0, end), max(0.0, end), ring, p.accent)
    val label = abs(deg).toString() + "°"
    val scale = InstrumentText.fitScale(label, (r * 1.3).toInt(), px(24.0), MIN_SCALE, 5)
    canvas.text(
      label,
      (cx - InstrumentText.width(label, scale) / 2.0).roundToInt(),
      pad + h - px(10.0) - InstrumentText.capHeight(scale),
      scale,
      p.text,
    )
  }

  private fun arc(
    cx: Double,
    cy: Double,
    r: Double,
    fromDeg: Double,
    toDeg: Double,
    width: Double,
    color: Int,
  ) {
    if (toDeg - fromDeg < 0.05) return
    // Uses about one segment per 4°, with at least one. The full 136° track takes 34 segments.
    val steps = ((toDeg - fromDeg) / 4.0).toInt().coerceAtLeast(1)
    val pts = ArrayList<Pt>(steps + 1)
    for (i in 0..steps) {
      val a = (fromDeg + (toDeg - fromDeg) * i / steps) * PI / 180.0
      // Angle 0 points straight up, and positive angles turn right in y-down space, so a positive
      // lean fills the right half.
      pts.add(Pt(cx + r * sin(a), cy - r * cos(a)))
    }
    canvas.fillUnion(Shapes.stroke(pts, width), color)
  }

  private fun mix(
    a: Int,
    b: Int,
    t: Int,
  ): Int {
    // The weights sum to 256, so t = 0 returns the channels of a unchanged.
    val u = 256 - t
    // Red and blue blend in one multiply because the 8 bits between them absorb each product. The
    // sum can reach the sign bit, hence ushr. With t = 128, a channel of 0 mixed with 255 gives
    // 127.
    val rb = (((a and 0xFF00FF) * u + (b and 0xFF00FF) * t) ushr 8) and 0xFF00FF
    val g = (((a and 0x00FF00) * u + (b and 0x00FF00) * t) ushr 8) and 0x00FF00
    return rb or g
  }

  companion object {
    // Sizes in units of the 386-unit reference height.
    private const val ROUTE_REACH = 1.6
    private const val ROUTE_WIDTH = 9.0
    private const val BANNER_HEIGHT = 100.0
    private const val ARRIVAL_HEIGHT = 46.0
    private const val LEAN_WIDTH = 104.0
    private const val LEAN_HEIGHT = 78.0

    // Largest share of the frame width the turn banner may take.
    private const val BANNER_MAX_WIDTH = 0.52

    // Lean gauge: arc half-angle and the lean drawn at full scale.
    private const val ARC_HALF_DEG = 68.0
    private const val FULL_SCALE_DEG = 60

    private const val MIN_SCALE = 2
  }
}
