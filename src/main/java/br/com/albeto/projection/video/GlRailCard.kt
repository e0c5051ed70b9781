/*
 * Paints the rail card into a CPU bitmap through RailCardDrawer, uploads it to a texture on unit 1
 * and blends it as one quad whose viewport is placed in pixels. update must come first: it builds
 * the program and texture on first use and sets texW and shownWidth, and draw does nothing until
 * then. release deletes the GL objects and clears the cached sizes and contents, so the next
 * update rebuilds everything. Every method touches the GLES context and runs on its thread; unit 0
 * is re-activated after each use of unit 1.
 */
package br.com.albeto.projection.video

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

import br.com.albeto.projection.profile.RailBlockContent

import java.nio.FloatBuffer

import kotlin.math.max

/**
 * The rail card as a GLES overlay: the bitmap [RailCardDrawer] paints, uploaded to a texture and
 * drawn as a quad.
 */
class GlRailCard {
    private val drawer = RailCardDrawer()

    private var bitmap: Bitmap? = null
    private var tex = 0
    private var program = 0
    private var uTex = 0
    private var aPos = 0
    private var aTex = 0
    private var texW = 0
    private var texH = 0
    private var shownWidth = 0
    private var shownRadius = 0
    private var shown: List<RailBlockContent>? = null
    /**
     * Four vertices of (x, y, u, v), a 16-byte stride; draw rewrites it on every call.
     */
    private val quad: FloatBuffer = newQuadVertexBuffer()

    /** Repaints and re-uploads only when the size, width, radius or contents change. Must run on
     *  the GLES thread. */
    fun update(
        w: Int,
        h: Int,
        cornerExtent: Int,
        cornerRadius: Int,
        contents: List<RailBlockContent>,
    ) {
        if (w <= 0 || h <= 0) return
        // Example: w 120 and cornerExtent 24 give a 144-wide bitmap; a negative extent counts as
        // 0.
        val totalW = w + max(0, cornerExtent) // rail width plus the corner extent
        val sizeOk = bitmap?.let { it.width == totalW && it.height == h } == true
        // Contents are compared with equals, so an equal list passed again does not repaint.
        if (sizeOk && w == shownWidth && cornerRadius == shownRadius && contents == shown) return
        if (program == 0) initGl()
        val bmp =
            bitmap?.takeIf { sizeOk } ?: run {
                bitmap?.recycle()
                Bitmap.createBitmap(totalW, h, Bitmap.Config.ARGB_8888).also { bitmap = it }
            }
        drawer.draw(bmp, w, cornerRadius, contents)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        // An unchanged size overwrites the texture in place. A new size reallocates it and records
        // texW and texH for draw to crop against. After initGl texW is 0, so the first upload
        // always allocates.
        if (totalW == texW && h == texH) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bmp)
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
            texW = totalW
            texH = h
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0) // restore unit 0
        shownWidth = w
        shownRadius = cornerRadius
        shown = contents
    }

    /**
     * Blends the card over the current target at (x, y). With corners the full texture width
     * draws; otherwise only the rail width.
     */
    fun draw(
        x: Int,
        y: Int,
        canvasH: Int,
        corners: Boolean,
    ) {
        // Before the first update, or after release, nothing is drawn.
        if (program == 0 || texW == 0 || shownWidth <= 0) return
        val drawW = if (corners) texW else shownWidth
        // Example: drawW 120 over texW 144 gives cropU 0.833. Only the rail part is sampled, and
        // the viewport narrows to the same width, so nothing stretches.
        val cropU = drawW.toFloat() / texW
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Premultiplied-alpha blend.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        // Points the sampler at unit 1, where the texture was just bound.
        GLES20.glUniform1i(uTex, 1)
        // BL, BR, TL, TR — U cropped to the drawn width.
        quad.position(0)
        // V runs from 1 at the bottom to 0 at the top, so the bitmap's first row appears at the
        // top.
        quad.put(
            floatArrayOf(
                -1f,
                -1f,
                0f,
                1f,
                1f,
                -1f,
                cropU,
                1f,
                -1f,
                1f,
                0f,
                0f,
                1f,
                1f,
                cropU,
                0f,
            ),
        )
        // Example: canvasH 720, y 100 and texH 200 put the viewport's bottom at 420, so the card's
        // top edge is 100 px below the canvas top.
        GLES20.glViewport(x, canvasH - y - texH, drawW, texH) // GLES origin is bottom-left
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        // Shifting the buffer by two floats makes the texcoord pointer read u and v from each
        // 16-byte vertex.
        quad.position(2)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aTex)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0) // restore unit 0
    }

    /** Frees the GL objects and the bitmap. A release before any update is a no-op. */
    fun release() {
        // The fields below are reset even when a delete call throws.
        try {
            if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
            if (program != 0) GLES20.glDeleteProgram(program)
        } catch (_: Exception) {
        }
        tex = 0
        program = 0
        texW = 0
        texH = 0
        shownWidth = 0
        shownRadius = 0
        shown = null
        bitmap?.recycle()
        bitmap = null
    }

    private fun initGl() {
        program =
            buildGlProgram(
                "attribute vec4 aPos;\n" +
                    "attribute vec2 aTex;\n" +
                    "varying vec2 vTex;\n" +
                    "void main() { gl_Position = aPos; vTex = aTex; }",
                "precision mediump float;\n" +
                    "varying vec2 vTex;\n" +
                    "uniform sampler2D uTex;\n" +
                    "void main() { gl_FragColor = texture2D(uTex, vTex); }",
            )
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        aTex = GLES20.glGetAttribLocation(program, "aTex")
        uTex = GLES20.glGetUniformLocation(program, "uTex")

        // One texture per program lifetime; its storage is allocated by the first upload in
        // update.
        val t = IntArray(1)
        GLES20.glGenTextures(1, t, 0)
        tex = t[0]
        // Nearest filtering, clamped edges; set up on unit 1, then unit 0 is restored.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        // The viewport matches the texture's pixel size, so nearest filtering keeps card pixels
        // exact.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }
}
