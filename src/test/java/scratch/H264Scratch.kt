package scratch

import br.com.albeto.turnbyturn.h264.PcmH264Encoder
import br.com.albeto.turnbyturn.render.*
import br.com.albeto.turnbyturn.route.ManeuverType
import java.io.File
import org.junit.Test

class H264Scratch {
    @Test fun write() {
        val r = TurnFrameRenderer()
        val f1 = r.render(TurnScreen(ManeuverType.RIGHT, "300 m", "Rua Augusta", 90.0, null))
        val f2 = r.render(TurnScreen(ManeuverType.RIGHT, "250 m", "Rua Augusta", 90.0, null))
        val f3 = r.render(TurnScreen(ManeuverType.ROUNDABOUT, "50 m", "Praça", -90.0, 3))
        val enc = PcmH264Encoder(800, 386)
        val out = enc.encodeIdr(f1) + enc.encodeDelta(f2) + enc.encodeRepeat() + enc.encodeDelta(f3)
        File("/tmp/wt6.h264").writeBytes(out)
        File("/tmp/wt6-src.yuv").writeBytes(f1.toByteArray() + f2.toByteArray() + f2.toByteArray() + f3.toByteArray())
    }
}
