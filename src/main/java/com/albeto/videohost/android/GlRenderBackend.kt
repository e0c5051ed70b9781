package com.albeto.videohost.android

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface

import com.albeto.videohost.PixelRect
import com.albeto.videohost.engine.DecoderOutputTarget
import com.albeto.videohost.engine.EncoderInputTarget
import com.albeto.videohost.engine.RenderBackend
import com.albeto.videohost.logic.SampledRegion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * [RenderBackend] over EGL14 and GLES 2.0. Every call comes from the compositor's runner thread,
 * which holds the context current.
 *
 * - The decoder renders into a [SurfaceTexture] on an external (OES) texture; its frame signal is
 *   the compositor's picture signal.
 * - Until an encoder input is attached the context is current on a 1×1 pbuffer, so the texture
 *   and program exist before there is anywhere to draw. The encoder's input [Surface] becomes an
 *   EGL window surface that is made current for drawing.
 * - A picture is drawn as one quad: the sampled region's texture coordinates, passed through the
 *   SurfaceTexture's transform matrix, stretched over the picture rectangle (a viewport that may
 *   reach beyond the canvas) and cut by a scissor to the clip. Rectangles arrive bottom-origin.
 * - [present] stamps the frame with its presentation time so the encoder keeps the pacing.
 */
class GlRenderBackend : RenderBackend {
    // Null stands for "none" here, because EGL's own EGL_NO_* handles may be null off-device.
    private var display: EGLDisplay? = null
    private var context: EGLContext? = null
    private var config: EGLConfig? = null
    private var pbuffer: EGLSurface? = null
    private var window: EGLSurface? = null

    private var program = 0
    private var positionLocation = 0
    private var texCoordLocation = 0
    private var texMatrixLocation = 0
    private var texture = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var inputSurface: Surface? = null
    private val texMatrix = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }
    private var pictureLatched = false
    private var canvasWidth = 0
    private var canvasHeight = 0

    private val positions: FloatBuffer = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords: FloatBuffer = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    override fun initialise(
        inputWidth: Int,
        inputHeight: Int,
        onPictureAvailable: () -> Unit,
    ): DecoderOutputTarget {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)?.takeIf { it != EGL14.EGL_NO_DISPLAY }
            ?: throw IllegalStateException("no EGL display")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) eglFailure("eglInitialize")
        config = chooseConfig()
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )?.takeIf { it != EGL14.EGL_NO_CONTEXT } ?: eglFailure("eglCreateContext")
        pbuffer = EGL14.eglCreatePbufferSurface(
            display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )?.takeIf { it != EGL14.EGL_NO_SURFACE } ?: eglFailure("eglCreatePbufferSurface")
        makeCurrent(pbuffer)

        program = buildProgram()
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord")
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")

        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        val pictures = SurfaceTexture(texture)
        if (inputWidth > 0 && inputHeight > 0) pictures.setDefaultBufferSize(inputWidth, inputHeight)
        // The signal may arrive on any thread; the compositor moves it onto its own runner.
        pictures.setOnFrameAvailableListener { onPictureAvailable() }
        surfaceTexture = pictures
        val surface = Surface(pictures)
        inputSurface = surface
        return SurfaceTarget(surface)
    }

    override fun attachOutput(target: EncoderInputTarget) {
        val surface = (target as SurfaceTarget).surface
        detachOutput()
        window = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
            ?.takeIf { it != EGL14.EGL_NO_SURFACE } ?: eglFailure("eglCreateWindowSurface")
        makeCurrent(window)
    }

    override fun detachOutput() {
        val current = window ?: return
        // Back to the pbuffer first, so the window surface is not current when it is destroyed.
        makeCurrent(pbuffer)
        EGL14.eglDestroySurface(display, current)
        window = null
    }

    override fun setInputBufferSize(width: Int, height: Int) {
        surfaceTexture?.setDefaultBufferSize(width, height)
    }

    override fun beginFrame(canvasWidth: Int, canvasHeight: Int, rgb: Int) {
        this.canvasWidth = canvasWidth
        this.canvasHeight = canvasHeight
        makeCurrent(window ?: pbuffer)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glViewport(0, 0, canvasWidth, canvasHeight)
        GLES20.glClearColor(
            ((rgb shr 16) and 0xFF) / 255f,
            ((rgb shr 8) and 0xFF) / 255f,
            (rgb and 0xFF) / 255f,
            1f,
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    override fun latchPicture() {
        val pictures = surfaceTexture ?: return
        pictures.updateTexImage()
        pictures.getTransformMatrix(texMatrix)
        pictureLatched = true
    }

    override fun drawPicture(region: SampledRegion?, picture: PixelRect, clip: PixelRect) {
        // Before the first latch the texture holds nothing worth showing.
        if (!pictureLatched || picture.width <= 0 || picture.height <= 0) return
        if (clip.width <= 0 || clip.height <= 0) return
        val sampled = region ?: WHOLE_FRAME
        // Texture t runs bottom-up while the region's v runs top-down; the region is centred, so
        // the bottom edge in t is 1 - vEnd.
        val u0 = sampled.uStart.toFloat()
        val u1 = sampled.uEnd.toFloat()
        val t0 = (1.0 - sampled.vEnd).toFloat()
        val t1 = (1.0 - sampled.vStart).toFloat()
        texCoords.clear()
        texCoords.put(floatArrayOf(u0, t0, u1, t0, u0, t1, u1, t1)).position(0)

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(clip.x, clip.y, clip.width, clip.height)
        GLES20.glViewport(picture.x, picture.y, picture.width, picture.height)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0)
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(texCoordLocation)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
        // The overlay draws next in this context and expects the whole canvas.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glViewport(0, 0, canvasWidth, canvasHeight)
    }

    override fun present(presentationTimeNanos: Long) {
        // Without an encoder input there is nowhere to send the frame.
        val target = window ?: return
        EGLExt.eglPresentationTimeANDROID(display, target, presentationTimeNanos)
        if (!EGL14.eglSwapBuffers(display, target)) eglFailure("eglSwapBuffers")
    }

    override fun readPixels(width: Int, height: Int): ByteArray? {
        if (width <= 0 || height <= 0 || display == null) return null
        // RGBA rows, bottom row first, as GL stores them.
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) throw IllegalStateException("glReadPixels: 0x${Integer.toHexString(error)}")
        val pixels = ByteArray(width * height * 4)
        buffer.position(0)
        buffer.get(pixels)
        return pixels
    }

    override fun release() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        val shown = display
        if (shown != null) {
            if (context != null && pbuffer != null) {
                EGL14.eglMakeCurrent(shown, pbuffer, pbuffer, context)
                if (program != 0) GLES20.glDeleteProgram(program)
                if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            }
            EGL14.eglMakeCurrent(shown, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            window?.let { EGL14.eglDestroySurface(shown, it) }
            pbuffer?.let { EGL14.eglDestroySurface(shown, it) }
            context?.let { EGL14.eglDestroyContext(shown, it) }
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(shown)
        }
        // The decoder's surface goes after the context; a decoder still rendering into it fails
        // quietly on its side.
        inputSurface?.release()
        surfaceTexture?.release()
        inputSurface = null
        surfaceTexture = null
        program = 0
        texture = 0
        pictureLatched = false
        window = null
        pbuffer = null
        context = null
        display = null
    }

    private fun chooseConfig(): EGLConfig {
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            // A MediaCodec input surface only accepts recordable configs.
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            eglFailure("eglChooseConfig")
        }
        return configs[0] ?: eglFailure("eglChooseConfig")
    }

    private fun makeCurrent(surface: EGLSurface?) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) eglFailure("eglMakeCurrent")
    }

    private fun buildProgram(): Int {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val id = GLES20.glCreateProgram()
        GLES20.glAttachShader(id, vertex)
        GLES20.glAttachShader(id, fragment)
        GLES20.glLinkProgram(id)
        // The linked program keeps the shaders; the names are freed now.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val status = IntArray(1)
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(id)
            GLES20.glDeleteProgram(id)
            throw IllegalStateException("program link failed: $log")
        }
        return id
    }

    private fun compile(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, source)
        GLES20.glCompileShader(id)
        val status = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(id)
            GLES20.glDeleteShader(id)
            throw IllegalStateException("shader compile failed: $log")
        }
        return id
    }

    private fun eglFailure(call: String): Nothing =
        throw IllegalStateException("$call failed: 0x${Integer.toHexString(EGL14.eglGetError())}")

    private companion object {
        val WHOLE_FRAME = SampledRegion(1.0, 1.0)

        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """

        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """

        fun floats(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(values).position(0) }
    }
}
