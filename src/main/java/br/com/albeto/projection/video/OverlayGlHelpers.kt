package br.com.albeto.projection.video

import android.opengl.GLES20

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The fixed full-canvas quad: four vertices for GL_TRIANGLE_STRIP covering the
 * whole surface, each vertex as (x, y, u, v) — positions in NDC (-1..1) and
 * texCoords in texture space (0..1). Interleaved a_position + a_texCoord, one
 * [FLOATS_PER_VERTEX] stride.
 */
fun newQuadVertexBuffer(): FloatBuffer {
    // Bottom-left, bottom-right, top-left, top-right — the strip order for two
    // triangles that fill the clip-space square.
    val quad = floatArrayOf(
        -1f, -1f, 0f, 1f,
        1f, -1f, 1f, 1f,
        -1f, 1f, 0f, 0f,
        1f, 1f, 1f, 0f,
    )
    // GL reads vertex arrays from native memory, so the buffer must be direct and in the platform
    // byte order; the 16 floats take 64 bytes.
    return ByteBuffer.allocateDirect(quad.size * BYTES_PER_FLOAT)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply { put(quad); position(0) }
}

/**
 * Compile + link one shader program from the given stages, or throw
 * [GlProgramBuildException] with the driver's info log, releasing the shader
 * and program objects created along the way.
 */
fun buildGlProgram(vertexSource: String, fragmentSource: String): Int {
    val vertex = compileShader(GLES20.GL_VERTEX_SHADER, "vertex", vertexSource)
    // If the fragment stage fails, the vertex shader already compiled is deleted before
    // rethrowing, so it does not leak.
    val fragment = try {
        compileShader(GLES20.GL_FRAGMENT_SHADER, "fragment", fragmentSource)
    } catch (e: GlProgramBuildException) {
        GLES20.glDeleteShader(vertex)
        throw e
    }
    val program = GLES20.glCreateProgram()
    // glCreateProgram returns 0 when it cannot create a program object.
    if (program == 0) {
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        throw GlProgramBuildException("GL program: could not create a program object")
    }
    GLES20.glAttachShader(program, vertex)
    GLES20.glAttachShader(program, fragment)
    GLES20.glLinkProgram(program)
    // Attached shaders are only flagged for deletion; they are freed with the program.
    GLES20.glDeleteShader(vertex)
    GLES20.glDeleteShader(fragment)

    val linkStatus = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
    // On link failure the program is deleted, so callers get either a linked program id or an
    // exception.
    if (linkStatus[0] != GLES20.GL_TRUE) {
        val log = GLES20.glGetProgramInfoLog(program)
        GLES20.glDeleteProgram(program)
        throw GlProgramBuildException("GL program: link failed: $log")
    }
    return program
}

/**
 * Returns a compiled shader id; on failure the shader object is deleted and its info log goes into
 * the exception.
 */
private fun compileShader(type: Int, kind: String, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    if (shader == 0) {
        throw GlProgramBuildException("GL program: could not create the $kind shader object")
    }
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val compiled = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
    if (compiled[0] != GLES20.GL_TRUE) {
        val log = GLES20.glGetShaderInfoLog(shader)
        GLES20.glDeleteShader(shader)
        throw GlProgramBuildException("GL program: $kind shader did not compile: $log")
    }
    return shader
}

/**
 * Size of one float in bytes.
 */
private const val BYTES_PER_FLOAT = 4

/**
 * Floats per quad vertex: a_position (2) + a_texCoord (2).
 */
private const val FLOATS_PER_VERTEX = 4

/**
 * Quad vertex count — two GL_TRIANGLE_STRIP triangles covering the clip square.
 */
private const val QUAD_VERTICES = 4
