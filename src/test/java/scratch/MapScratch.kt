package scratch
import br.com.albeto.dashmap.*
import br.com.albeto.night.TimeZoneSource
import br.com.albeto.turnbyturn.route.*
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
class MapScratch {
    @Test fun png() {
        val start = GeoPoint(-23.55, -46.63); val corner = Geo.destination(start, 0.0, 1000.0); val end = Geo.destination(corner, 90.0, 500.0)
        val steps = listOf(GeometryStep((0..10).map { Geo.destination(start, 0.0, it * 100.0) }, "Siga", "Rua A"),
            GeometryStep((0..5).map { Geo.destination(corner, 90.0, it * 100.0) }, "Vire à direita na Avenida Brigadeiro Faria Lima", "Avenida Brigadeiro Faria Lima"))
        val g = DashMapFactory.guidance(800, 480, TimeZoneSource.fixed(-3))!!
        g.begin(end.lat, end.lon)
        fun at(m: Double, t: Long) = Geo.destination(start, 0.0, m).let { DashMapFactory.fix(it.lat, it.lon, t, 10.0, 0.0, 5.0) }
        g.fix(0, at(0.0, 0)); g.routeRequest(0); g.routeLoaded(500, steps, 300.0)
        for (t in 1..8) g.fix(t * 1000L, at(t * 100.0, t * 1000L))
        g.lean(32f)
        val px = g.render(g.scene(8000, 0))
        val img = BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB); img.setRGB(0, 0, 800, 480, px, 0, 800)
        ImageIO.write(img, "png", File("/tmp/wt6-map.png"))
    }
}
