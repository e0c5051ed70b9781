package br.com.albeto.projection.video

/** Signals a GLES program that failed to build. */
class GlProgramBuildException(message: String) : RuntimeException(message)
