package br.com.albeto.projection.navapp

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Geometria e assinaturas de cores da tela do Android Auto, usadas para
 * reconhecer o app de navegacao.
 */
object ScreenRecognizer {

  /** Altura de referencia; outras alturas escalam proporcionalmente. */
  const val REF_HEIGHT = 386

  /** Centro do icone de apps na barra de acoes. */
  const val BAR_X = 40
  const val BAR_Y = 138

  /** Fim da zona esquerda (barra lateral). */
  const val BAR_END_X = 80

  /** Distancia do topo do foco ao centro do icone no tile. */
  const val ICON_OFFSET_Y = 40

  /** Y do botao de grade (abre a gaveta). */
  const val GRID_BUTTON_Y = 340

  /** Raio do recorte circular dos icones. */
  const val RADIUS = 24

  const val SAT_MIN = 50
  const val MIN_COLORED_FRACTION = 0.06f
  const val MIN_SIMILARITY = 0.60f

  /** Margem minima da similaridade do melhor app sobre a do segundo. */
  const val MIN_MARGIN = 0.25f

  private const val BLACK = 0xFF000000.toInt()

  /**
   * Converts a reference-height coordinate to height h. For h = 772 the scale is 2, so BAR_Y 138
   * becomes 276.
   */
  private fun sc(v: Int, h: Int): Int = (v * scale(h)).roundToInt()

  /**
   * Recorta um quadrado de lado `D = 2*r+1` centrado em (`cx`, `cy`) e
   * mascara fora do circulo (fora vira [BLACK]). `px` e
   * um framebuffer a partir da origem da tela, com largura [w].
   */
  fun circularCrop(px: IntArray, w: Int, h: Int, cx: Int, cy: Int, r: Int): IntArray {
    val d = r * 2 + 1
    // Pixels outside the screen or the circle stay BLACK. signature() skips BLACK, so true black
    // pixels are ignored too.
    val out = IntArray(d * d) { BLACK }
    for (dy in -r..r) {
      val y = cy + dy
      if (y !in 0 until h) continue
      for (dx in -r..r) {
        val x = cx + dx
        if (x !in 0 until w) continue
        if (dx * dx + dy * dy <= r * r) out[(dy + r) * d + (dx + r)] = px[y * w + x]
      }
    }
    return out
  }

  /** Crop do icone de apps (barra de acoes). */
  fun barIcon(px: IntArray, w: Int, h: Int): IntArray =
      circularCrop(px, w, h, sc(BAR_X, h), sc(BAR_Y, h), sc(RADIUS, h))

  /**
   * Caixa do tile em foco na gaveta de apps (bloco de pixels com a cor de
   * foco a direita da barra lateral, ate a largura [aaW]), ou null se nao houver.
   */
  fun gridFocus(px: IntArray, w: Int, h: Int, aaW: Int): Box? {
    val xMin = sc(BAR_END_X, h) + 2
    val xMax = minOf(aaW, w)
    // A span under 50 px between the sidebar and aaW cannot hold a tile.
    if (xMax - xMin < 50) return null

    val minHits = sc(40, h)
    // Sized to xMax so it can be indexed by absolute x; entries below xMin stay 0.
    val colCount = IntArray(xMax)
    val rowCount = IntArray(h)
    for (y in 0 until h) {
      val off = y * w
      for (x in xMin until xMax) {
        if (isFocusPink(px[off + x])) {
          colCount[x]++
          rowCount[y]++
        }
      }
    }

    var left = -1
    var right = -1
    for (x in xMin until xMax) {
      // A column counts if it has at least sc(40, h) pink pixels. left and right are the outermost
      // such columns, gaps included.
      if (colCount[x] >= minHits) {
        if (left < 0) left = x
        right = x
      }
    }
    if (left < 0) return null
    val fw = right - left + 1
    // The focus width must be 150..360 reference px.
    if (fw < sc(150, h) || fw > sc(360, h)) return null

    var top = -1
    var bottom = -1
    // Rows pink across at least half the width are taken as the top and bottom edges of the
    // outline.
    val wideRows = fw / 2
    for (y in 0 until h) {
      if (rowCount[y] >= wideRows) {
        if (top < 0) top = y
        bottom = y
      }
    }
    // With no wide row, the outline's top and bottom come from pink in the left or right edge
    // column.
    if (top < 0) {
      for (y in 0 until h) {
        val off = y * w
        if (isFocusPink(px[off + left]) || isFocusPink(px[off + right])) {
          if (top < 0) top = y
          bottom = y
        }
      }
    }
    if (top < 0 || bottom - top + 1 < sc(60, h)) return null
    return Box(left, top, right, bottom)
  }

  /**
   * Crop do icone situado dentro do tile em foco da gaveta, [ICON_OFFSET_Y]
   * abaixo do topo do foco.
   */
  fun focusIcon(px: IntArray, w: Int, h: Int, focus: Box): IntArray =
      circularCrop(px, w, h, focus.centerX, focus.top + sc(ICON_OFFSET_Y, h), sc(RADIUS, h))

  /**
   * Centro vertical do foco na barra de acoes — media das linhas dos pixels
   * com a cor de foco na coluna esquerda, ou null se forem poucos.
   */
  fun barFocus(px: IntArray, w: Int, h: Int): Int? {
    val xMax = minOf(sc(BAR_END_X, h), w)
    var sum = 0L
    var n = 0
    for (y in 0 until h) {
      val off = y * w
      for (x in 0 until xMax) {
        if (isFocusPink(px[off + x])) {
          sum += y
          n++
        }
      }
    }
    // n counts pixels, not rows; at least sc(60, h) are required.
    return if (n >= sc(60, h)) (sum / n).toInt() else null
  }

  fun isFocusOnGridButton(yFocus: Int, h: Int): Boolean =
      abs(yFocus - sc(GRID_BUTTON_Y, h)) <= sc(30, h)

  /**
   * Assinatura de [crop]: quantizacao 4x4x4 dos pixels coloridos, normalizada.
   * Null se a fracao de pixels coloridos for insuficiente.
   */
  fun signature(crop: IntArray): FloatArray? {
    val sig = FloatArray(64)
    var nonBlack = 0
    var colored = 0
    for (p in crop) {
      if (p == BLACK) continue
      nonBlack++
      val r = (p shr 16) and 0xFF
      val g = (p shr 8) and 0xFF
      val b = p and 0xFF
      val mx = maxOf(r, maxOf(g, b))
      // A pixel is colored when its channel spread is at least SAT_MIN and its brightest channel
      // is at least 60.
      if (mx - minOf(r, minOf(g, b)) >= SAT_MIN && mx >= 60) {
        // Bin from the top 2 bits of each channel. For r=200, g=100, b=30 this gives 3*16 + 1*4 +
        // 0 = 52.
        sig[(r ushr 6) * 16 + (g ushr 6) * 4 + (b ushr 6)]++
        colored++
      }
    }
    // The area is never below 3/4 of the crop. For r=24 (2401 px) that is 1800, so at least 108
    // colored pixels are needed.
    val area = maxOf(nonBlack, crop.size * 3 / 4)
    if (colored == 0 || colored < area * MIN_COLORED_FRACTION) return null
    // Bins sum to 1, so similarity() stays within [0,1].
    for (i in sig.indices) sig[i] /= colored.toFloat()
    return sig
  }

  /** Interseccao de histograma ([0,1]); 1.0 = identico. */
  fun similarity(a: FloatArray, b: FloatArray): Float {
    var s = 0f
    for (i in a.indices) s += minOf(a[i], b[i])
    return s
  }

  /** Conveniencia crop-vs-modelo. */
  fun similarity(crop: IntArray, model: IntArray): Float {
    val sa = signature(crop) ?: return 0f
    val sb = signature(model) ?: return 0f
    return similarity(sa, sb)
  }

  /** Resultado da classificacao de um crop contra varios modelos. */
  data class Score(
      val app: String?,
      val best: String?,
      val sim: Float,
      val second: Float,
  )

  /**
   * Compara [crop] a cada modelo (chaves "app@versao"; vale a versao mais
   * similar de cada app) e decide. Devolve `app=null` para "nao sei" (sem
   * assinatura, similaridade abaixo de [MIN_SIMILARITY] ou margem abaixo de [MIN_MARGIN]).
   */
  fun score(crop: IntArray, models: Map<String, FloatArray>): Score {
    val sig = signature(crop) ?: return Score(null, null, 0f, 0f)
    // separar chave "app@versao" no app base
    val best = HashMap<String, Float>()
    for ((key, msig) in models) {
      val appK = key.substringBefore('@')
      val s = similarity(sig, msig)
      // Each app keeps its best score over all its versions.
      if (s > (best[appK] ?: -1f)) best[appK] = s
    }
    val ranked = best.entries.sortedByDescending { it.value }
    val top = ranked.firstOrNull() ?: return Score(null, null, 0f, 0f)
    /**
     * With a single app, second is 0 and the margin equals the top score.
     */
    val second = ranked.getOrNull(1)?.value ?: 0f
    val app = if (top.value < MIN_SIMILARITY || top.value - second < MIN_MARGIN) null else top.key
    /**
     * best and sim are reported even when app is null.
     */
    return Score(app, top.key, top.value, second)
  }

  /** Atalho para chamadas que so querem o app vencedor ([Score.app]). */
  fun whichApp(crop: IntArray, models: Map<String, FloatArray>): String? =
      score(crop, models).app

  /** Modelos (chave "app@versao") como assinaturas, prontas pra [score]. */
  fun signatures(models: Map<String, IntArray>): Map<String, FloatArray> {
    val out = LinkedHashMap<String, FloatArray>()
    for ((key, crop) in models) {
      // Models with too little color produce no signature and are dropped.
      signature(crop)?.let { out[key] = it }
    }
    return out
  }

  /**
   * Diferenca media por canal RGB: 0..`255.0f`. Tamanhos diferentes ou
   * vazios -> `255.0f`.
   */
  fun meanDifference(a: IntArray, b: IntArray): Float {
    if (a.size != b.size || a.isEmpty()) return 255f
    var sum = 0L
    for (i in a.indices) {
      val pa = a[i]
      val pb = b[i]
      sum +=
          (abs(((pa shr 16) and 0xFF) - ((pb shr 16) and 0xFF)) +
                  abs(((pa shr 8) and 0xFF) - ((pb shr 8) and 0xFF)) +
                  abs((pa and 0xFF) - (pb and 0xFF)))
              .toLong()
    }
    return sum.toFloat() / (a.size * 3)
  }

  private fun scale(h: Int): Float = h.toFloat() / REF_HEIGHT

  /** Cor rosa do indicador de foco. */
  fun isFocusPink(p: Int): Boolean {
    val r = (p shr 16) and 0xFF
    val g = (p shr 8) and 0xFF
    val b = p and 0xFF
    return r >= 230 && g in 178..218 && b in 192..228 && r - g >= 30 && b - g >= 3
  }
}
