package br.com.albeto.projection.video

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

import java.nio.FloatBuffer

/**
 * One bitmap as a GLES texture, blended over the current target a region at a time. [GlStrip]
 * (a card atlas) and [GlServerHint] share it; it follows [GlRailCard]'s recipe: texture unit 1,
 * nearest filtering, premultiplied-alpha blend, the viewport one to one with the texture pixels.
 * Every call must run on the GLES thread.
 */
internal class GlBitmapQuad {
    private var tex = 0
    private var program = 0
    private var uTex = 0
    private var aPos = 0
    private var aTex = 0
    var texW = 0
        private set
    var texH = 0
        private set
    private val quad: FloatBuffer = newQuadVertexBuffer()

    /** Uploads [bmp], overwriting the storage in place when the size is unchanged. */
    fun upload(bmp: Bitmap) {
        if (program == 0) initGl()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        if (bmp.width == texW && bmp.height == texH) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bmp)
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
            texW = bmp.width
            texH = bmp.height
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    /** Draws the texture region at ([srcL], [srcT]) sized [w]×[h] with its top-left at ([x], [y]). */
    fun draw(srcL: Int, srcT: Int, w: Int, h: Int, x: Int, y: Int, canvasH: Int) {
        if (program == 0 || texW == 0 || w <= 0 || h <= 0) return
        val u0 = srcL.toFloat() / texW
        val u1 = (srcL + w).toFloat() / texW
        // The bitmap's first row is its top, so v grows downward on screen.
        val v0 = srcT.toFloat() / texH
        val v1 = (srcT + h).toFloat() / texH
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(uTex, 1)
        // BL, BR, TL, TR.
        quad.position(0)
        quad.put(floatArrayOf(-1f, -1f, u0, v1, 1f, -1f, u1, v1, -1f, 1f, u0, v0, 1f, 1f, u1, v0))
        GLES20.glViewport(x, canvasH - y - h, w, h) // GLES origin is bottom-left
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        quad.position(2)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aTex)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    /** Frees the GL objects; the next upload builds them again. */
    fun release() {
        try {
            if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
            if (program != 0) GLES20.glDeleteProgram(program)
        } catch (_: Exception) {
        }
        tex = 0
        program = 0
        texW = 0
        texH = 0
    }

    private fun initGl() {
        program = buildGlProgram(
            "attribute vec4 aPos;\nattribute vec2 aTex;\nvarying vec2 vTex;\n" +
                "void main() { gl_Position = aPos; vTex = aTex; }",
            "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D uTex;\n" +
                "void main() { gl_FragColor = texture2D(uTex, vTex); }",
        )
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        aTex = GLES20.glGetAttribLocation(program, "aTex")
        uTex = GLES20.glGetUniformLocation(program, "uTex")
        val t = IntArray(1)
        GLES20.glGenTextures(1, t, 0)
        tex = t[0]
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        for ((name, value) in listOf(
            GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_NEAREST,
            GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_NEAREST,
            GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
            GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE,
        )) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, name, value)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }
}
