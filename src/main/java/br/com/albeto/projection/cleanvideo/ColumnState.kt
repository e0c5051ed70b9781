/*
 * Holds a column's navigating and hidden flags; the rail defaults to shown.
 */
package br.com.albeto.projection.cleanvideo

data class ColumnState(
    val navigating: Boolean,
    val hidden: Boolean,
    val railHidden: Boolean = false,
)
