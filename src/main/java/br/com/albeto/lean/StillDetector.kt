package br.com.albeto.lean

/**
 * Encontra um intervalo que parece parado para criar o "lean zero".
 *
 * Ele não procura imobilidade absoluta: aceita variação de gravidade e de
 * giro até os limites dados.
 */
class StillDetector(
    private val windowS: Double = 2.0,
    private val gravityLimit: Double = 0.4, // m/s²
    private val gyroLimit: Double = 0.15,   // rad/s
) {
    private var startT = 0L
    private var sum = Vec3(0.0, 0.0, 0.0)
    private var n = 0
    private var lastGravity: Vec3? = null
    var result: Vec3? = null
        private set

    val ready get() = result != null

    fun onGravity(tNanos: Long, g: Vec3) {
        if (ready) return
        lastGravity = g
        val mean = if (n > 0) sum * (1.0 / n) else null
        // The first sample, or one farther than gravityLimit from the running mean, restarts the
        // window from that sample.
        if (mean == null || (g - mean).norm > gravityLimit) {
            restart(tNanos, g)
        } else {
            sum += g
            n++
            if (((tNanos - startT) / 1e9) >= windowS) result = sum * (1.0 / n)
        }
    }

    fun onGyro(tNanos: Long, gyro: Vec3) {
        if (!ready && gyro.norm > gyroLimit) {
            val g = lastGravity
            // A gyro spike restarts the window from the last gravity. Before any gravity has
            // arrived, it only clears the sums.
            if (g == null) { n = 0; sum = Vec3(0.0, 0.0, 0.0) } else restart(tNanos, g)
        }
    }

    private fun restart(tNanos: Long, g: Vec3) {
        startT = tNanos; sum = g; n = 1
    }
}
