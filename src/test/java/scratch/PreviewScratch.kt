package scratch

import br.com.albeto.turnbyturn.render.*
import br.com.albeto.turnbyturn.route.ManeuverType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test

class PreviewScratch {
    fun rgb(f: I420Frame): BufferedImage {
        val img = BufferedImage(f.width, f.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until f.height) for (x in 0 until f.width) {
            val Y = f.yAt(x, y) - 16; val U = f.uAt(x / 2, y / 2) - 128; val V = f.vAt(x / 2, y / 2) - 128
            fun c(v: Double) = v.toInt().coerceIn(0, 255)
            val r = c(1.164 * Y + 1.596 * V); val g = c(1.164 * Y - 0.392 * U - 0.813 * V); val b = c(1.164 * Y + 2.017 * U)
            img.setRGB(x, y, (r shl 16) or (g shl 8) or b)
        }
        return img
    }
    @Test fun preview() {
        val r = TurnFrameRenderer(400, 193)
        val types = ManeuverType.values()
        val sheet = BufferedImage(400 * 4, 193 * ((types.size + 3) / 4 + 1), BufferedImage.TYPE_INT_RGB)
        val screens = types.map { TurnScreen(it, "1,3 km", "Avenida São João Ç ã ê", null, if (it == ManeuverType.ROUNDABOUT) 2 else null) } +
            listOf(TurnScreen(ManeuverType.ROUNDABOUT, "150 m", "Rua X", -90.0, 3), TurnScreen(ManeuverType.ROUNDABOUT, "150 m", "Rua X", 178.0, 4),
                TurnScreen(ManeuverType.RIGHT, "50 m", "Rua", 70.0, null), TurnScreen(null, "200 m", "Calculando rota", null, null))
        screens.forEachIndexed { i, s ->
            sheet.graphics.drawImage(rgb(r.render(s)), (i % 4) * 400, (i / 4) * 193, null)
        }
        ImageIO.write(sheet, "png", File("/tmp/wt6-turns.png"))
        ImageIO.write(rgb(TurnFrameRenderer().render(TurnScreen(ManeuverType.SHARP_LEFT, "1 km", "Ação Ínclita Çé à", null, null))), "png", File("/tmp/wt6-one.png"))
    }
}
