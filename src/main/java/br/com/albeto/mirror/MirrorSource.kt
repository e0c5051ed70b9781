/*
 * Size and orientation the capture reports, compared by value when debouncing.
 */
package br.com.albeto.mirror

data class MirrorSource(
    val width: Int,
    val height: Int,
    val orientation: Int,
)
