package com.albeto.bikestore

/**
 * One black-border inset per edge, in top, bottom, left, right order like the store's keys; kept
 * in this package so the store needs nothing from the app-side catalogue.
 */
data class Margins(val top: Int, val bottom: Int, val left: Int, val right: Int)
