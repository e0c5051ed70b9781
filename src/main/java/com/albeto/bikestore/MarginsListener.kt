package com.albeto.bikestore

/**
 * Observer fired whenever a margin setting change is written.
 */
fun interface MarginsListener {
    /**
     * Takes no arguments: it reports that something changed, not which edge or value.
     */
    fun onMarginsChanged()
}
