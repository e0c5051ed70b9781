package br.com.albeto.projection.profile

/** Visual treatment for one rail block. */
enum class RailBlockStyle {
    STATUS,
    VALUE,
    LINES,
    PAIR,
}
